/*
 * Lets the user edit a list of filter conditions for one module and returns the choice to the
 * activity that started it. onCreate reads modId, modName and modClass from the starting intent,
 * registers callBack with the app service and asks for the dialog data with code 5. callBack
 * parses that tagged reply into the scheme spinner, the column list and the enabled state of the
 * date and status spinners. Picking a scheme asks for its rows with code 15, which callBack loads
 * into listlv for listViewAdapter to show. Row edits set editstatus, and OK either posts the rows
 * back with code 20 and finishes on the reply, or finishes at once.
 */
package cn.talvadex.mjmb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class WhereDialogActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 111;
    private Data app;
    private Spinner spinner, spinnerdate, spinnerstatus;
    /**
     * Schemes parsed from the ModCase section of the code 5 reply; they back the scheme spinner
     * through SpinnerAdapter.
     */
    private ArrayList<ModCase> list;
    private SpinnerAdapter adapter;
    private ArrayAdapter<String> adapterdate, adapterstatus;
    private String modId, modName, modClass;
    private Intent intent;
    private String FieldS;
    /**
     * listCol holds [display name, key] pairs from ColStr. Each listlv row has eleven slots: 0
     * scheme ID, 1 row number, 2 logic label, 3 left brackets, 4 field name, 5 relation label, 6
     * value, 7 right brackets, 8 logic key, 9 field key, 10 relation key.
     */
    private ArrayList<String[]> listCol, listlv;
    private listViewAdapter adapterlv;
    private ListView lv;
    /**
     * Set by every confirmed row edit, add or delete; it decides whether OK posts the rows to the
     * service or just finishes.
     */
    private boolean editstatus = false;
    /**
     * yourChoice is shared by all the pick dialogs below, so each dialog resets it before showing.
     */
    private int yourChoice, positionid;
    /**
     * Handles taps on the row cells that listViewAdapter wires up; each case opens a single-choice
     * dialog and, on confirm, writes the chosen label and sometimes a key into the tapped row.
     */
    private View.OnClickListener vonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row's index inside the adapter, set in getView, so it indexes listlv
            // directly with no header offset.
            final int position = (int) v.getTag();
            final String[] items;
            switch (v.getId()) {
                case R.id.Logic:
                    // Display labels and logicKeys are parallel arrays, so the chosen index writes
                    // a matching label into slot 2 and key into slot 8.
                    items = new String[]{" ", "并且", "或者"};
                    final String[] logicKeys = {"", "And", "Or"};
                    // Reset because the field is shared; without it a choice left over from
                    // another dialog could be applied here.
                    yourChoice = 0;
                    AlertDialog.Builder logicDialog = new AlertDialog.Builder(WhereDialogActivity.this);
                    logicDialog.setTitle("逻辑").setIcon(R.drawable.ic_mj);
                    logicDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            yourChoice = which;
                        }
                    });
                    logicDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (yourChoice != -1) {
                                editstatus = true;
                                listlv.get(position)[2] = items[yourChoice];
                                listlv.get(position)[8] = logicKeys[yourChoice];
                                adapterlv.notifyDataSetChanged();
                            }
                        }
                    });
                    logicDialog.show();
                    break;
                case R.id.LBrackets:
                    // The index equals the bracket count, so choosing index 3 writes "(((" into
                    // slot 3.
                    items = new String[]{"", "(", "((", "(((", "((((", "((((("};
                    yourChoice = 0;
                    AlertDialog.Builder lBracketsDialog = new AlertDialog.Builder(WhereDialogActivity.this);
                    lBracketsDialog.setTitle("左括号").setIcon(R.drawable.ic_mj);
                    lBracketsDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            yourChoice = which;
                        }
                    });
                    lBracketsDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (yourChoice != -1) {
                                editstatus = true;
                                listlv.get(position)[3] = items[yourChoice];
                                adapterlv.notifyDataSetChanged();
                            }
                        }
                    });
                    lBracketsDialog.show();
                    break;
                case R.id.RBrackets:
                    // Same scheme as left brackets, stored in slot 7.
                    items = new String[]{"", ")", "))", ")))", "))))", ")))))"};
                    yourChoice = 0;
                    AlertDialog.Builder rBracketsDialog = new AlertDialog.Builder(WhereDialogActivity.this);
                    rBracketsDialog.setTitle("右括号").setIcon(R.drawable.ic_mj);
                    rBracketsDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            yourChoice = which;
                        }
                    });
                    rBracketsDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (yourChoice != -1) {
                                editstatus = true;
                                listlv.get(position)[7] = items[yourChoice];
                                adapterlv.notifyDataSetChanged();
                            }
                        }
                    });
                    rBracketsDialog.show();
                    break;
                case R.id.Relations:
                    items = new String[]{"等于", "不等于", "大于", "大于或等于", "小于", "小于或等于", "包含", "不包含", "在其中", "不在其中"};
                    // Parallel to items: choosing index 3 writes "大于或等于" into slot 5 and ">=" into
                    // slot 10.
                    final String[] relationKeys = {"=", "<>", ">", ">=", "<", "<=", "like", "Not like", "In", "Not In"};
                    yourChoice = 0;
                    AlertDialog.Builder relationsDialog = new AlertDialog.Builder(WhereDialogActivity.this);
                    relationsDialog.setTitle("比较关系").setIcon(R.drawable.ic_mj);
                    relationsDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            yourChoice = which;
                        }
                    });
                    relationsDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (yourChoice != -1) {
                                editstatus = true;
                                listlv.get(position)[5] = items[yourChoice];
                                listlv.get(position)[10] = relationKeys[yourChoice];
                                adapterlv.notifyDataSetChanged();
                            }
                        }
                    });
                    relationsDialog.show();
                    break;
                case R.id.Filed:
                    // Field choices are the display names from listCol, so they are empty until a
                    // code 5 reply carrying ColStr has arrived.
                    items = new String[listCol.size()];
                    for (int i = 0; i < listCol.size(); i++)
                        items[i] = listCol.get(i)[0];
                    // With no columns yourChoice is -1, so the confirm handler writes nothing.
                    yourChoice = items.length == 0 ? -1 : 0;
                    AlertDialog.Builder fieldDialog = new AlertDialog.Builder(WhereDialogActivity.this);
                    fieldDialog.setTitle("名称").setIcon(R.drawable.ic_mj);
                    fieldDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            yourChoice = which;
                        }
                    });
                    fieldDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (yourChoice != -1) {
                                editstatus = true;
                                listlv.get(position)[4] = items[yourChoice];
                                // The key comes from the same listCol index as the shown name, so
                                // slots 4 and 9 stay matched.
                                listlv.get(position)[9] = listCol.get(yourChoice)[1];
                                adapterlv.notifyDataSetChanged();
                            }
                        }
                    });
                    fieldDialog.show();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the cancel path; it returns true even when onChecking blocks
        // finishing, so back is swallowed until the first reply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            buttononClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancel path: returns result 1002 with the starting intent, but only once a callback has
     * cleared onChecking.
     */
    public void buttononClick(View view) {
        if (!onChecking) {
            setResult(1002, intent);
            finish();
        }
    }

    /**
     * OK path: stores the current spinner choices as extras on the starting intent, then posts
     * edited rows or returns result 1001 directly.
     */
    public void buttonOKonClick(View view) {
        if (!onChecking) {
            ModCase data;
            String Data1, dstr[];
            // Stays -1000 when the scheme spinner is disabled or has no schemes, and that value
            // is then sent as WhereID.
            int ID = -1000;
            // A disabled or empty scheme spinner adds no whereId extra.
            if (spinner.isEnabled() && spinner.getSelectedItem() != null) {
                data = (ModCase) spinner.getSelectedItem();
                intent.putExtra("whereId", data.ID);
                ID = data.ID;
            }
            // Positions index the label arrays set up in onCreate, for example 4 for "全部" on the
            // status spinner.
            if (spinnerstatus.isEnabled())
                intent.putExtra("statusId", spinnerstatus.getSelectedItemPosition());
            if (spinnerdate.isEnabled())
                intent.putExtra("sdateId", spinnerdate.getSelectedItemPosition());
            if (editstatus) {
                Data1 = "<Data>";
                // Slots are joined with ",," and each row ends with ";", so row {"3","1",…,"="}
                // becomes "3,,1,,…,,=;" inside <Data>…</Data>.
                for (int i = 0; i < listlv.size(); i++) {
                    dstr = listlv.get(i);
                    for (int j = 0; j < (dstr.length - 1); j++) {
                        Data1 += dstr[j] + ",,";
                    }
                    Data1 += dstr[dstr.length - 1] + ";";
                }
                Data1 += "</Data>";
                // FieldS is sent back with its tags, as kept from the code 5 reply. Finishing
                // waits for the code 20 reply in callBack.
                app.work.SendStr("SetWhereDialogList(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";WhereID:" + String.valueOf(ID) + ";" + FieldS + Data1 + ");", callBack, 20);
            } else {
                setResult(1001, intent);
                finish();
            }
        }
    }

    /**
     * True until any callback has run, so the OK and cancel buttons and the back key do nothing
     * before the service has answered once.
     */
    private boolean onChecking = true;

    /**
     * Adds a blank row for the selected scheme; it does nothing when no scheme is selected.
     */
    public void addRow(View view) {
        ModCase data = (ModCase) spinner.getSelectedItem();
        if (data == null) return;
        String dstr[] = new String[11];
        dstr[0] = String.valueOf(data.ID);
        // Row numbers are 1-based and taken from the current size, so the fourth row gets "4".
        dstr[1] = String.valueOf(listlv.size() + 1);
        // Slots 2 to 10 hold a single space rather than null, so getView and the serialising in OK
        // never meet a null.
        for (int i = 2; i < 11; i++) dstr[i] = " ";
        listlv.add(dstr);
        if (lv.getAdapter() == null) {
            adapterlv = new listViewAdapter(this, R.layout.whereview_list, listlv);
            lv.setAdapter(adapterlv);
        } else
            adapterlv.notifyDataSetChanged();
    }

    /**
     * Shows each scheme by CaseName in both the closed spinner and its drop-down, inflating a new
     * row on every call.
     */
    private class SpinnerAdapter extends ArrayAdapter<ModCase> {
        public SpinnerAdapter(Context context, int resource, ArrayList<ModCase> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            TextView textView = row.findViewById(android.R.id.text1);
            ModCase entry = getItem(position);
            textView.setText(entry.CaseName);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            TextView textView = row.findViewById(android.R.id.text1);
            ModCase entry = getItem(position);
            textView.setText(entry.CaseName);
            return row;
        }
    }

    /**
     * Pairs a scheme's display name with its numeric ID; the Integer argument is unboxed into an
     * int field.
     */
    class ModCase {
        public ModCase(String caseName, Integer id) {
            CaseName = caseName;
            ID = id;
        }

        private String CaseName;
        private int ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_where_dialog);
        app = (Data) getApplication();
        intent = getIntent();
        modId = intent.getStringExtra("modId");
        modName = intent.getStringExtra("modName");
        modClass = intent.getStringExtra("modClass");
        setTitle(modName);
        spinner = findViewById(R.id.spinner2);
        list = new ArrayList<>();
        spinnerstatus = findViewById(R.id.spinnerstatus);
        // Status labels; the selected position, not the text, is sent as statusId.
        String[] status = {"未审核", "审核", "关闭", "审批中", "全部"};
        adapterstatus = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, status);
        spinnerstatus.setAdapter(adapterstatus);
        // Defaults to the last entry, "全部"; the date spinner below does the same with index 3.
        spinnerstatus.setSelection(4, true);
        spinnerdate = findViewById(R.id.spinnerdate);
        String[] sdate = {"本期", "上期", "本年", "全部"};
        adapterdate = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sdate);
        spinnerdate.setAdapter(adapterdate);
        spinnerdate.setSelection(3, true);
        lv = findViewById(R.id.dialogListView);
        // The header row uses the same layout as data rows and serves as column titles; it shifts
        // ListView positions by one.
        lv.addHeaderView(getLayoutInflater().inflate(R.layout.whereview_list, null));
        listlv = new ArrayList<>();
        listCol = new ArrayList<>();
        adapterlv = new listViewAdapter(this, R.layout.whereview_list, listlv);
        lv.setAdapter(adapterlv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position 0 is the header, so data rows are read at position - 1.
                if (position > 0) {
                    final EditText inputServer = new EditText(WhereDialogActivity.this);
                    // A tap on a row edits its value, slot 6, in a text box; the value cell itself
                    // has no click listener.
                    inputServer.setText(listlv.get(position - 1)[6]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(WhereDialogActivity.this);
                    builder.setTitle("修改数值").setIcon(R.drawable.ic_mj).setView(inputServer).setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editstatus = true;
                            listlv.get(position - 1)[6] = inputServer.getText().toString();
                            adapterlv.notifyDataSetChanged();
                        }
                    });
                    builder.show();
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position > 0) {
                    new AlertDialog.Builder(WhereDialogActivity.this)
                            .setTitle("删除行")
                            .setMessage("确定删除行吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editstatus = true;
                                    // Removes the row without renumbering slot 1 of the rows that
                                    // follow.
                                    listlv.remove(position - 1);
                                    adapterlv.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
                // The long press is consumed, so it does not also open the value editor.
                return true;
            }
        });
        // Registered before the request is sent, so the code 5 reply reaches callBack.
        app.mjService.registerCallBack(callBack);
        app.work.SendStr("GetWhereDialog(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";modClass:" + modClass + ";);", callBack, 5);
    }


    @Override
    protected void onDestroy() {
        // Unregistered here so the service stops calling into a destroyed activity.
        app.mjService.unRegisterCallBack(callBack);
        super.onDestroy();
    }

    /**
     * Handles every service reply, dispatching on what: 5 dialog setup, 10 notice, 15 row list, 20
     * save done, -100 error. A code 5 reply can turn itself into 15 and fall through.
     */
    private MjService.CallBack callBack = new MjService.CallBack() {
        /**
         * 信息回调
         *
         * @param message 返回的信息
         * @param what    区分内容
         */
        @Override
        public void postMessage(String message, int what) {
            String tmptext, str[], item[];
            int i;
            // A null reply is treated as empty so the contains checks below don't throw.
            if (message == null) message = "";
            if (what == 5) {
                list.clear();
                // The offset 9 is the length of "<ModCase>", so "<ModCase>A,,1;B,,2;</ModCase>"
                // yields "A,,1;B,,2;", giving schemes A with ID 1 and B with ID 2.
                tmptext = message.substring(message.indexOf("<ModCase>") + 9, message.indexOf("</ModCase>"));
                // Without a ";" no scheme is parsed and the spinner keeps its current adapter,
                // none on the first load.
                if (tmptext.contains(";")) {
                    str = tmptext.split(";");
                    for (i = 0; i < str.length; i++) {
                        if (!str[i].isEmpty()) {
                            item = str[i].split(",,");
                            list.add(new ModCase(item[0], Integer.valueOf(item[1])));
                        }
                    }
                    adapter = new SpinnerAdapter(WhereDialogActivity.this, android.R.layout.simple_spinner_item, list);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                }
                // Attached after the adapter, so selecting a scheme, including the first one
                // shown, asks for its rows with code 15.
                spinner.setOnItemSelectedListener(ItemSelectedListener);
                // The offset 7 is the length of "<SDATE>". A missing section counts as "False".
                // Nothing in this class enables the spinner again.
                if (message.contains("<SDATE>"))
                    tmptext = message.substring(message.indexOf("<SDATE>") + 7, message.indexOf("</SDATE>"));
                else tmptext = "False";
                if (!tmptext.contains("True")) spinnerdate.setEnabled(false);
                if (message.contains("<Status>"))
                    tmptext = message.substring(message.indexOf("<Status>") + 8, message.indexOf("</Status>"));
                else
                    tmptext = "False";
                if (!tmptext.contains("True")) spinnerstatus.setEnabled(false);
                if (message.contains("<ColStr>")) {
                    listCol.clear();
                    // The end index includes "</ColStr>", so "<ColStr>Name,,F1;Date,,F2;</ColStr>"
                    // splits into two pairs plus "</ColStr>", which the loop skips by stopping
                    // before the last piece.
                    tmptext = message.substring(message.indexOf("<ColStr>") + 8, message.indexOf("</ColStr>") + 9);
                    if (tmptext.contains(";")) {
                        str = tmptext.split(";");
                        for (i = 0; i < str.length - 1; i++) {
                            if (!str[i].isEmpty()) {
                                item = str[i].split(",,");
                                listCol.add(item);
                            }
                        }
                    }
                }
                if (message.contains("<FieldS>")) {
                    // Kept with its tags, because buttonOKonClick appends it unchanged to the
                    // SetWhereDialogList request.
                    FieldS = message.substring(message.indexOf("<FieldS>"), message.indexOf("</FieldS>") + 9);
                }
                // The rows come inside FieldS; the message is cut down to that content and what
                // becomes 15, so the row branch below parses it in the same call.
                if (message.contains("<what15>")) {
                    message = message.substring(message.indexOf("<FieldS>") + 8, message.indexOf("</FieldS>"));
                    what = 15;
                }
            }
            if (what == 10) {
                Toast.makeText(WhereDialogActivity.this, message, Toast.LENGTH_LONG).show();
            }
            if (what == 15) {
                listlv.clear();
                // Rows are separated by ";" and slots by ",,", the same format buttonOKonClick
                // writes. A message without ";" leaves the list empty.
                if (message.contains(";")) {
                    str = message.split(";");
                    for (i = 0; i < str.length; i++) {
                        item = str[i].split(",,");
                        listlv.add(item);
                    }
                }
                // A new adapter is set instead of notifying, so the list is redrawn from listlv.
                adapterlv = new listViewAdapter(WhereDialogActivity.this, R.layout.whereview_list, listlv);
                lv.setAdapter(adapterlv);
            }
            // Reply to the save in buttonOKonClick: returns result 1001 with the starting intent.
            if (what == 20) {
                setResult(1001, intent);
                finish();
            }
            // Error reply: shown as a toast, and the activity closes only if the scheme list never
            // loaded.
            if (what == -100) {
                Toast.makeText(WhereDialogActivity.this, message, Toast.LENGTH_LONG).show();
                if (spinner.getAdapter() == null) finish();
            }
            // Any reply, including an error, unlocks the OK and cancel buttons and the back key.
            onChecking = false;
        }
    };
    /**
     * Asks for the selected scheme's rows with code 15, replacing listlv when the reply arrives.
     */
    private AdapterView.OnItemSelectedListener ItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ModCase data = (ModCase) parent.getSelectedItem();
            app.work.SendStr("GetWhereDialogList(DbName:" + app.dbname + ";UserName:" + app.username + ";modId:" + modId + ";WhereID:" + String.valueOf(data.ID) + ";);", callBack, 15);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Renders each eleven-slot row, showing slots 2 to 7 and tagging each tappable cell with the
     * row index that vonClickListener reads.
     */
    private class listViewAdapter extends ArrayAdapter<String[]> {
        public listViewAdapter(Context context, int resource, ArrayList<String[]> objects) {
            super(context, resource, objects);
        }

        @Nullable
        @Override
        public String[] getItem(int position) {
            return super.getItem(position);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = getLayoutInflater();
            View v = vi.inflate(R.layout.whereview_list, parent, false);
            TextView view = v.findViewById(R.id.Logic);
            view.setText(getItem(position)[2]);
            // The tag carries the position inside this adapter, which already excludes the
            // ListView header.
            view.setTag(position);
            view.setOnClickListener(vonClickListener);
            view = v.findViewById(R.id.LBrackets);
            view.setText(getItem(position)[3]);
            view.setTag(position);
            view.setOnClickListener(vonClickListener);
            view = v.findViewById(R.id.Filed);
            view.setText(getItem(position)[4]);
            view.setTag(position);
            view.setOnClickListener(vonClickListener);
            view = v.findViewById(R.id.Relations);
            view.setText(getItem(position)[5]);
            view.setTag(position);
            view.setOnClickListener(vonClickListener);
            // The value cell gets no tag or listener; it is edited through the ListView item click
            // instead.
            view = v.findViewById(R.id.Value);
            view.setText(getItem(position)[6]);
            view = v.findViewById(R.id.RBrackets);
            view.setTag(position);
            view.setOnClickListener(vonClickListener);
            view.setText(getItem(position)[7]);
            return v;
        }
    }

    /**
     * Spinner adapter over String arrays that shows slot 2 of each entry in both the closed view
     * and the drop-down.
     */
    private class ESpinnerAdapter extends ArrayAdapter<String[]> {
        public ESpinnerAdapter(Context context, int resource, ArrayList<String[]> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            TextView textView = row.findViewById(android.R.id.text1);
            String entry[] = getItem(position);
            textView.setText(entry[2]);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            TextView textView = row.findViewById(android.R.id.text1);
            String entry[] = getItem(position);
            textView.setText(entry[2]);
            return row;
        }
    }
}
