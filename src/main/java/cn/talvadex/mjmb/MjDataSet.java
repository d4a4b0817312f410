/*
 * Holds a table of records read from a tag-delimited text format and shows it in Android list
 * views: a grid of rows and a one-record editor. setColS must run first. It parses the column
 * definitions into ColS, sorts them by their index attribute, and fills convCols so that each
 * column's data position (FID) maps to its sorted position. Rows arrive through addmjRows or
 * addmjRow and are edited through cell clicks that open date, choice or text dialogs. Each edit
 * flags the cell and row and counts the row once in mChangeCount. getDelta writes deleted,
 * inserted and updated rows back in the same tag format.
 */
package cn.talvadex.mjmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Adapter for the grid; TrowEdit, held in rowEdit, is the adapter for the one-record editor, and
 * both read the same mjRows and actposition.
 */
public class MjDataSet extends BaseAdapter {
    private MjService.CallBack callBack;
    private int billId=-1;
    private boolean isEdit=false;
    public TrowEdit rowEdit=new TrowEdit();
    /**
     * Rows removed by remove() that were not new; each is written with RowState D by getDelta.
     */
    private ArrayList<MjRow> mjRowsD = new ArrayList<>();
    public ArrayList<MjCol> ColS=new ArrayList<>();
    public ArrayList<MjCol> EditColS=new ArrayList<>();
    /**
     * Sum of colWidth over every parsed column, hidden ones included.
     */
    public int colswidth;
    /**
     * Indexed by FID (a column's position in the row data) and gives that column's position in the
     * sorted ColS. Example: if the column defined first has the second smallest index, convCols[0]
     * is 1.
     */
    public int[] convCols;
    private LayoutInflater inflater;
    /**
     * Number of rows with pending changes; getDelta returns an empty string while it is zero or
     * below.
     */
    private int mChangeCount;
    private MjDataSet main;
    /**
     * Parallel to MasterField: a column named IndexField[i] gets its new-row default from field
     * MasterField[i] of the master's active row.
     */
    private String [] IndexField;
    private String [] MasterField;

    public int getChangeCount() {
        return mChangeCount;
    }
    /**
     * Deleted rows come first, then every row in mjRowsA whose isUpdate is set. Rows that are only
     * in mjRows are not checked here.
     */
    public String getDelta() {
        String delta="";
        if (mChangeCount>0) {
            for (int i=0;i<mjRowsD.size();i++){
                MjRow row =mjRowsD.get(i);
                delta=delta+row.getUpdateStr(true);
            }
            for (int i=0;i<mjRowsA.size();i++){
                MjRow row =mjRowsA.get(i);

                if (row.isUpdate) {
                    delta=delta+row.getUpdateStr(false);
                }
            }
        }
        return delta;
    }
    public void setCallBack(MjService.CallBack callBack) {
        this.callBack=callBack;
    }
    private int actposition;
    public void setActPosition(int position) {
        this.actposition=position;
    }
    public int getActPosition() {
        return  actposition;
    }
    /**
     * Links this set, as a detail, to a master set; addmjRow reads main's active row when a column
     * name appears in IndexField.
     */
    public void setMain(MjDataSet mainSet,String[] IndexField,String[] MasterField) {
        main=mainSet;
        this.IndexField=IndexField;
        this.MasterField=MasterField;
    }

    /**
     * A row that was loaded is kept for deletion and counted unless its edits already counted it.
     * A new row was counted when it was added, so removing it takes the count back down.
     */
    public boolean remove(int position) {
        if (mjRows.get(position).isNew==false) {
            mjRowsD.add(mjRows.get(position));
            if (mjRows.get(position).isUpdate==false) {
                mChangeCount++;
            }
        }else
            mChangeCount--;
        // Also drops the row from mjRowsA; MjRow does not override equals, so remove(Object)
        // matches only this same instance.
        mjRowsA.remove(mjRows.get(position));
        mjRows.remove(position);
        // Renumbers FEntryID for the rows after the gap. Example: removing position 1 of four rows
        // sets the former rows 2 and 3 to "2" and "3". setValue flags each of them as updated, so
        // they are also sent by getDelta.
        int fid= getFid("FEntryID");
        if (fid!=-1) {
            for (int i=position;i<mjRows.size();i++){
                mjRows.get(i).setValue(fid,String.valueOf(i+1));
            }
        }
        return true;
    }
    public View getBillView( ViewGroup root) {
        return inflater.inflate(R.layout.headlistview, root, false );
    }
    public void setBillId(int billId) {
        this.billId=billId;
    }
    public void setIsEdit(boolean isEdit) {
        this.isEdit=isEdit;
    }
    public boolean getIsEdit() {
        return this.isEdit;
    }

    public View getHeaderView() {
        return HeaderView;
    }

