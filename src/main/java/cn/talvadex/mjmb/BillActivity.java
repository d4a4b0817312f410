/*
 * Drives one bill screen. It asks a backend for the bill layout and data through app.work, builds
 * one BillTable per table named in the reply, and lets the user switch tables, add and delete grid
 * rows, fill lookup fields, save and audit. Each request goes out through SendStr with a numeric
 * code, and the shared callBack.postMessage branches on a matching what value to handle the reply.
 * The onChecking flag is shared by every action and reply, so only one user operation runs at a
 * time. Results from ReviewedActivity and ChildActivity come back through onActivityResult and
 * often start a further request.
 */
package cn.talvadex.mjmb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class BillActivity extends AppCompatActivity {
    /**
     * Record identifier taken from the "MJI" intent extra and sent with every load, save and audit
     * request. The what==30 branch can replace it once the header row's defaults arrive.
     */
    private String mji;
    private String modId;
    private String modName;
    private String modClass;
    /**
     * Edit or add status ("修改" or "添加"), sent with SaveBill as billStatus.
     */
    private String billStatus;
    Menu menu;
    BottomNavigationView navigation;
    private RelativeLayout mre;
    private RelativeLayout fv;
    private HorizontalScrollView hv;
    /**
     * Busy flag. It starts true, so add, save, audit and back are ignored until the first callback
     * arrives; the end of postMessage then clears it unless the branch opted out.
     */
    private boolean onChecking = true;
    /**
     * Set only by the what==5 reply when the rights list contains "bsave". It gates adding and
     * deleting rows, and each BillTable receives it as its edit flag.
     */
    private boolean isSave;
    private ImageButton add;
    /**
     * Position in this list equals the billId given to each BillTable, so replies that carry
     * billId index straight into it.
     */
    private ArrayList<BillTable> listTab = new ArrayList<>();
    private Spinner tabSp;
    private BillTableAdapter adapterBill;
    private Data app;
    /**
     * Holds the what==-200 message that started a lookup, so the what==10 branch and requestCode
     * 1005 can read billId and c from it later.
     */
    private String lookupMessage;
    /**
     * Returns the first table whose fTableType equals billName exactly (contains plus equal
     * length), or null when billName is null or nothing matches.
     */
    private BillTable findBillTable(String billName){
        if(billName!=null) {
            for (int i = 0; i < listTab.size(); i++) {
                if (listTab.get(i).fTableType.contains(billName) && billName.length() == listTab.get(i).fTableType.length()) {
                    return listTab.get(i);
                }
            }
        }
        return  null;
    }

    /**
     * Adds a row to table b and fills its defaults. The text after </NewRowDefault> in addmjRow's
     * result lists values to copy from the active rows of other tables. The text up to and
     * including that tag is sent to the server, whose what==30 reply fills the rest.
     */
    private void newRow(BillTable b){
        String reStr=b.tableDataSet.addmjRow();
        String gS=reStr.substring(reStr.indexOf("</NewRowDefault>")+"</NewRowDefault>".length());
        if(gS.contains(" ;;")){
            // Target row index r is read from the copy section; the per-column entries follow the
            // first ";;" and are separated by " ;;".
            int r=Integer.valueOf(app.CmdConst("r",gS));
            String[] g=gS.substring(gS.indexOf(";;")+2).split(" ;;");
            for(int i=0;i<g.length;i++){
                // Each entry has the form "c:<column>;<source>". c is a visible column index, and
                // convCols maps it to the matching ColS definition.
                int c=Integer.valueOf(app.CmdConst("c",g[i],";"));
                int cs=b.tableDataSet.convCols[c];
                String ve=g[i].substring(g[i].indexOf(";")+1);
                BillTable tb;
                // A source containing "Cds1:" reads from the header table. Otherwise the character
                // just before the colon is dropped and "F" is prefixed: for example "Entry1:FQty"
                // reads field FQty from table "FEntry".
                if(ve.contains("Cds1:")){
                    tb=findBillTable("FTableName");
                }
                else {
                    tb = findBillTable("F"+ve.substring(0, ve.indexOf(":") - 1));
                }
                // The value is taken from the source table's current active row, which is set by
                // tapping a row (billSelectList) or by setActPosition.
                String ve1=(String)tb.tableDataSet.mjRows.get(tb.tableDataSet.getActPosition()).getValue(ve.substring(ve.indexOf(":") + 1));
                // Lookup columns are not written here. A GetF7Result request (code 15) carries
                // billId, r and c, so the what==15 branch can fill the row when the reply comes.
                if(b.tableDataSet.ColS.get(cs).dataType.toUpperCase().contains("LOOKUP")) {
                    app.work.SendStr("GetF7Result(DbName:" + app.dbname + ";UserName:" + app.username + ";FKeyFiled:" + b.tableDataSet.ColS.get(cs).FKeyFiled +
                            ";FKeyFiledValue:" + ve1 + ";FID:" + b.tableDataSet.ColS.get(cs).FLookUpTableID + ";billId:" + String.valueOf(tabSp.getSelectedItemId()) + ";" + ";r:" + String.valueOf(r) + ";" + ";c:" + String.valueOf(c) + ";" +  ";);", callBack, 15);
                }
                else if(b.tableDataSet.ColS.get(cs).dataType.contains("ComboBox") && b.tableDataSet.ColS.get(cs).FComboBoxKey!=null){
                    // For combo boxes with keys, the copied key is swapped for the display string
                    // at the same index in FComboBoxStr.
                    b.tableDataSet.mjRows.get(r).setValue(c,b.tableDataSet.ColS.get(cs).FComboBoxStr[IndexOf(b.tableDataSet.ColS.get(cs).FComboBoxKey,ve1)]);
                }
                else {
                    b.tableDataSet.mjRows.get(r).setValue(c, ve1);
                }
            }
        }
        // Keeps only the <NewRowDefault> element. An empty element means there are no server
        // defaults, so no request is sent.
        reStr=reStr.substring(0,reStr.indexOf("</NewRowDefault>")+"</NewRowDefault>".length());
        if(!reStr.contains("<NewRowDefault></NewRowDefault>")) {
            // Code 30 reply is handled in postMessage, which writes each returned column into row
            // r of this billId.
            app.work.SendStr("GetNewRowDefault(billId:" + String.valueOf(tabSp.getSelectedItemId()) + ";;" + reStr + "DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";);", callBack, 30);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        // The application object holds the connection (work, mjService), database and user names,
        // and the string parsers CmdConst/DataConst used throughout.
        app = (Data)getApplication();
        Intent intent=getIntent();
        modId=intent.getStringExtra("modId");
        modName=intent.getStringExtra("modName");
        modClass=intent.getStringExtra("modClass");
        mji=intent.getStringExtra("MJI");
        //表单状态；
        billStatus="修改";
        // Only this exact MJI value switches the status to add; the same comparison later decides
        // whether a first row is created and whether mji is replaced.
        if (mji.equals("{00000000-0000-0000-0000-000000000000}")) {
            billStatus = "添加";
        }
        // Placeholder title until the what==5 reply sets it to modName.
        setTitle("正在加载...");
        //right layout of buttons ;
        add=findViewById(R.id.add);
        // Stays hidden until the init reply grants "bsave".
        add.setVisibility(View.INVISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected spinner item is the table the new row goes into.
                final BillTable b=(BillTable) tabSp.getSelectedItem();
                // The header table (FTableName) has no grid and takes no added rows.
                if(!onChecking && isSave && b.lv!=null) {
                    onChecking=true;
                    // The work is posted to the list's queue while onChecking is held, so a second
                    // tap is ignored until the row has been added and the flag cleared inside the
                    // runnable.
                    b.lv.post(new Runnable() {
                        @Override
                        public void run() {
                            newRow(b);
                            // The adapter is set again and the selection moved to the last index
                            // so the newly added row is scrolled into view.
                            b.lv.setAdapter(b.tableDataSet);
                            b.tableDataSet.notifyDataSetChanged();
                            b.lv.setSelection(b.tableDataSet.getCount()-1);
                            onChecking=false;
                        }
                    });
                }
            }
        });

        navigation = findViewById(R.id.billNavig);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        navigation.setItemIconTintList(null);//让底部的图标恢复本身的颜色；
        menu=navigation.getMenu();
        // Exit is always item id 1; Save (2) and Audit (3) are added only if the init reply grants
        // them. The ids double as the switch cases in mOnNavigationItemSelectedListener.
        updateUI(1,R.drawable.ic_exit,"退出");

        mre=findViewById(R.id.brv);
        hv=findViewById(R.id.hv);
        fv=findViewById(R.id.fv);
        tabSp=findViewById(R.id.spinnerbill);

        // Registered before the first request is sent so its reply reaches callBack; onDestroy
        // unregisters it.
        app.mjService.registerCallBack(callBack);
        //获取表单信息：
        app.work.SendStr("GetInitBill(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";MJI:" + mji + ";);", callBack, 5);
        }

    /**
     * Adds a bottom-navigation item whose id is also its order, so items sort as Exit, Save,
     * Audit. Posting through runOnUiThread lets both onCreate and postMessage call it.
     */
    private void updateUI(final int id ,final int imgid, final String title){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                menu.add(Menu.NONE,id,id,title);
                MenuItem menuItem =menu.findItem(id);
                menuItem.setIcon(imgid);
            }
        });
    }

    private  BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new  BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull  MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    backhome();
                    return true;
                case 2:
                    // Save builds a header and a payload only from tables with pending changes.
                    // For example, changed FTableName and FEntry give "TABLE:FTableName,,FEntry"
                    // after the trailing ",," is cut, and Data
                    // "<FTableName>delta</FTableName><FEntry>delta</FEntry>".
                    if (!onChecking) {
                        onChecking=true;
                        String updateStr="";
                        String billstr = "TABLE:";
                        for(int i=0;i<adapterBill.getCount();i++){
                            if(adapterBill.getItem(i).tableDataSet.getChangeCount()>0){
                                billstr=billstr+adapterBill.getItem(i).fTableType+",,";
                                updateStr=updateStr+"<"+adapterBill.getItem(i).fTableType+">"+adapterBill.getItem(i).tableDataSet.getDelta()+"</"+adapterBill.getItem(i).fTableType+">";
                            }
                        }
                        // With nothing changed, no request is sent and the busy flag is released
                        // at once. Otherwise the code 80 reply releases it.
                        if(updateStr.length()!=0){
                            app.work.SendStr("SaveBill(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";MJI:" + mji + ";billStatus:"+billStatus+";"+billstr.substring(0,billstr.length()-2)+";Data:"+updateStr+");", callBack, 80);
                        }
                        else{
                            onChecking=false;
                        }

                    }
                    return true;
                case 3:
                    if (!onChecking) {
                        onChecking = true;
                        // Code 25 reply decides among an error toast, a confirm dialog, or the
                        // approval-flow screen.
                        app.work.SendStr("GetInitAudit(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";MJI:" + mji + ";);", callBack, 25);
                    }
                    return true;

            }
            // Ids other than 1 to 3 are reported as not handled.
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        app.mjService.unRegisterCallBack(callBack);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through backhome so it is ignored while a request is in progress.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            backhome();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Finishes only when idle. Setting the flag first keeps repeated presses from calling finish
     * again.
     */
    private void backhome(){
        if(!onChecking) {
            onChecking=true;
            finish();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5001 is the ReviewedActivity started by the what==25 branch. Results 1001 and 1002 send
        // SetBillAudit with Audit 51 and 50, handled by what==20; 1003 just releases the flag.
        if(requestCode==5001){
           if(resultCode==1001){
               //审核成功；
               onChecking=true;
               app.work.SendStr("SetBillAudit(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";MJI:" + mji + ";Audit:51;);", callBack,20);
           }
            if(resultCode==1002){
                onChecking=true;
                app.work.SendStr("SetBillAudit(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";MJI:" + mji + ";Audit:50;);", callBack,20);
            }
            if(resultCode==1003){
                //取消；
                onChecking=false;
            }
           // 6001 and 3001 arrive with the table (billId), row (br) and column (bc) to change.
           // 6001 stores app.tmpimg there, 3001 clears the cell to null, and both refresh the grid
           // and the single-row editor.
           if(resultCode==6001){
                if(data.getBooleanExtra("isEdit",false)){
                    //数据修改；
                    int tmpId=data.getIntExtra("billId",-1);
                    listTab.get(tmpId).tableDataSet.mjRows.get(data.getIntExtra("br",-1)).setValue(data.getIntExtra("bc",-1),app.tmpimg);
                    listTab.get(tmpId).tableDataSet.notifyDataSetChanged();
                    listTab.get(tmpId).tableDataSet.rowEdit.notifyDataSetChanged();
                }
           }
           if(resultCode==3001){
                if(data.getBooleanExtra("isEdit",false)){
                    //数据修改；
                    int tmpId=data.getIntExtra("billId",-1);
                    listTab.get(tmpId).tableDataSet.mjRows.get(data.getIntExtra("br",-1)).setValue(data.getIntExtra("bc",-1),null);
                    listTab.get(tmpId).tableDataSet.notifyDataSetChanged();
                    listTab.get(tmpId).tableDataSet.rowEdit.notifyDataSetChanged();
                }
           }
        }
        // 1005 is the ChildActivity picker opened by the what==10 branch. On 1001 the chosen key
        // is resolved with GetF7Result, and lookupMessage is appended so the code 15 reply still
        // carries billId, r and c.
        if(requestCode==1005){
            if(resultCode==1001){
                int tmpId=Integer.valueOf(app.CmdConst("billId",lookupMessage));
                int c=Integer.valueOf(app.CmdConst("c",lookupMessage));
                app.work.SendStr("GetF7Result(DbName:" + app.dbname + ";UserName:" + app.username + ";FKeyFiled:" +  listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).FKeyFiled +
                        ";FKeyFiledValue:" + data.getStringExtra("ResultField") + ";FID:" + listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).FLookUpTableID +
                        ";" + lookupMessage + ");", callBack, 15);
                // The flag is released here even though the GetF7Result reply is still pending;
                // the what==15 branch leaves it unchanged.
                onChecking=false;
            }
            if(resultCode==1002){
                onChecking=false;
            }

        }

    }
    /**
     * Swaps the content area when the spinner selection changes. The header table shows its
     * single-row editor editV directly in mre; grid tables put fv back into mre and place their
     * grid view dv inside hv.
     */
    private AdapterView.OnItemSelectedListener spListener=new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
            if(adapterBill.getItem(position).fTableType.contains("FTableName")){
                mre.removeAllViews();
                mre.addView(adapterBill.getItem(position).editV);
            }
            else{
                // Posted to mre's queue so the views are swapped outside the selection callback.
                mre.post(new Runnable() {
                    @Override
                    public void run() {
                        mre.removeAllViews();
                        hv.removeAllViews();
                        mre.addView(fv);
                        hv.addView(adapterBill.getItem(position).dv);
                    }
                });
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    // index of the element exactly equal to value, or -1
    private int IndexOf(String[] arrStr,String value){
        for(int i=0;i<arrStr.length;i++){
            if(arrStr[i].contains(value) && value.length()==arrStr[i].length()){
                return i;
            }
        }
        return -1;
    }
    /**
     * Tapping a grid row makes it the active row of that table's MjDataSet, which newRow reads
     * when copying values into other tables.
     */
    private AdapterView.OnItemClickListener billSelectList=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MjDataSet mjdata=(MjDataSet) parent.getAdapter();
            mjdata.setActPosition(position);
        }
    };

    /**
     * Long-press asks for confirmation before removing the row, and only when the bill is editable
     * and idle. The final position is captured so the dialog removes the row that was pressed.
     */
    private AdapterView.OnItemLongClickListener billLongClick=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {

            if(isSave && !onChecking) {
                if(position>=0) {
                    new AlertDialog.Builder(BillActivity.this)
                            .setTitle("删除行")
                            .setMessage("确定删除行吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MjDataSet mjdata = (MjDataSet) parent.getAdapter();
                                    mjdata.remove(position);
                                    mjdata.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

            }
            return false;
        }
    };
    /**
     * Handles every reply and data-set event. Each branch checks one what value, and message is
     * never null inside the branches.
     */
    private MjService.CallBack callBack=new MjService.CallBack()
    {
        @SuppressLint("WrongConstant")
        @Override
        public void postMessage(String message,int what) {
            // Branches that leave a follow-up step pending (10, 15, -200) clear this, so the busy
            // flag is not released at the end.
            boolean issetonChecking=true;
            if(message==null){
                message="";
            }
            // The init reply. Replies of 20 characters or fewer are not treated as a layout.
            if(what==5 && message.length()>20){
                isSave=false;
                // A "/" is prepended so the first right in the list also matches the "/name/"
                // pattern; "bsave/baudit/" becomes "/bsave/baudit/" and enables both buttons.
                String rightStr="/"+app.CmdConst("RightButton",message);
                if(rightStr.contains("/bsave/")){
                    updateUI(2,R.drawable.ic_save,"保存");
                    add.setVisibility(View.VISIBLE);
                    isSave=true;
                }
                if(rightStr.contains("/baudit/")){
                    updateUI(3,R.drawable.ic_audit,"审核");
                }
                modName=app.CmdConst("modName",message);
                modClass=app.CmdConst("modClass",message);
                setTitle(modName);
                rightStr = app.CmdConst("TABLE",message);
                // The last character of the TABLE value is cut and the rest split on "/". Each
                // part is one table description passed to BillTable, and its position becomes the
                // billId.
                String[] tablist=(rightStr.substring(0,rightStr.length() - 1)).split("/");

                //组装数据标签；
                for(int i=0;i<tablist.length;i++){
                    listTab.add(new BillTable(tablist[i],i,isSave));
                    // Grid tables get a view from getBillView with a header row and a ListView.
                    // Column definitions come from between "<Type><" and "></Type>", and rows from
                    // between "<DATA Type><ROW>" and "</ROW></DATA Type>".
                    if(!listTab.get(i).fTableType.contains("FTableName")) {
                        listTab.get(i).dv = listTab.get(i).tableDataSet.getBillView(hv);
                        listTab.get(i).hv=listTab.get(i).dv.findViewById(R.id.head);
                        listTab.get(i).lv=listTab.get(i).dv.findViewById(R.id.dv);
                        listTab.get(i).tableDataSet.setColS(message.substring(message.indexOf("<" + listTab.get(i).fTableType + "><") + ("<" + listTab.get(i).fTableType + "><").length(), message.indexOf("></" + listTab.get(i).fTableType + ">")));
                        listTab.get(i).hv.removeAllViews();
                        listTab.get(i).hv.addView(listTab.get(i).tableDataSet.getHeaderView());
                        // An empty "<DATA Type></DATA Type>" element means no rows, so addmjRows
                        // is skipped.
                        if (!message.contains("<DATA " + listTab.get(i).fTableType + "></DATA " + listTab.get(i).fTableType + ">")) {
                            listTab.get(i).tableDataSet.addmjRows(message.substring(message.indexOf("<DATA " + listTab.get(i).fTableType + "><ROW>") + ("<DATA " + listTab.get(i).fTableType + "><ROW>").length(), message.indexOf("</ROW></DATA " + listTab.get(i).fTableType + ">")));
                        }
                        listTab.get(i).lv.setAdapter(listTab.get(i).tableDataSet);
                        listTab.get(i).lv.setOnItemLongClickListener(billLongClick);
                        listTab.get(i).lv.setOnItemClickListener(billSelectList);

                    }
                    else{
                        // The header table uses a plain ListView bound to the data set's rowEdit
                        // adapter, which edits one row. Its columns are set up when the MJI
                        // matches the add value or the reply contains rows.
                        listTab.get(i).editV=new ListView(BillActivity.this);
                        if(mji.equals("{00000000-0000-0000-0000-000000000000}") || !message.contains("<DATA "+listTab.get(i).fTableType+"></DATA "+listTab.get(i).fTableType+">")){
                            listTab.get(i).tableDataSet.setColS(message.substring(message.indexOf("<" + listTab.get(i).fTableType + "><") + ("<" + listTab.get(i).fTableType + "><").length(), message.indexOf("></" + listTab.get(i).fTableType + ">")));
                            if (!message.contains("<DATA " + listTab.get(i).fTableType + "></DATA " + listTab.get(i).fTableType + ">")) {
                                listTab.get(i).tableDataSet.addmjRows(message.substring(message.indexOf("<DATA " + listTab.get(i).fTableType + "><ROW>") + ("<DATA " + listTab.get(i).fTableType + "><ROW>").length(), message.indexOf("</ROW></DATA " + listTab.get(i).fTableType + ">")));
                                // Row 0 is made active so rowEdit shows the loaded header record.
                                listTab.get(i).tableDataSet.setActPosition(0);
                                listTab.get(i).editV.setAdapter(listTab.get(i).tableDataSet.rowEdit);
                            }

                        }
                    }
                }

                // Master/detail links are wired only after every table exists, so a master listed
                // later can still be found. Index 0 is skipped, so the first table is never linked
                // to a master.
                for(int i=1;i<listTab.size();i++){
                    if(listTab.get(i).Master!=null) {
                        listTab.get(i).tableDataSet.setMain(findBillTable(listTab.get(i).Master).tableDataSet, listTab.get(i).IndexField, listTab.get(i).MasterField);
                    }
                }
                adapterBill = new BillTableAdapter( BillActivity.this, android.R.layout.simple_spinner_item, listTab);
                adapterBill.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                tabSp.setAdapter(adapterBill);
                tabSp.setOnItemSelectedListener(spListener);
                // For an added bill, a first row is created at once in the selected table, which
                // is position 0 right after the adapter is set.
                if(mji.equals("{00000000-0000-0000-0000-000000000000}")) {
                    newRow((BillTable) tabSp.getSelectedItem());
                }
            }

            // Reply to GetF7Child. A Result containing "0" shows the message. Otherwise a
            // ChildActivity picker (ChildType 5) opens and returns the lookup column's key field,
            // handled under requestCode 1005.
            if(what==10){
                issetonChecking=false;
                if(app.CmdConst("Result", message).contains("0")) {
                    Toast.makeText(BillActivity.this, app.CmdConst("Msgs", message), Toast.LENGTH_LONG).show();
                }
                else{
                    Intent intent = new Intent(BillActivity.this, ChildActivity.class);
                    int tmpId=Integer.valueOf(app.CmdConst("billId",lookupMessage));
                    int c=Integer.valueOf(app.CmdConst("c",lookupMessage));
                    String resultfield=listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).FKeyFiled;
                    intent.putExtra("ChildType", 5);
                    intent.putExtra("ResultField",resultfield);
                    intent.putExtra("modId", app.CmdConst("modId",message));
                    intent.putExtra("modName", app.CmdConst("modName",message));
                    intent.putExtra("modClass", app.CmdConst("modClass",message));
                    startActivityForResult(intent, 1005);
                }
            }
            // Reply to GetF7Result. FiledS and DATA are parallel ",,"-separated lists: with FiledS
            // "FNumber,,FName" and DATA "001,,Bolt", a key field FNumber yields "001" at index 0.
            if(what==15){
                issetonChecking=false;

                String FiledS[]=app.CmdConst("FiledS",message).split(",,");
                String DATA[]=app.CmdConst("DATA<",message).split(",,");
                int tmpId=Integer.valueOf(app.CmdConst("billId",message));
                int c=Integer.valueOf(app.CmdConst("c",message));
                int r=Integer.valueOf(app.CmdConst("r",message));

                String fFiled=listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).FFiled;
                MjDataSet.MjRow row=listTab.get(tmpId).tableDataSet.mjRows.get(r);
                int t;
                // The key value is stored in the column whose definition owns fFiled, found by
                // getColSid, not in column c itself.
                int fieldId = (listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.getColSid(fFiled))).FID;
                row.setValue(fieldId,DATA[IndexOf(FiledS,listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).FKeyFiled)]);

                // Each "LookUptoField(...)" command copies one more returned field, named by
                // Lookup, into the column named by ToField. Lookup targets trigger another
                // GetF7Result with code 15, so resolution continues down the chain.
                if(listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).DBLookupComboboxEhUpdateData != null){
                    for(int k=0;k<listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).DBLookupComboboxEhUpdateData.length;k++){
                        String cmd=listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).DBLookupComboboxEhUpdateData[k];
                        if(cmd.contains("LookUptoField(")){
                            // A trailing comma is added so the last key in the list is also ended
                            // by the "," delimiter passed to CmdConst.
                            cmd=app.CmdFConst("LookUptoField",cmd)+",";
                            // ToField is first searched among lookup columns, then among all
                            // columns.
                            t=listTab.get(tmpId).tableDataSet.getLookupSid(app.CmdConst("ToField",cmd,","));
                            if(t==-1){
                                t=listTab.get(tmpId).tableDataSet.getColSid(app.CmdConst("ToField",cmd,","));
                            }
                            if(listTab.get(tmpId).tableDataSet.ColS.get(t).dataType.toUpperCase().contains("LOOKUP")){
                                app.work.SendStr("GetF7Result(DbName:" + app.dbname + ";UserName:" + app.username + ";FKeyFiled:" +  listTab.get(tmpId).tableDataSet.ColS.get(t).FKeyFiled +
                                        ";FKeyFiledValue:" + DATA[IndexOf(FiledS,app.CmdConst("Lookup",cmd,","))] + ";FID:" + listTab.get(tmpId).tableDataSet.ColS.get(t).FLookUpTableID + ";billId:" + String.valueOf(tmpId) + ";" + ";r:" + String.valueOf(r) + ";" + ";c:" + String.valueOf(listTab.get(tmpId).tableDataSet.ColS.get(t).FID) + ";" +  ";);", callBack, 15);
                            }
                            else if(listTab.get(tmpId).tableDataSet.ColS.get(t).dataType.contains("ComboBox") && listTab.get(tmpId).tableDataSet.ColS.get(t).FComboBoxKey!=null){
                                row.setValue(listTab.get(tmpId).tableDataSet.ColS.get(t).FID,listTab.get(tmpId).tableDataSet.ColS.get(t).FComboBoxStr[IndexOf(listTab.get(tmpId).tableDataSet.ColS.get(t).FComboBoxKey,DATA[IndexOf(FiledS,app.CmdConst("Lookup",cmd,","))])]);
                            }
                            else {
                                row.setValue(listTab.get(tmpId).tableDataSet.ColS.get(t).FID,DATA[IndexOf(FiledS,app.CmdConst("Lookup",cmd,","))]);
                            }
                        }
                    }
                }
                // Every column sharing this field and lookup table also gets its FDisplayFiled
                // value from the reply, mapped to display text for keyed combo boxes.
                for (int k = 0; k < listTab.get(tmpId).tableDataSet.ColS.size(); k++) {
                    if (listTab.get(tmpId).tableDataSet.ColS.get(k).FFiled != null) {
                        if (fFiled.equals(listTab.get(tmpId).tableDataSet.ColS.get(k).FFiled) && listTab.get(tmpId).tableDataSet.ColS.get(k).FLookUpTableID == listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).FLookUpTableID) {
                                if (listTab.get(tmpId).tableDataSet.ColS.get(k).FComboBoxKey != null) {
                                    row.setValue(listTab.get(tmpId).tableDataSet.ColS.get(k).FID, listTab.get(tmpId).tableDataSet.ColS.get(k).FComboBoxStr[IndexOf(listTab.get(tmpId).tableDataSet.ColS.get(k).FComboBoxKey, DATA[IndexOf(FiledS, listTab.get(tmpId).tableDataSet.ColS.get(k).FDisplayFiled)])]);
                                } else {
                                    row.setValue(listTab.get(tmpId).tableDataSet.ColS.get(k).FID, DATA[IndexOf(FiledS, listTab.get(tmpId).tableDataSet.ColS.get(k).FDisplayFiled)]);
                                }
                        }
                    }
                }
                // Both the grid and the single-row editor are refreshed, since the row may be
                // shown in either.
                listTab.get(tmpId).tableDataSet.notifyDataSetChanged();
                listTab.get(tmpId).tableDataSet.rowEdit.notifyDataSetChanged();

            }
            // Reply to SetBillAudit. On success the flag is cleared first, because backhome only
            // finishes when idle.
            if(what==20){
                Toast.makeText(BillActivity.this, app.CmdConst("Msgs", message), Toast.LENGTH_LONG).show();
                if(app.CmdConst("Result", message).contains("1")) {
                    onChecking=false;
                    backhome();
                }
            }
            // The Result is checked for "0", then "1", then "5", so the first matching digit
            // decides the branch.
            if(what==25){
                String result=app.CmdConst("Result", message);
                // The flag is cleared before the dialog opens so its OK button can take it again
                // for SetBillAudit.
                onChecking=false;
                if(result.contains("0")) {
                    Toast.makeText(BillActivity.this, app.CmdConst("Msgs", message), Toast.LENGTH_LONG).show();
                }
                else if (result.contains("1")){
                    // The audit value to send comes from this reply, not from the fixed 50/51 used
                    // after ReviewedActivity.
                    final String sAudit = app.CmdConst("Audit", message);
                    new AlertDialog.Builder(BillActivity.this)
                            .setTitle("确认")
                            .setMessage(app.CmdConst("Msgs", message))
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(!onChecking) {
                                        onChecking=true;
                                        app.work.SendStr("SetBillAudit(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";MJI:" + mji + ";Audit:" +sAudit  + ";);", callBack, 20);
                                    }
                                }
                            })
                            .setNegativeButton("取消",null)
                            .show();
                }
                else if(result.contains("5")){
                    Intent intent=new Intent(BillActivity.this,ReviewedActivity.class);
                    intent.putExtra("modName",modName+" 审批流");
                    intent.putExtra("Data",message);
                    startActivityForResult(intent,5001);
                }
            }
            // Server defaults for a new row. Each entry between <NewRowDefault> and "
            // ;;</NewRowDefault>" has the form "c:<column>;<value>" and is written into row r of
            // table billId.
            if(what==30){
                onChecking=false;
                BillTable t = adapterBill.getItem(Integer.valueOf(app.CmdConst("billId",message)));
                MjDataSet.MjRow row = t.tableDataSet.mjRows.get(Integer.valueOf(app.CmdConst("r",message)));
                String d[]=app.DataConst("<NewRowDefault>",message," ;;</NewRowDefault>").split(" ;;");
                for(int i=0;i<d.length;i++){
                    row.setValue(Integer.valueOf(app.CmdConst("c",d[i],";")),d[i].substring(d[i].indexOf(";")+1));
                }
                // For an added bill, the header row's "MJI" field becomes mji, so later save and
                // audit requests name the new record. The header editor is then bound to that row.
                if(mji.equals("{00000000-0000-0000-0000-000000000000}") && t.fTableType.equals("FTableName")){
                    mji = (String) t.tableDataSet.mjRows.get(t.tableDataSet.getActPosition()).getValue("MJI");
                    t.tableDataSet.setActPosition(0);
                    t.editV.setAdapter(t.tableDataSet.rowEdit);
                    t.tableDataSet.rowEdit.notifyDataSetChanged();
                }
            }
            // Reply to SaveBill. The Result must equal "1" exactly before the screen closes.
            if(what==80){
                Toast.makeText(BillActivity.this, app.CmdConst("Msgs", message), Toast.LENGTH_LONG).show();
                if(app.CmdConst("Result", message).equals("1")) {
                    onChecking=false;
                    backhome();
                }
            }
            // Raised through the callback given to each MjDataSet when a lookup cell needs a
            // value. It is ignored while busy. Otherwise it asks for the picker definition of that
            // column's lookup table with code 10, keeping the message for later.
            if(what==-200){
                    issetonChecking=false;
                    if(!onChecking) {
                        onChecking=true;
                        lookupMessage=message;
                        int tmpId=Integer.valueOf(app.CmdConst("billId",message));
                        int c=Integer.valueOf(app.CmdConst("c",message));

                        app.work.SendStr("GetF7Child(DbName:" + app.dbname + ";UserName:" + app.username + ";FID:" + String.valueOf(listTab.get(tmpId).tableDataSet.ColS.get(listTab.get(tmpId).tableDataSet.convCols[c]).FLookUpTableID) + ";);", callBack, 10);
                    }
            }

            // Plain text notice shown as a toast.
            if(what==-100) {
                Toast.makeText(BillActivity.this, message, Toast.LENGTH_LONG).show();
            }
            // Releases the busy flag after any reply except those whose branch cleared
            // issetonChecking.
            if(issetonChecking) {
                onChecking=false;
            }
        }
    };
    /**
     * One table of the bill: its data set, its parsed description, and the views built for it in
     * the what==5 branch. lv, hv and dv are used only by grid tables; editV is used only by the
     * header table.
     */
    private class BillTable{
        public ListView lv;
        public ListView editV;
        public RelativeLayout hv;
        /**
         * Initialised before the constructor body runs and uses app, which onCreate sets before
         * any BillTable is built.
         */
        public MjDataSet tableDataSet =new MjDataSet(BillActivity.this,app);
        public String fTableType;
        public String fTableName;
        public String Master;
        public String[] IndexField;
        public String[] MasterField;
        public View dv;
        /**
         * tabStr is space-separated: type, display name, then optionally master table, index
         * fields and master fields (";"-separated). For example, "FEntry Lines FTableName
         * FParentID FID" links FEntry to FTableName by FParentID to FID.
         */
        public BillTable(String tabStr,int billId,boolean isEdit) {
            String ta[]=tabStr.split(" ");
            fTableType=ta[0];
            fTableName=ta[1];
            if(ta.length>3){
                Master=ta[2];
                IndexField=ta[3].split(";");
                MasterField=ta[4].split(";");
            }
            // Every data set reports lookups and other events to the shared callBack, and its
            // billId matches its listTab position.
            tableDataSet.setIsEdit(isEdit);
            tableDataSet.setBillId(billId);
            tableDataSet.setCallBack(callBack);
        }
    }
    /**
     * Spinner adapter showing each table's display name, fTableName, in both the closed view and
     * the drop-down.
     */
    private  class BillTableAdapter extends ArrayAdapter<BillTable> {
        public BillTableAdapter(Context context, int resource, ArrayList<BillTable> objects) {
            super(context, resource, objects);
        }
        @Override
        public BillTable getItem(int position) {
            return super.getItem(position);
        }
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            View row = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
            TextView textView=row.findViewById(android.R.id.text1);
            textView.setText(getItem (position).fTableName);
            return row;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            TextView textView=row.findViewById(android.R.id.text1);
            textView.setText(getItem (position).fTableName);
            return row;
        }
    }

}
