/*
 * Shows one module's records from the server in a list, sending text commands through app.work and
 * handling each reply in callBack, which parses tagged markup into mjdata and then clears the
 * onChecking busy flag. onCreate registers callBack and then opens either the where dialog
 * (dosearch) or the query dialog (doQuery). A 1001 result from either dialog sends GetInitChild
 * for the first load or GetWhereToChild once a list is shown. Scrolling to the end, the filter
 * button and row clicks send further commands, and the code passed with each request (5, 10, 15,
 * 20, 25) picks the callBack branch for its reply. With ChildType 5 the screen acts as a picker
 * and returns the chosen row's ResultField value to its caller.
 */
package cn.talvadex.mjmb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class ChildActivity extends AppCompatActivity {

    /**
     * Taken from the "ChildType" extra; 5 switches on picker mode, where a row click returns a
     * value instead of opening a bill or another list.
     */
    private int childType;
    /**
     * Busy flag set when a request is sent or a dialog is opened, and cleared at the end of
     * callBack or when a dialog returns 1002; while it is true, searching, filtering, paging and
     * going back are ignored.
     */
    private boolean onChecking = false;
    private RelativeLayout hv;
    private ListView lv;
    EditText Filte;
    private String modId;
    private String modName;
    private String modClass;
    /**
     * Set from the QueryModId field of the first-load reply in query-analysis modules; a non-empty
     * value is what lets row clicks send GetChildlistClick.
     */
    private String querymodId;
    /**
     * Query parameters as "<Data>name,,value;...</Data>" text, passed on to the query dialog and
     * reused when building a drill-down query for a clicked row.
     */
    private String queryStr;
    private String resultfield;
    /**
     * The launching intent is kept so picker mode can put ResultField on it and hand it back with
     * setResult.
     */
    private Intent intent;
    /**
     * Server-side dataset handle: 0 normally and -1 in picker mode until the first-load reply
     * replaces it with its DataSetId; every later request and the release in onDestroy send it
     * back.
     */
    private int datasetid;
    private int whereId;
    private int statusId;
    private int sdateId;
    private Data app;
    MjDataSet mjdata ;
    Menu menu;

    BottomNavigationView navigation;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                // Home and the Back key both go through backhome, so they share its busy check and
                // picker result.
                case R.id.navigation_bhome:
                    backhome();
                    return true;
                // menu item added at runtime by updateUI()
                case 1:
                    Toast.makeText(ChildActivity.this,"APP添加",Toast.LENGTH_LONG).show();
                    // Opens BillActivity for the current module; the intent is built by
                    // Data.openBill.
                    startActivity(app.openBill(ChildActivity.this,"{00000000-0000-0000-0000-000000000000}",modId));
                    return true;
                case R.id.navigation_search:
                    // Modules whose modClass contains "查询分析" use the query dialog, all others the
                    // where dialog; onCreate makes the same choice for the first load.
                    if(!modClass.contains("查询分析")) {
                        dosearch();
                    }
                    else{
                        doQuery();
                    }

                    return true;
            }
            return false;
        }

    };

    private AdapterView.OnItemClickListener lvOnItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position>=0){
                // The clicked position is stored first because the reply to GetChildlistClick
                // (code 25) reads the clicked row back through getActPosition.
                mjdata.setActPosition(position);


               // Picker mode: copies the row's ResultField column onto the intent if that column
               // exists, returns 1001 and stops listening before finishing.
               if (childType==5) {
                   int i = mjdata.getFid(resultfield);
                   if (i != -1) {
                       intent.putExtra("ResultField", (String) ((MjDataSet.MjRow) mjdata.getItem(position)).getValue(i));
                   }
                   setResult(1001,intent);
                   app.mjService.unRegisterCallBack(callBack);
                   finish();
               }
               else if(!modClass.contains("查询分析")){
                   // Rows in "标准单据" modules open their bill by the row's MJI column; a row without
                   // that column does nothing.
                   int i = mjdata.getFid("MJI");
                   if (modClass.contains("标准单据") && i!=-1) {
                       startActivity(app.openBill( ChildActivity.this,(String)((MjDataSet.MjRow) mjdata.getItem(position)).getValue(i),modId));
                   }

               }


                else if (querymodId.length()>0){
                       int i = mjdata.getFid("Moduleid");
                       if (i!=-1) {
                           querymodId=(String) ((MjDataSet.MjRow) mjdata.getItem(position)).getValue(i);
                       }
                       onChecking=true;
                       app.work.SendStr("GetChildlistClick(DbName:"+app.dbname+";UserName:"+app.username+";modId:" + modId+";modClass:" +modClass+ ";QueryModId:"+querymodId+";);",callBack,25);

                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Asks the server to release this screen's dataset, then unregisters so the finished
        // activity no longer receives messages.
        app.work.SendStr("FreeAndnilDataPointer(DataSetId:"+String.valueOf(datasetid)+";);",callBack,-250);
        app.mjService.unRegisterCallBack(callBack);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backhome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backhome(){
        // Ignored while a request is pending; in picker mode the caller gets 1002 with no
        // ResultField.
        if (!onChecking) {
            if (childType == 5) {
                setResult(1002, intent);
                finish();
            } else {
                onChecking = true;
                finish();
            }
        }
    }
    private void dosearch(){
        if (!onChecking) {
            onChecking = true;
            // A picker with nothing loaded skips the where dialog and loads directly with statusId
            // 4, sdateId 3 and WhereID -100.
            if (childType==5 && lv.getAdapter()==null) {
                statusId=3+1;
                sdateId=2+1;
                whereId=-100;
                app.work.SendStr("GetInitChild(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";statusId:" + String.valueOf(statusId) + ";sdateId:" + String.valueOf(sdateId) + ";DataSetId:" + String.valueOf(datasetid) + ";WhereID:" +String.valueOf(whereId)+ ";);", callBack, 5);
            }
            else {
                Intent intentg = new Intent(this, WhereDialogActivity.class);
                intentg.putExtra("modId", modId);
                intentg.putExtra("modName", modName);
                intentg.putExtra("modClass", modClass);
                // Request code 1000 marks the where dialog's result in onActivityResult;
                // onChecking stays true until that result arrives.
                startActivityForResult(intentg, 1000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 1001 from the where dialog carries the chosen filter ids; each missing extra becomes
        // -1000.
        if (requestCode==1000 && resultCode==1001){
            whereId=data.getIntExtra("whereId",-1000);
            statusId=data.getIntExtra("statusId",-1000);
            sdateId=data.getIntExtra("sdateId",-1000);
            // No adapter means nothing has been shown yet, so the first load (reply code 5) is
            // sent; otherwise the filter is applied to the existing dataset (reply code 10).
            if (lv.getAdapter()==null) {
                app.work.SendStr("GetInitChild(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";statusId:" + String.valueOf(statusId) + ";sdateId:" + String.valueOf(sdateId) + ";DataSetId:" + String.valueOf(datasetid) + ";WhereID:" +String.valueOf(whereId)+ ";);", callBack, 5);
            }
            else{
                app.work.SendStr("GetWhereToChild(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass+ ";statusId:" + String.valueOf(statusId) + ";sdateId:" + String.valueOf(sdateId)  + ";DataSetId:" + String.valueOf(datasetid) + ";WhereID:" +String.valueOf(whereId)+ ";);", callBack, 10);
            }

        }
        // A 1001 from the query dialog sends its QueryStr instead of the where ids, again choosing
        // first load or reload by whether an adapter is set.
        if (requestCode==1005 && resultCode==1001){
            queryStr =data.getStringExtra("QueryStr") ;
            if (lv.getAdapter()==null) {
                app.work.SendStr("GetInitChild(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";DataSetId:" + String.valueOf(datasetid)+";queryStr:"+queryStr + ";);", callBack, 5);
            }
            else{
                app.work.SendStr("GetWhereToChild(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";DataSetId:" + String.valueOf(datasetid)+";queryStr:"+queryStr + ";);", callBack, 10);
            }
        }
        // 1002 from either dialog only clears the busy flag; if no list has been loaded yet, the
        // screen closes, so cancelling the first dialog leaves it.
        if (resultCode==1002){
            onChecking = false;
            if (lv.getAdapter()==null) {backhome();}
        }

    }

    public void filterOnClick(View view){
        // Filtering needs a loaded list, no pending request and non-empty text; its reply (code
        // 20) replaces the shown rows.
        if (lv.getAdapter()!=null && !onChecking) {
            if (Filte.getText().toString().length()>0){
                onChecking=true;
                app.work.SendStr("GetfilterToChild(modClass:" + modClass + ";DataSetId:"+ String.valueOf(datasetid)+";Filte:"+ Filte.getText().toString() + ";);", callBack, 20);
            }
        }
    }
    private void sendGetData(){

    }
    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child);
        // Picker mode overrides this with -1 below.
        datasetid=0;
        app =(Data) getApplication();
        intent = getIntent();
        childType =intent.getIntExtra("ChildType",0);

        if (childType==5){
            datasetid=-1;
            resultfield =intent.getStringExtra("ResultField");
        }

        modId =intent.getStringExtra("modId");
        modName =intent.getStringExtra("modName");
        modClass=intent.getStringExtra("modClass");
        // A null QueryStr becomes "" so later contains and indexOf calls on it work.
        queryStr=intent.getStringExtra("QueryStr");
        if (queryStr==null){queryStr="";}
        setTitle(modName);

        navigation=findViewById(R.id.childnavigation);
        menu = navigation.getMenu();
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        lv = findViewById(R.id.dv);
        hv = findViewById(R.id.head);
        Filte=findViewById(R.id.editText);
        lv.setOnItemClickListener(lvOnItemClickListener);
        lv.setOnScrollListener(new AbsListView.OnScrollListener()  {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling stops with the last row visible, nothing
                // is pending and mjdata reports more data; DataCount sends the number of rows
                // already held.
                if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition()==view.getCount()-1 && !onChecking && mjdata.isNextData()){
                    onChecking=true;
                    app.work.SendStr("GetNextToChild(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";DataSetId:" + String.valueOf(datasetid) + ";statusId:" + String.valueOf(statusId) + ";sdateId:" + String.valueOf(sdateId)+ ";WhereID:" +String.valueOf(whereId) +";DataCount:"+String.valueOf( mjdata.getCount())+ ";);", callBack, 15);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // mjdata and the callback must exist before dosearch or doQuery, because their replies are
        // parsed into mjdata inside callBack.
        mjdata = new MjDataSet(this,app);
        app.mjService.registerCallBack(callBack);
        if(!modClass.contains("查询分析")) {
            dosearch();
        }
        else{
            doQuery();
        }

    }

    private void doQuery(){
        if (!onChecking) {
            onChecking = true;
            Intent intentg = new Intent(this, QueryDialogActivity.class);
            intentg.putExtra("modId", modId);
            intentg.putExtra("modName", modName);
            intentg.putExtra("modClass", modClass);
            intentg.putExtra("QueryStr", queryStr);
            startActivityForResult(intentg, 1005);
        }
    }



    private MjService.CallBack callBack=new MjService.CallBack(){
        @Override
        public void postMessage(String message, int what) {
            if (message==null){message="";}
            // Replies of 20 characters or fewer are ignored for codes 5, 10, 15 and 20, though
            // onChecking is still cleared at the end.
            if (what==5 && message!=null && message.length()>20){
                if (message.contains("<DBGridEh1>")) {
                    // Column layout sits between "<DBGridEh1><" and "></DBGridEh1>" and rows
                    // between "<DATA><ROW>" and "</ROW></DATA>"; the header is rebuilt even when
                    // the reply has no rows, and the adapter is only set when rows exist.
                    mjdata.setColS(message.substring(message.indexOf("<DBGridEh1><") + "<DBGridEh1><".length(), message.indexOf("></DBGridEh1>")));
                    hv.removeAllViews();
                    hv.addView(mjdata.getHeaderView());
                    if (!message.contains("<DATA></DATA>")) {
                        mjdata.addmjRows(message.substring(message.indexOf("<DATA><ROW>") + "<DATA><ROW>".length(), message.indexOf("</ROW></DATA>")));
                        lv.setAdapter(mjdata);
                    }
                    if(modClass.contains("查询分析")) {
                        querymodId = app.CmdConst("QueryModId", message);
                    }
                    else{
                        if (message.contains("AppAdd:True;;")) {updateUI();}
                    }


                    // Later requests address the server dataset by this id, read from a
                    // "DataSetId:N;;" field of the reply.
                    datasetid=Integer.valueOf(app.CmdConst("DataSetId",message));
                }
                else {
                    Toast.makeText(ChildActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (what == 10 && message!=null && message.length()>20){
                if (message.contains("<DATA>") && !message.contains("<DATA></DATA>")) {
                    // Code 10 replaces the rows, code 15 appends a page to them, and code 20
                    // replaces them after switching mjdata to rows type 1.
                    mjdata.mjRows.clear();
                    mjdata.addmjRows(message.substring(message.indexOf("<DATA><ROW>") + "<DATA><ROW>".length(), message.indexOf("</ROW></DATA>")));
                    lv.setAdapter(mjdata);
                }
                else {Toast.makeText(ChildActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (what == 15 && message!=null && message.length()>20){
                if (message.contains("<DATA>") && !message.contains("<DATA></DATA>")) {
                    mjdata.addmjRows(message.substring(message.indexOf("<DATA><ROW>") + "<DATA><ROW>".length(), message.indexOf("</ROW></DATA>")));
                    mjdata.notifyDataSetChanged();
                }
                else {Toast.makeText(ChildActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (what == 20 && message!=null && message.length()>20){
                if (message.contains("<DATA>") && !message.contains("<DATA></DATA>")) {
                    mjdata.setRowsType(1);
                    mjdata.mjRows.clear();
                    mjdata.addmjRows(message.substring(message.indexOf("<DATA><ROW>") + "<DATA><ROW>".length(), message.indexOf("</ROW></DATA>")));
                    lv.setAdapter(mjdata);
                }
                else {Toast.makeText(ChildActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
            if (what == 25 ){
                if (app.CmdConst("Result",message).contains("1")){
                    if (app.CmdConst("modClass",message).contains("查询分析")){
                        // Builds the drill-down QueryStr from FParam, a "/"-separated list of
                        // "name type" entries: a name already in queryStr keeps its value through
                        // the following ";", otherwise the clicked row's column of that name is
                        // used, quoted with single quotes unless the type contains Integer or
                        // Float. For FParam "Code Integer/Name String", queryStr
                        // "<Data>Code,,5;</Data>" and a row whose Name is abc, the result is
                        // "<Data>Code,,5;Name,,'abc';</Data>"; a name with no such column is added
                        // with an empty value.
                        String Data1="<Data>";
                        String[] param = app.CmdConst("FParam",message).split("/");
                        for (int i=0;i<param.length;i++){
                            Data1=Data1+param[i].substring(0,param[i].indexOf(" "))+",,";
                            if (queryStr.contains(param[i].substring(0,param[i].indexOf(" "))+",,")){
                                Data1=Data1+queryStr.substring(queryStr.indexOf(param[i].substring(0,param[i].indexOf(" "))+",,")+(param[i].substring(0,param[i].indexOf(" "))+",,").length(),queryStr.indexOf(";",queryStr.indexOf(param[i].substring(0,param[i].indexOf(" "))+",,"))+1);
                            }
                            else {
                                int j = mjdata.getFid(param[i].substring(0,param[i].indexOf(" ")));
                                if (j>=0) {
                                    if (param[i].substring(param[i].indexOf(" ")+1).contains("Integer") || param[i].substring(param[i].indexOf(" ")+1).contains("Float")) {
                                        Data1=Data1+(String)((MjDataSet.MjRow) mjdata.getItem(mjdata.getActPosition())).rowData.get(j)+";";
                                    }
                                    else{
                                        Data1=Data1+"'"+(String)((MjDataSet.MjRow) mjdata.getItem(mjdata.getActPosition())).rowData.get(j)+"';";
                                    }
                                }
                            }

                        }
                        String Data2=Data1+"</Data>";
                        // The drill-down opens a new ChildActivity for the target module, and its
                        // onCreate sends that QueryStr to the query dialog.
                        Intent intenta = new Intent(ChildActivity.this,ChildActivity.class);
                        intenta.putExtra("modId",app.CmdConst("modId",message) );
                        intenta.putExtra("modName", app.CmdConst("modName",message));
                        intenta.putExtra("modClass", app.CmdConst("modClass",message));
                        intenta.putExtra("QueryStr", Data2);
                        startActivity(intenta);
                    }
                    else if(app.CmdConst("modClass",message).contains("标准单据")){
                        int i = mjdata.getFid("MJI");
                        if (i!=-1) {
                            startActivity(app.openBill( ChildActivity.this,(String)((MjDataSet.MjRow) mjdata.getItem(mjdata.getActPosition())).getValue(i),app.CmdConst("modId",message)));
                        }
                    }
                }
                else {
                    if (message.contains("Msgs:")) Toast.makeText(ChildActivity.this, app.CmdConst("Msgs",message), Toast.LENGTH_LONG).show();
                }
            }




            if (what == -100) {Toast.makeText(ChildActivity.this, message, Toast.LENGTH_LONG).show();}
            // Every message, whatever its code, ends the pending state.
            onChecking=false;
        }
    };

    private void updateUI() {
        // The menu change is posted to the UI thread whatever thread delivers the reply; item id 1
        // is the one the navigation listener handles.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                menu.add(Menu.NONE, 1, 1, "APP添加");
                menu.findItem(1).setIcon(R.drawable.expand);
            }
        });
    }
    public void canfilterOnClick(View view){
        // Switches mjdata back to rows type 0 and re-attaches it so the list redraws.
        mjdata.setRowsType(0);
        lv.setAdapter(mjdata);
    }
}