    private View HeaderView;
    /**
     * Returns the quoted value of attribute findstr, or "" when the name does not occur. Example:
     * for title="Qty" index="2" and findstr index, start is just past index=" and end is the next
     * quote, giving "2".
     */
    private String spField(String filedstr,String findstr){
        if (filedstr.contains(findstr))
            filedstr= filedstr.substring(filedstr.indexOf(findstr+"=\"")+findstr.length()+2,
                    filedstr.indexOf("\"",filedstr.indexOf(findstr + "=") + findstr.length() + 2));
        else
            filedstr="";
        return filedstr;
    }
    /**
     * Any value containing "0" is false; everything else is true, including an absent attribute,
     * which spField returns as "".
     */
    private boolean StrToboolean(String value) {
        boolean ru=true;
        if (value.contains("0"))
            ru=false;
        return ru;
    }

    /**
     * Each piece between "><" is one column definition. A missing or non-numeric colWidth or index
     * makes Integer.valueOf throw NumberFormatException.
     */
    public void setColS(String ColStr){
        String fieldstr[]= ColStr.split("><");
        ColS.clear();
        colswidth=0;
        for (int i=0;i<fieldstr.length;i++){
            // MjCol takes its FID from ColS.size() before the add, so FID equals the definition's
            // order in ColStr and its position in row data.
            ColS.add(new MjCol(spField(fieldstr[i],"title"),spField(fieldstr[i],"dataType"),
                    spField(fieldstr[i],"fieldName"),StrToboolean(spField(fieldstr[i],"endabled")),
                    StrToboolean(spField(fieldstr[i],"visible")),StrToboolean(spField(fieldstr[i],"UserRight")),
                    Integer.valueOf(spField(fieldstr[i],"colWidth")),Integer.valueOf(spField(fieldstr[i],"index")),fieldstr[i]));
            // Before sorting, position i is the column just added.
            colswidth+=ColS.get(i).colWidth;
        }
        convCols=new int[ColS.size()];
        // After sorting, ColS positions follow the index attribute, and only convCols links them
        // back to FID.
        Collections.sort(ColS,new Sortindex());
        for (int i=0;i<ColS.size();i++) {
            convCols[ColS.get(i).FID] = i;
            // EditColS gets the visible columns in sorted order; it is only appended to here, not
            // cleared.
            if (ColS.get(i).visible)
                EditColS.add(ColS.get(i));
        }
        // The header is built from the sorted columns, so its titles line up with MjRowView, which
        // walks the same list.
        HeaderView=new MjTitleView(context,ColS);
    }
    /**
     * Returns the sorted position of the first column with this fieldName, or -1.
     */
    public int getColSid(String fieldName){
        int r=-1;
        for (int i=0;i<ColS.size();i++) {
            if (ColS.get(i).fieldName!=null)
                if (ColS.get(i).fieldName.equals(fieldName)) {
                      r=i;
                      break;
                }
        }
        return r;
    }
    /**
     * Returns the column's FID, the index into MjRow.rowData, or -1 for an unknown name.
     */
    public int getFid(String fieldName){
        int i=getColSid(fieldName);
        if (i==-1)
            return -1;
        return ColS.get(i).FID;
    }
    /**
     * Returns the last column whose FFiled matches, unless a matching KeyLookUp column comes
     * first, which ends the search and wins.
     */
    public int getLookupSid(String fieldName){
        int r=-1;
        for (int i=0;i<ColS.size();i++) {
            if (ColS.get(i).FFiled!=null)
                if (ColS.get(i).FFiled.equals(fieldName)) {
                    r=i;
                    if (ColS.get(i).dataType.contains("KeyLookUp"))
                        break;
                }
        }
        return r;
    }


