/*
 * Edits the server host and port kept on the shared Data application object. The fields are filled
 * from Data in onCreate. The connect button checks the input, writes it back to Data, passes it to
 * pass.work and sends "CONNMJ" with code 10. The callback is registered with mjService in onCreate
 * and removed in onDestroy. It shows each code-10 reply and closes the screen once that reply
 * contains the success text.
 */
package cn.talvadex.mjmb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class mjsetserver extends AppCompatActivity {
    private EditText hosts,ports;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_server);
        hosts = findViewById(R.id.edithosts);
        ports = findViewById(R.id.editports);
        Data pass = (Data) getApplication();
        hosts.setText(pass.hosts);
        ports.setText(String.valueOf(pass.ports));
        // Paired with unRegisterCallBack in onDestroy, so the service only holds this callback
        // while the screen exists.
        pass.mjService.registerCallBack(callBack);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here. The screen closes only when both fields are non-empty,
            // and edits not yet saved by buttonClick are not written to Data.
            button2Click(hosts);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Data pass = (Data) getApplication();
        pass.mjService.unRegisterCallBack(callBack);
        super.onDestroy();
    }

    public void buttonClick(View view) {
        if (hosts.getText().toString().length() == 0) {
            Toast.makeText(mjsetserver.this, "请录入 服务器 ", Toast.LENGTH_LONG).show();
        } else if (!ports.getText().toString().matches("\\d{1,9}")) {
            // An empty port, or one that Integer.valueOf can't read, is refused.
            Toast.makeText(mjsetserver.this, "请录入 端口号 ", Toast.LENGTH_LONG).show();
        } else {
            Data pass = (Data) getApplication();
            pass.hosts = hosts.getText().toString();
            // The pattern above allows 1 to 9 digits, so the value is at most 999999999 and always
            // fits an int; "8080" becomes 8080.
            pass.ports = Integer.valueOf(ports.getText().toString());
            // Data keeps the new values even when no worker exists; only the connection attempt is
            // skipped.
            if (pass.work!=null &&pass.hosts.length()>0) {
                pass.work.sethosts(pass.hosts);
                pass.work.setport(pass.ports);
                // The 10 here is the code that case 10 in postMessage responds to.
                pass.work.SendStr("CONNMJ", callBack, 10);
            }
        }
    }

    public void button2Click(View view) {
        if (hosts.getText().toString().length() == 0) {
            Toast.makeText(mjsetserver.this, "请录入 服务器 ", Toast.LENGTH_LONG).show();
        } else if (ports.getText().toString().length() == 0) {
            Toast.makeText(mjsetserver.this, "请录入 端口号 ", Toast.LENGTH_LONG).show();
        } else {
            mjsetserver.this.finish();
        }
    }

    private MjService.CallBack callBack = new MjService.CallBack() {
        @Override
        public void postMessage(String msg, int what) {
            // Turning null into empty text lets the toast and contains() run without a null check.
            if (msg == null) { msg = ""; }
            switch (what) {
                case 10:
                    Toast.makeText(mjsetserver.this, msg, Toast.LENGTH_LONG).show();
                    if (msg.contains("连接成功！")) {
                        mjsetserver.this.finish();
                    }
                    break;
                // Codes other than 10 are ignored by this screen.
                default:
                    break;
            }
        }
    };

}
