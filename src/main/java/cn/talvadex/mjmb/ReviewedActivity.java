/*
 * Shows the rows carried in the Data extra as a read-only list and returns a result code chosen by
 * the user's button. The column definitions from the DBGridEh1 block and the row text both go to
 * MjDataSet, which supplies the list's header view and serves as its adapter.
 */
package cn.talvadex.mjmb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

public class ReviewedActivity extends AppCompatActivity {

    private Intent intent;
    MjDataSet mjdata;
    ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviewed);
        intent=getIntent();
        String message=intent.getStringExtra("Data");
        setTitle(intent.getStringExtra("modName"));
        lv=findViewById(R.id.reviewed);
        mjdata=new MjDataSet(this,(Data)getApplication());
        // The list is built only when the reply has a grid definition and a non-empty DATA block.
        if(message.length()>20 && message.contains("<DBGridEh1>") && !message.contains("<DATA></DATA>")) {
            // Column text lies between <DBGridEh1>< and ></DBGridEh1>, with the outer brackets
            // stripped.
            String dbGridCols=message.substring(message.indexOf("<DBGridEh1><")+"<DBGridEh1><".length(),message.indexOf("></DBGridEh1>"));
            mjdata.setColS(dbGridCols);
            if(mjdata.getHeaderView()!=null)lv.addHeaderView(mjdata.getHeaderView());
            if(message.contains("<DATA><ROW>")){
                // Row data lies between <DATA><ROW> and </ROW></DATA>.
                mjdata.addmjRows(message.substring(message.indexOf("<DATA><ROW>")+"<DATA><ROW>".length(),message.indexOf("</ROW></DATA>")));
                lv.setAdapter(mjdata);
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports 1003, the same as the exit button, not 1002.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onExit(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public void onOKChick(View view) {
        setResult(1001, intent);
        finish();
    }

    public void onBackClick(View view) {
        setResult(1002, intent);
        finish();
    }

    public void onExit(View view) {
        setResult(1003, intent);
        finish();
    }
}
