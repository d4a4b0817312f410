/*
 * Lets the user fill in a module's query parameters and hands them back to the caller as a query
 * string. On create it asks the server through app.work for the field definitions (reply tag 5),
 * and the shared callback turns each row into a QueryField, prefills its value from the incoming
 * QueryStr and shows it in the list. Tapping a row edits its value with a date picker or a text
 * dialog. A row's lookup button asks for a child module (tag 10) and opens ChildActivity, whose
 * pick comes back through onActivityResult. OK returns the values with code 1001, and back returns
 * 1002.
 */
package cn.talvadex.mjmb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class QueryDialogActivity extends AppCompatActivity {
    public static final int REQUEST_CODE=111;
    private Data app;
    private ListView lv;
    private Intent intent;
    private String modId,modName,modClass;
    /**
     * The QueryStr passed in by the caller, used only to prefill field values once the field list
     * arrives.
     */
    private String queryStr;
    private ArrayList<QueryField> list;
    private listViewAdapter lva;
    /**
     * True once the field list has loaded or a value was edited; an error reply (tag -100) closes
     * the screen only while it is still false.
     */
    private boolean editstatus=false;
    /**
     * Starts true so lookup buttons do nothing until the first server reply arrives; it is set
     * again while a lookup request is pending and cleared by every callback.
     */
    private boolean onChecking=true;
    /**
     * FResultFiled of the row whose lookup is pending, passed on to ChildActivity as its
     * ResultField extra.
     */
    private String resultfield;
    private int lookupPosition;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key acts like the cancel button, so the caller gets 1002 rather than the
        // default result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            buttononClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void buttononClick(View view) {
        // Hands back the incoming intent, so its QueryStr extra is still the one that was passed
        // in.
        setResult(1002, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1005 is the request code used for the lookup child below; 1001 is taken as its confirm
        // code. lookupPosition is the row whose lookup button was pressed.
        if(requestCode==1005 && resultCode==1001){
            list.get(lookupPosition).Data=data.getStringExtra("ResultField");
            lva.notifyDataSetChanged();
        }
    }

    /**
     * One query parameter parsed from a row element's attributes; Data holds the value shown and
     * edited in the list, and an FLookUpTableID above zero enables the row's lookup button.
     */
    class QueryField{
        String title,dataType,FParam,FResultFiled,Data;int FLookUpTableID,index;
        // Extracts the quoted value of attribute findstr="..." from filedstr
        private  String spField(String filedstr, String findstr){
            // The result starts just past findstr=" and ends at the next double quote, so for
            // title="Qty" and findstr title it yields Qty.
            return filedstr.substring(filedstr.indexOf(findstr + "=\"") + findstr.length() + 2, filedstr.indexOf("\"", filedstr.indexOf(findstr + "=") + findstr.length() + 2));
        }
        public QueryField(String colstr){
            title=spField(colstr,"title");
            dataType=spField(colstr,"dataType");
            FParam=spField(colstr,"FParam");
            FResultFiled=spField(colstr,"FResultFiled");
            // FLookUpTableID and index must be integer text, or Integer.valueOf throws
            // NumberFormatException inside the reply handler.
            FLookUpTableID=Integer.valueOf(spField(colstr,"FLookUpTableID"));
            index=Integer.valueOf(spField(colstr,"index"));
            Data=spField(colstr,"Data");
        }
    }
    private MjService.CallBack callBack=new MjService.CallBack() {
        @Override
        public void postMessage(String responseMsg,int what) {
            // Any reply, errors included, reopens the lookup buttons.
            onChecking=false;
            String message=(responseMsg==null)?"":responseMsg;
            // The tag tells which request is answered: 5 for the field list, 10 for a lookup, and
            // -100 for an error message.
            if(what==5 ){
                // An empty Cds1 block means the module has no query fields, and the list stays
                // empty.
                if(message.contains("<Cds1></Cds1>")){
                }else if(message.contains("<Row")){
                    // Each row element, stripped of its outer angle brackets by the split on "><",
                    // becomes one QueryField.
                    String[] fieldstr= message.substring(message.indexOf("<Cds1><")+"<Cds1><".length(),message.indexOf("></Cds1>")).split("><");
                    // Clearing first keeps a repeated reply from adding rows twice. For <Cds1><Row
                    // a="1"/><Row b="2"/></Cds1> the split gives Row a="1"/ and Row b="2"/.
                    list.clear();
                    for(int i=0;i<fieldstr.length;i++)list.add(new QueryField(fieldstr[i]));
                    // Prefill values from the previous query string; non-numeric values are quoted
                    if(queryStr.length()>0){
                        for(int i=0;i<list.size();i++){
                            if(list.get(i).dataType.contains("Integer") || list.get(i).dataType.contains("Float")){
                                // A numeric value runs from after FParam,, to the next semicolon,
                                // so in Qty,,5;Name,,'ab'; the field Qty gets 5.
                                list.get(i).Data=queryStr.substring(queryStr.indexOf(list.get(i).FParam+",,")+(list.get(i).FParam+",,").length(),queryStr.indexOf(";",queryStr.indexOf(list.get(i).FParam+",,")));
                            }else{
                                // A text value skips the opening quote and stops at the closing
                                // quote and semicolon, so Name gets ab. Each FParam is looked for
                                // in the format buttonOKonClick writes.
                                list.get(i).Data=queryStr.substring(queryStr.indexOf(list.get(i).FParam+",,")+(list.get(i).FParam+",,'").length(),queryStr.indexOf("';",queryStr.indexOf(list.get(i).FParam+",,")));
                            }
                        }
                    }
                    // The adapter is attached only after the list is filled.
                    lv.setAdapter(lva);
                    editstatus=true;
                }
            }

            if(what==10){

                // A Result value containing 0 means the lookup was refused, and Msgs holds the
                // text shown.
                if(app.CmdConst("Result",message).contains("0")){
                    Toast.makeText(QueryDialogActivity.this,app.CmdConst("Msgs",message),Toast.LENGTH_LONG).show();
                }else{
                    Intent intent=new Intent(QueryDialogActivity.this,ChildActivity.class);
                    intent.putExtra("ChildType",5);
                    intent.putExtra("ResultField",resultfield);
                    intent.putExtra("modId",app.CmdConst("modId",message));
                    intent.putExtra("modName",app.CmdConst("modName",message));
                    intent.putExtra("modClass",app.CmdConst("modClass",message));
                    // Code 1005 is matched in onActivityResult, which writes the child's
                    // ResultField into the row at lookupPosition.
                    startActivityForResult(intent,1005);
                }
            }
            if(what==-100){
                Toast.makeText(QueryDialogActivity.this,message,Toast.LENGTH_LONG).show();
                // The screen closes only when nothing has loaded yet, so values already loaded or
                // edited stay on screen.
                if(!editstatus)finish();
            }
        }
    };

    /**
     * Binds each QueryField to a querydialog_list row with its title, value and lookup button, and
     * reuses row views through ViewHolder.
     */
    private class listViewAdapter extends ArrayAdapter<QueryField> {

        @Nullable
        @Override
        public QueryField getItem(int position) {
            return super.getItem(position);
        }

        public listViewAdapter(Context context, int resource, ArrayList<QueryField> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView==null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.querydialog_list, parent, false);
                holder.title=convertView.findViewById(R.id.querytitle);
                holder.sdata=convertView.findViewById(R.id.querydata);
                holder.but=convertView.findViewById(R.id.querybut);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            holder.title.setText(getItem(position).title);
            holder.sdata.setText(getItem(position).Data);
            // The button is enabled only for rows with a lookup table, and its tag stores the row
            // position that the click listener reads back.
            holder.but.setEnabled((getItem(position).FLookUpTableID>0));
            if(holder.but.isEnabled()){
                holder.but.setTag(position);
                holder.but.setOnClickListener(vonClickListener);
            }
            return convertView;
        }

        private View.OnClickListener vonClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is pending or before the field list has
                // arrived.
                if(!onChecking){
                    onChecking=true;
                    lookupPosition=(Integer)v.getTag();
                    resultfield=list.get(lookupPosition).FResultFiled;
                    // Asks for the child module of this row's lookup table; the reply reaches
                    // callBack with tag 10.
                    app.work.SendStr("GetF7Child(DbName:"+app.dbname+";UserName:"+app.username+";FID:"+String.valueOf(list.get(lookupPosition).FLookUpTableID)+";);",callBack,10);
                }
            }
        };
    }
    private static class ViewHolder {
        public TextView title,sdata;
        public TextView but;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_dialog);
        app=(Data)getApplication();
        intent=getIntent();
        modId=intent.getStringExtra("modId");
        modName=intent.getStringExtra("modName");
        modClass=intent.getStringExtra("modClass");
        queryStr=intent.getStringExtra("QueryStr");
        setTitle(modName);
        list=new ArrayList<QueryField>();
        lv=findViewById(R.id.listviewquery);
        lva=new listViewAdapter(this,R.layout.querydialog_list,list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Date fields get a picker, and every other type gets a free-text dialog.
                if(list.get(position).dataType.contains("Date")){
                    DateFormat dateFormat=new SimpleDateFormat("yyyy-M-d");
                    Calendar c=Calendar.getInstance();
                    Date d=new Date();
                    // A value of zero or one character, or one that fails to parse as yyyy-M-d,
                    // leaves the picker at today.
                    if(list.get(position).Data.length()>1){
                        try {
                            d=dateFormat.parse(list.get(position).Data);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    c.setTime(d);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(QueryDialogActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                            editstatus=true;
                            // The picker's month is zero-based, hence the +1: month index 2 and
                            // day 5 give year-3-5 with no zero padding, which matches the yyyy-M-d
                            // pattern used to parse it back.
                            list.get(position).Data=String.format("%d-%d-%d",i,i1+1,i2);
                            lva.notifyDataSetChanged();
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }else{
                    final EditText inputServer = new EditText(QueryDialogActivity.this);
                    inputServer.setText(list.get(position).Data);
                    AlertDialog.Builder builder = new AlertDialog.Builder(QueryDialogActivity.this);
                    builder.setTitle("修改").setIcon(R.drawable.ic_mj).setView(inputServer).setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    editstatus=true;
                                    list.get(position).Data=inputServer.getText().toString();
                                    lva.notifyDataSetChanged();
                                }
                            });
                    builder.show();
                }
            }
        });
        // Registered before the first request and paired with unRegisterCallBack in onDestroy.
        app.mjService.registerCallBack(callBack);
        // Asks for this module's query fields; the reply reaches callBack with tag 5.
        app.work.SendStr("GetQueryDialog(DbName:"+app.dbname+";UserName:"+app.username+";modId:"+modId+";modClass:"+modClass+";);",callBack,5);
    }
    @Override
    protected void onDestroy() {
        app.mjService.unRegisterCallBack(callBack);
        super.onDestroy();
    }

    public void buttonOKonClick(View view) {
        // Writes numeric fields as FParam,,value; and quotes all others, so Qty=5 and Name=ab give
        // <Data>Qty,,5;Name,,'ab';</Data>, the format the prefill code parses.
        String Data="<Data>";
        for(int i=0;i<list.size();i++){
            QueryField field=list.get(i);
            Data=Data+field.FParam+",,";
            if(field.dataType.contains("Integer") || field.dataType.contains("Float")){
                Data=Data+field.Data+";";
            }else{
                Data=Data+"'"+field.Data+"';";
            }
        }
        Data=Data+"</Data>";
        // Reuses the incoming intent with its QueryStr extra replaced and returns it with 1001.
        intent.putExtra("QueryStr",Data);
        setResult(1001, intent);
        finish();
    }
}