    /**
     * Builds a new row in FID order from each column's Fdefault and appends it as new and counted.
     * It returns two request lists for the caller. The part inside NewRowDefault lists columns
     * whose default is a call, which are left as "". The part after it lists GetMainField columns,
     * with the text between the parentheses. Example: with two rows present and a column FID 4
     * whose default is GetMainField(FQty), getStr becomes r:2;;c:4;FQty ;;.
     */
    public String addmjRow(){
        String getStr="r:"+String.valueOf(mjRows.size())+";;";
        String reStr="r:"+String.valueOf(mjRows.size())+";;<NewRowDefault>";
        ArrayList<Object> row=new ArrayList<>();
        for (int j=0;j<ColS.size();j++)
            row.add(null);
        for (int j=0;j<ColS.size();j++){
            // setColS uses the constructor that never leaves Fdefault null, so equals is reached
            // only with a string.
            if (ColS.get(j).Fdefault.equals("")) {
                // Image columns without a default stay null, so MjRow does not flag them and no
                // image is sent on insert.
                if (!ColS.get(j).dataType.equals("Image")) {
                    if (ColS.get(j).fieldName.equals("FEntryID"))
                        row.set(ColS.get(j).FID, String.valueOf(mjRows.size() + 1));
                    else if (ColS.get(j).fieldName.equals("FUser"))
                        row.set(ColS.get(j).FID, app.cName);
                    else {
                        int i = IndexOf(IndexField, ColS.get(j).fieldName);
                        if (i != -1) {
                            // Copies the value at the master's active row; this needs setMain and
                            // a valid main.actposition.
                            row.set(ColS.get(j).FID, main.mjRows.get(main.actposition).rowData.get(main.getFid(MasterField[i])));
                        } else
                            row.set(ColS.get(j).FID, "");
                    }
                }
            }else if (ColS.get(j).Fdefault.equals("User()")||ColS.get(j).fieldName.equals("FUser")){
                // A FUser column with any non-empty default also lands here and gets the user
                // name.
                row.set(ColS.get(j).FID, app.cName);
            }else if (ColS.get(j).Fdefault.contains("GetMainField(")){
                if (row.get(ColS.get(j).FID)==null){
                    getStr+="c:"+String.valueOf(ColS.get(j).FID)+";"+ ColS.get(j).Fdefault.substring(ColS.get(j).Fdefault.indexOf("(") + 1, ColS.get(j).Fdefault.indexOf(")")) +" ;;";
                }
            }else if (ColS.get(j).Fdefault.contains("(")){
                reStr+="c:"+String.valueOf(ColS.get(j).FID)+";"+ ColS.get(j).Fdefault+" ;;";
                row.set(ColS.get(j).FID, "");
            }else if (ColS.get(j).dataType.equals("ComboBox")) {
                // A default given as a ComboBox key is stored as its display text, because cells
                // hold display text and getUpdateStr maps it back to the key.
                int i=IndexOf(ColS.get(j).FComboBoxKey,ColS.get(j).Fdefault);
                if (i!=-1)
                    row.set(ColS.get(j).FID,ColS.get(j).FComboBoxStr[i]);
                else
                    row.set(ColS.get(j).FID, ColS.get(j).Fdefault);
            } else
                row.set(ColS.get(j).FID,ColS.get(j).Fdefault);
        }
        MjRow rd =new MjRow(row,true);
        mChangeCount++;
        mjRows.add(rd);
        mjRowsA.add(rd);
        return reStr+"</NewRowDefault>"+getStr;

    }
    /**
     * Input of eight characters or fewer is ignored. Rows are split on </ROW><ROW>, each piece
     * loses two leading and one trailing character, and fields are split on ><F. A field piece
     * such as F1>abc</F1 yields abc. Field j goes to FID j, and convCols[j] finds its column type,
     * so fields must arrive in definition order.
     */
    public void addmjRows(String rows) {
        boolean addA;
        // Only the first batch, loaded while mjRowsA is empty, also goes into mjRowsA; later
        // batches go only to mjRows.
        if (mjRowsA.size()==0)
            addA=true;
        else
            addA=false;
        if (rows.length()>8) {
            String[] rowstr = rows.split("</ROW><ROW>");
            for (int i = 0; i < rowstr.length; i++) {
                String rowdata[] = rowstr[i].substring(2, rowstr[i].length() - 1).split("><F");
                ArrayList<Object> row = new ArrayList<>();
                for (int j = 0; j < rowdata.length; j++) {
                    if (ColS.get(convCols[j]).dataType.equals("Image")) {
                        row.add(stringtoBitmap(rowdata[j].substring(rowdata[j].indexOf(">") + 1, rowdata[j].indexOf("</F"))));
                    } else
                        row.add(rowdata[j].substring(rowdata[j].indexOf(">") + 1, rowdata[j].indexOf("</F")));
                }
                MjRow rd = new MjRow(row);
                mjRows.add(rd);
                if (addA)
                    mjRowsA.add(rd);
            }
        }
    }
    /**
     * Returns the first index whose entry equals value; contains plus equal length amounts to
     * equality. A null array gives -1.
     */
    private int IndexOf(String arrStr[],String value) {
        if (arrStr!=null) {
            for (int i = 0; i < arrStr.length; i++) {
                if (arrStr[i].contains(value)) {
                    if (value.length() == arrStr[i].length())
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * Builds a title row from an inflated layout with one centered cell per visible column, twice
     * colWidth wide; each cell's tag is its position in cols.
     */
    private View getMjTitleView(Context context ,ArrayList<MjCol> cols,ViewGroup parent) {
        LinearLayout lineRow =(LinearLayout)inflater.inflate(R.layout.whereview_list, parent, false);
        for (int i=0;i<cols.size();i++){
            if (cols.get(i).visible) {
                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(cols.get(i).colWidth*2,  ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,0,1,1);
                TextView textCell =new TextView(context);
                textCell.setTag(i);
                textCell.setGravity(Gravity.CENTER);
                textCell.setBackgroundColor(Color.TRANSPARENT);
                textCell.setText(cols.get(i).title);
                lineRow.addView(textCell, layoutParams);
            }
        }
        return lineRow;
    }
    /**
     * Header used by setColS: one title cell per visible column, using the same doubled width and
     * margins as the cells in MjRowView. A "|" in a title becomes a line break.
     */
    class MjTitleView extends LinearLayout {
        public MjTitleView(Context context, ArrayList<MjCol> cols) {
            super(context);
            LinearLayout lineRow =this;
            lineRow.setOrientation(HORIZONTAL);
            for (int i=0;i<cols.size();i++){
                if (cols.get(i).visible) {
                    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(cols.get(i).colWidth*2,  ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0,0,1,1);
                    TextView textCell =new TextView(context);
                    textCell.setTag(i);
                    textCell.setGravity(Gravity.CENTER);
                    textCell.setBackgroundColor(Color.TRANSPARENT);
                    textCell.setText(cols.get(i).title.replace("|","\n"));
                    lineRow.addView(textCell, layoutParams);
                }
            }
            lineRow.setBackgroundColor(Color.WHITE);
        }
    }
    /**
     * Encodes as JPEG at quality 100, then Base64 with line breaks stripped so the result fits
     * inside one quoted attribute. A null bitmap gives null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte [] bitmapBytes=baos.toByteArray();
                result = android.util.Base64.encodeToString(bitmapBytes, android.util.Base64.DEFAULT);
                result=result.replaceAll("\r|\n","");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Decodes at full size (inSampleSize 1). Any exception while decoding is caught and printed,
     * and null is returned, as it is when BitmapFactory cannot read the bytes.
     */
    public static Bitmap decodeImg(String picStrInMsg){
        Bitmap bitmap=null;
        //图片字节数组
        byte[] imgByte= null;
        InputStream input = null;
        try {
            try {
                //采用base64解码
                imgByte= Base64.decode(picStrInMsg, Base64.DEFAULT);
                //设置选项
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                //由于采用的base64编译，所以需要转换，下面就是将二进制码转换为图片
                input = new ByteArrayInputStream(imgByte);
                bitmap = BitmapFactory.decodeStream(input, null, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        //返回图片
        return bitmap;
    }
    /**
     * inSampleSize 8 shrinks each side to an eighth, so 800x600 becomes 100x75. A decoding failure
     * here is not caught.
     */
    public static Bitmap byteToBitmap(byte[] imgByte) {
        InputStream input = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        input = new ByteArrayInputStream(imgByte);
        bitmap = BitmapFactory.decodeStream(input, null, options);
        try {
            input.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Used by addmjRows to turn an Image field's text into a Bitmap, or null.
     */
    private Bitmap stringtoBitmap(String string){
        Bitmap bitmap = null;
        try {
            bitmap= decodeImg(string);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return bitmap;
    }
    public String bitmapToString(Bitmap bm ) {
        return bitmapToBase64(bm);
    }

    /**
     * One column definition. FID comes from ColS.size() at construction, so a column must be built
     * just before it is added to ColS for FID to match its data position.
     */
    public class MjCol {
        public String title;
        public String dataType;
        public String fieldName;
        public boolean endabled;
        public boolean visible;
        public boolean UserRight;
        /**
         * Value of this column in the active row, refreshed by TrowEdit.getItem before each use.
         */
        public Object cData;
        public int colWidth;
        public int index;
        public int FID;
        public String Fdefault;
        /**
         * Parallel to FComboBoxStr: the key at index i is what getUpdateStr sends for the display
         * text at index i.
         */
        public String[] FComboBoxKey;
        public String[] FComboBoxStr;
        public String FFiled;
        public String FKeyFiled;
        public String FDisplayFiled;
        public String FLookUpFileds;
        public int  FLookUpTableID;
        public String[] DBLookupComboboxEhUpdateData;
        public boolean isData=false;
        public boolean isSetFiled=false;

        MjCol(String title,String dataType,String fieldName,boolean endabled,boolean visible,boolean UserRight,int colWidth,int index) {
            this.title=title;
            this.dataType=dataType;
            this.fieldName=fieldName;
            this.endabled=endabled;
            this.visible=visible;
            this.UserRight=UserRight;
            this.colWidth=colWidth;
            this.index=index;
            FID=ColS.size();

        }
        MjCol(String title,String dataType,String fieldName,boolean endabled,boolean visible,boolean UserRight,int colWidth,int index,String ColStr) {
            // Separator for list-valued attributes such as FComboBoxKey and FComboBoxStr.
            String XX="#A#D";
            this.title=title;
            this.dataType=dataType;
            this.fieldName=fieldName;
            this.endabled=endabled;
            this.visible=visible;
            this.UserRight=UserRight;
            this.colWidth=colWidth;
            this.index=index;
            this.FID=ColS.size();
            this.Fdefault="";

            // ComboBox columns always get arrays; splitting an absent attribute gives one empty
            // entry. LookUP columns get them only when the attribute is longer than two
            // characters.
            if (dataType.equals("ComboBox") ||(dataType.equals("LookUP") && spField(ColStr,"FComboBoxKey").length()>2))
                this.FComboBoxKey=spField(ColStr,"FComboBoxKey").split(XX);
            if (dataType.equals("ComboBox") ||(dataType.equals("LookUP") && spField(ColStr,"FComboBoxStr").length()>2))
                this.FComboBoxStr=spField(ColStr,"FComboBoxStr").split(XX);
            if (spField(ColStr,"FFiled").length()>0)
                this.FFiled=spField(ColStr,"FFiled");
            if (spField(ColStr,"FKeyFiled").length()>0)
                this.FKeyFiled=spField(ColStr,"FKeyFiled");
            if (spField(ColStr,"FDisplayFiled").length()>0)
                this.FDisplayFiled=spField(ColStr,"FDisplayFiled");
            if (spField(ColStr,"FLookUpFileds").length()>0)
                this.FLookUpFileds=spField(ColStr,"FLookUpFileds");
            if (spField(ColStr,"FLookUpTableID").length()>0)
                this.FLookUpTableID=Integer.valueOf(spField(ColStr,"FLookUpTableID"));
            if (spField(ColStr,"DBLookupComboboxEhUpdateData").length()>0)
                this.DBLookupComboboxEhUpdateData=spField(ColStr,"DBLookupComboboxEhUpdateData").split(XX);
            if (spField(ColStr,"Fdefault").length()>0)
                this.Fdefault=spField(ColStr,"Fdefault");
            // spField never returns null, so Fdefault ends as "" or the attribute text.
            if (this.Fdefault==null)
                this.Fdefault="";
            if (spField(ColStr,"isSetFiled").length()>0)
                this.isSetFiled=StrToboolean(spField(ColStr,"isSetFiled"));
            if (spField(ColStr,"isData").length()>0)
                this.isData=StrToboolean(spField(ColStr,"isData"));
        }
    }
    /**
     * Supplies cName for user defaults and tmpimg for passing a bitmap to the image screen.
     */
    public Data app;
    private Context context;
    /**
     * Rows shown by both adapters; positions here are the row numbers carried in view tags and in
     * messages.
     */
    public ArrayList<MjRow> mjRows=new ArrayList<>();
    public ArrayList<MjRow> mjRowsA=new ArrayList<>();
    private int rowType=0;
    public MjDataSet(Context context,Data app) {
        this.app=app;
        this.context=context;
        inflater = LayoutInflater.from(context);
    }

    public boolean isNextData() {
        if (rowType==0)
            return true;
        else
            return false;
    }
    /**
     * Does nothing unless the type changes. Leaving type 0 snapshots mjRows into mjRowsA; leaving
     * type 1 restores mjRows from mjRowsA. Example: 0 to 1 saves the full list, and 1 back to 0
     * brings it back.
     */
    public  void setRowsType(int rowType) {
        if (this.rowType!=rowType) {
            if (this.rowType==0) {
                mjRowsA.clear();
                mjRowsA.addAll(mjRows);
            }
            if (this.rowType==1) {
                mjRows.clear();
                mjRows.addAll(mjRowsA);
            }
            this.rowType=rowType;
        }
    }

    @Override
    public int getCount() {
        return mjRows.size();
    }
    @Override
    public Object getItem(int position) {
        return mjRows.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since rows have no stable id of their own.
        return position;
    }
    /**
     * Handles a click on a value cell. The view's id is the column FID and its tag is the row
     * position. It always sets the active row but edits only in edit mode, choosing the editor by
     * the column's dataType.
     */
    private View.OnClickListener bViewClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setActPosition((int) v.getTag());
            if (isEdit) {
                final TextView tV = (TextView) v;
                final int c = v.getId();
                final int r = (int) v.getTag();
                if (ColS.get(convCols[c]).dataType.contains("DateTime")) {
                    DateFormat format = new SimpleDateFormat("yyyy-M-d");
                    Calendar dc = Calendar.getInstance();
                    Date date=new Date();
                    // Parses the stored value only when the cell shows more than one character; a
                    // parse failure leaves today's date in the picker.
                    if (tV.getText().toString().length()>1) {
                        try {
                            date = format.parse((String) mjRows.get(r).getValue(c));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    dc.setTime(date);
                    new DatePickerDialog(context,new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // The picker's month is zero-based, so month index 2 is stored as 3,
                            // in the same y-M-d form the parser reads.
                            mjRows.get(r).setValue(c, String.format("%d-%d-%d", year, month + 1, day));
                            tV.setText((String) mjRows.get(r).getValue(c));
                        }
                    },dc.get(Calendar.YEAR),dc.get(Calendar.MONTH),dc.get(Calendar.DAY_OF_MONTH)).show();
                } else if (ColS.get(convCols[c]).dataType.contains("ComboBox")) {
                    final AlertDialog.Builder singleChoiceDialog;
                    int yourChoice=IndexOf(ColS.get(convCols[c]).FComboBoxStr,(String) mjRows.get(r).getValue(c));
                    // Two-entry True/False keys toggle without a dialog. Tracing yourChoice: 0
                    // becomes 1, 1 becomes 0, and -1 (no match) becomes 0.
                    if (ColS.get(convCols[c]).FComboBoxKey[0].contains("True")||ColS.get(convCols[c]).FComboBoxKey[0].contains("False")) {
                        yourChoice += 1;
                        if (yourChoice == 2)
                            yourChoice = 0;
                        mjRows.get(r).setValue(c, ColS.get(convCols[c]).FComboBoxStr[yourChoice]);
                        tV.setText((String) mjRows.get(r).getValue(c));
                    } else {
                        // Reset so that pressing OK without picking an entry leaves the value
                        // unchanged.
                        icomboid = -1;
                        singleChoiceDialog = new AlertDialog.Builder(context);
                        singleChoiceDialog.setTitle(ColS.get(convCols[c]).title).setIcon(R.drawable.ic_mj);
                        singleChoiceDialog.setSingleChoiceItems(ColS.get(convCols[c]).FComboBoxStr, yourChoice,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        icomboid = which;
                                    }
                                });
                        singleChoiceDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (icomboid != -1) {
                                    mjRows.get(r).setValue(c, ColS.get(convCols[c]).FComboBoxStr[icomboid]);
                                    tV.setText((String) mjRows.get(r).getValue(c));
                                }
                            }
                        });
                        singleChoiceDialog.show();
                    }
                } else if (ColS.get(convCols[c]).dataType.contains("KeyLookUp") || ColS.get(convCols[c]).dataType.contains("TreeLookUP")) {
                    String message = "billId:" + String.valueOf(billId) + ";;r:" + String.valueOf(r) + ";;c:" + String.valueOf(c) + ";;";
                    callBack.postMessage(message,-200);
                } else if (ColS.get(convCols[c]).dataType.contains("LookUP")) {
                    // plain LookUP columns are not edited here
                } else {
                    // All other types are edited as text. Int and Price get a decimal keyboard,
                    // and Memo, checked second, overrides with multi-line text.
                    final EditText inputServer = new EditText(context);
                    inputServer.setText(String.valueOf(mjRows.get(r).getValue(c)));
                    if (ColS.get(convCols[c]).dataType.contains("Int") || ColS.get(convCols[c]).dataType.contains("Price"))
                        inputServer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    if (ColS.get(convCols[c]).dataType.contains("Memo"))
                        inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(ColS.get(convCols[c]).title).setIcon(R.drawable.ic_mj).setView(inputServer)
                            .setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // setValue may also recompute dependent fields and refresh both
                            // adapters.
                            mjRows.get(r).setValue(c,inputServer.getText().toString());
                            tV.setText((String) mjRows.get(r).getValue(c));
                        }
                    });
                    builder.show();
                }
            }
        }
    };
    /**
     * The button's tag holds the line's image view, so the click is forwarded with that view's id
     * and tag.
     */
    private View.OnClickListener imagebut=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            imageViewClick.onClick((ImageView) v.getTag());
        }
    };
    /**
     * Forwards to bViewClick with the value view stored in the button's tag.
     */
    private View.OnClickListener viewbut=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bViewClick.onClick((TextView) v.getTag());
        }
    };
    /**
     * Shared between the choice dialog's item listener and its OK button.
     */
    private int icomboid;
    /**
     * Opens ImageActivity for result 5001 with the row in br and the FID in bc. The bitmap travels
     * through app.tmpimg, not the intent. context must be an Activity for the cast.
     */
    private View.OnClickListener imageViewClick =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setActPosition((int) v.getTag());
            Intent intenta =new Intent(context,ImageActivity.class);
            // An empty image cell has no drawable: the image screen then starts with none.
            Bitmap bm=((ImageView)v).getDrawable()==null?null:((BitmapDrawable) ((ImageView)v).getDrawable()).getBitmap();
            app.tmpimg=bm;
            intenta.putExtra("isEdit",isEdit);
            intenta.putExtra("billId", billId);
            intenta.putExtra("br", (int)v.getTag());
            intenta.putExtra("bc", v.getId());
            ((Activity) context).startActivityForResult(intenta,5001);
        }
    };
    /**
     * One grid row. It skips hidden columns and those with colWidth of zero or less. Image cells
     * are 60 high, and text cells listen for clicks only when the column is endabled.
     */
    class MjRowView extends LinearLayout {
        public MjRowView(Context context, ArrayList<MjCol> cols,MjRow mjrow,int position) {
            super(context);
            LinearLayout lineRow =this;
            int lheight=0;
            lineRow.setOrientation(HORIZONTAL);
            for (int i=0;i<cols.size();i++){
                if (cols.get(i).visible&&cols.get(i).colWidth>0) {
                    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(cols.get(i).colWidth*2,  ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(0,0,1,1);
                    if (cols.get(i).dataType.contains("Image")){
                        ImageView imgCell=new ImageView(context);
                        imgCell.setId(cols.get(i).FID);
                        imgCell.setTag(position);
                        imgCell.setBackgroundColor(Color.TRANSPARENT);
                        imgCell.setImageBitmap((Bitmap)mjrow.getValue(cols.get(i).FID));
                        imgCell.setOnClickListener(imageViewClick);
                        layoutParams.height=60;
                        lineRow.addView(imgCell,layoutParams);
                    }else {
                        TextView textCell = new TextView(context);
                        textCell.setId(cols.get(i).FID);
                        textCell.setTag(position);
                        if (cols.get(i).endabled)
                            textCell.setOnClickListener(bViewClick);
                        textCell.setGravity(Gravity.CENTER_HORIZONTAL);
                        textCell.setBackgroundColor(Color.TRANSPARENT);
                        textCell.setText(String.valueOf(mjrow.getValue(cols.get(i).FID)));
                        if (lheight<textCell.getHeight())
                            lheight=textCell.getHeight();
                        lineRow.addView(textCell, layoutParams);
                    }
                }
            }
            lineRow.setBackgroundColor(Color.WHITE);
            lineRow.setMinimumHeight(lheight);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row view is built for every call; convertView is not reused.
        View view = new MjRowView(context,ColS,mjRows.get(position),position);
        view.setRight(0);
        return view;
    }

    /**
     * One record: rowData holds values by FID, isUpDatas flags changed cells, and isNew or
     * isUpdate decide how getDelta writes the row.
     */
    public class MjRow {
        public ArrayList<Object> rowData;
        public  boolean isNew=false;
        public  boolean isUpdate=false;
        public boolean[] isUpDatas;
        public boolean isActive=false;
        /**
         * Rows loaded from the server start with no flags set.
         */
        public MjRow(ArrayList<Object> row) {
            this.rowData =row;
            isUpDatas= new boolean[row.size()];
        }
        /**
         * A new row flags every non-null cell so each one is sent on insert; null cells, such as
         * Image columns with no default, stay unflagged.
         */
        public MjRow(ArrayList<Object> row,boolean isNew) {
            this.isNew=isNew;
            isUpDatas= new boolean[row.size()];
            if (isNew) {
                this.isUpdate=isNew;
                for (int i=0;i<isUpDatas.length;i++) {
                    if (row.get(i)!=null)
                        isUpDatas[i]=true;
                }
            }
            this.rowData=row;
        }
        public int getSize(){
            return rowData.size();
        }
        public String getUpdateStr(boolean isDel) {
            String tmpStr="";
            String keyStr="";
            String rState;
            if (isDel)
              rState="<RowState=\"D\">";
            else if (isNew)
              rState="<RowState=\"I\">";
            else
              rState="<RowState=\"U\">";
            for (int i=0;i<rowData.size();i++){
                if (isNew==false && ColS.get(convCols[i]).isSetFiled) {
                    keyStr += ColS.get(convCols[i]).fieldName+",,";
                }
                // Non-delete rows send isData columns that changed or are keys; delete rows send
                // only key columns.
                if ((ColS.get(convCols[i]).isData && ((isUpDatas[i])||ColS.get(convCols[i]).isSetFiled) && (isDel==false))
                        ||(isDel==true && (ColS.get(convCols[i]).isSetFiled))){
                    tmpStr +="<Filed>"+ColS.get(convCols[i]).fieldName+"=\"";
                    if (ColS.get(convCols[i]).dataType.contains("Image")) {
                        // An Image cell with no bitmap is sent as the literal NULL.
                        if (rowData.get(i)!=null)
                            tmpStr +=bitmapToString(((Bitmap)rowData.get(i)))+"\"</Filed>";
                        else
                            tmpStr +="NULL\"</Filed>";
                    } else {
                        if (ColS.get(convCols[i]).dataType.contains("ComboBox")) {
                            // ComboBox cells hold the display text, so the key at the same index
                            // is sent instead; a text that is no entry is sent as it is.
                            int c=IndexOf(ColS.get(convCols[i]).FComboBoxStr, (String)rowData.get(i));
                            tmpStr +=(c==-1?rowData.get(i):ColS.get(convCols[i]).FComboBoxKey[c])+"\"</Filed>";
                        } else {
                            tmpStr +=rowData.get(i)+"\"</Filed>";
                        }
                    }
                }
            }
            // Drops the trailing ",," from the key list, so FBillNo,, becomes FBillNo.
            if (keyStr.length()>0)
                keyStr = "<KeyFiled=\""+keyStr.substring(0, keyStr.length() - 2)+"\">";
            return "<ROW>" + rState + keyStr +tmpStr+ "</ROW>";
        }
        public Object getValue(int i) {
            return this.rowData.get(i);
        }
        /**
         * Stores the value, flags the cell and counts the row on its first change. For Int or
         * Price columns whose FLookUpFileds holds formulas, it recomputes targets. Example:
         * FAmount=:FQty *:FPrice ; with FQty "2" and FPrice "" becomes FAmount=2*0. The text 2*0
         * goes to Calculator.conversion, and the result, as text, goes to FAmount.
         */
        public void  setValue(int i,Object value) {
            this.rowData.set(i,value);
            if ((ColS.get(convCols[i]).dataType.equals("Int")||ColS.get(convCols[i]).dataType.equals("Price"))
                    &&ColS.get(convCols[i]).FLookUpFileds!=null&&ColS.get(convCols[i]).FLookUpFileds.indexOf("=")>0) {
                String conversionStr=ColS.get(convCols[i]).FLookUpFileds;
                // Only formulas ending in ";" are evaluated. Referenced fields must hold strings
                // for the cast, and empty or null values count as 0.
                while (conversionStr.indexOf(";") > 0) {
                    String tmpCon = conversionStr.substring(0, conversionStr.indexOf(";"));
                    conversionStr = conversionStr.substring(conversionStr.indexOf(";") + 1);
                    while (tmpCon.indexOf(":") > 0) {
                        String tmpFiled = tmpCon.substring(tmpCon.indexOf(":") + 1, tmpCon.indexOf(" ", tmpCon.indexOf(":")));
                        int fid = getFid(tmpFiled);
                        String tmpValue = (String) rowData.get(fid);
                        if (tmpValue == null || tmpValue.equals(""))
                            tmpValue = "0";
                        tmpCon = tmpCon.replace(":" + tmpFiled + " ", tmpValue);
                    }
                    String tmpFiled = tmpCon.substring(0, tmpCon.indexOf("="));
                    int fid = getFid(tmpFiled);
                    tmpCon = String.valueOf(Calculator.conversion(tmpCon.replace(tmpFiled + "=", "").replace(" ", "")));
                    rowData.set(fid, tmpCon);
                    isUpDatas[fid]=true;
                }
               // Both the grid and the editor are refreshed so that recomputed cells show.
               notifyDataSetChanged();
               rowEdit.notifyDataSetChanged();
            }
            isUpDatas[i]=true;
            // New rows are already marked updated, so edits to them do not count again.
            if (isUpdate==false) {
                mChangeCount++;
            }
            isUpdate=true;
       }
       /**
        * An unknown name gives FID -1, and rowData.get then throws IndexOutOfBoundsException.
        */
       public Object getValue(String fieldName) {
            return rowData.get(getFid(fieldName));
        }
    }
    /**
     * Editor adapter: one label/value line per visible column, showing the row at actposition.
     */
    public class TrowEdit extends BaseAdapter {
        @Override
        public int getCount() {
            return EditColS.size();
        }
        /**
         * Refreshes cData from the active row before returning; getView depends on this.
         */
        @Override
        public MjCol getItem(int position) {
            EditColS.get(position).cData=mjRows.get(MjDataSet.this.actposition).getValue(EditColS.get(position).FID);
            return EditColS.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh line each time. Value views get the column FID as id and
            // actposition as tag, so the shared grid click handlers edit the active row.
            View view=inflater.inflate(R.layout.querydialog_list, parent, false);
            ViewHolder holder=new ViewHolder();
            holder.title=view.findViewById(R.id.querytitle);
            holder.sdata=view.findViewById(R.id.querydata);
            holder.but=view.findViewById(R.id.querybut);
            holder.image=view.findViewById(R.id.image);
            view.setTag(holder);
            holder.title.setText(EditColS.get(position).title);
            holder.sdata.setText("");
            holder.sdata.setOnClickListener(null);
            holder.image.setImageBitmap(null);
            holder.image.setOnClickListener(null);
            if (!EditColS.get(position).dataType.contains("Image")) {
                // Non-image cells must hold strings for this cast.
                holder.sdata.setText((String)getItem(position).cData);
                holder.sdata.setId(EditColS.get(position).FID);
                holder.sdata.setTag(actposition);
                holder.but.setTag(holder.sdata);
                if (EditColS.get(position).endabled) {
                    holder.sdata.setOnClickListener(bViewClick);
                    holder.but.setOnClickListener(viewbut);
                }
            } else {
                // For images the text view is shrunk to one pixel high, so the image takes the
                // line.
                holder.sdata.setHeight(1);
                holder.image.setImageBitmap((Bitmap)getItem(position).cData);
                holder.image.setId(EditColS.get(position).FID);
                holder.image.setTag(actposition);
                holder.image.setOnClickListener(imageViewClick);
                holder.but.setTag(holder.image);
                holder.but.setOnClickListener(imagebut);
            }
            // Only the button follows endabled; the image view's click listener is set regardless.
            holder.but.setEnabled(EditColS.get(position).endabled);
            return view;
        }
    }
    private static class ViewHolder {
        public TextView title;
        public TextView sdata;
        public ImageView image;
        public TextView but;
    }

    /**
     * Orders columns by ascending index; Collections.sort is stable, so columns with equal indexes
     * keep their definition order.
     */
    class Sortindex implements Comparator<MjCol>
    {
        public int compare(MjCol s1,MjCol s2)
        {
            if(s1.index>s2.index)
                return 1;
            else if(s1.index<s2.index)
                return -1;
            else
                return 0;
        }
    }
}
