/*
 * Collects database, user and password and sends them as a LOGINMD5 command through app.work with
 * tag 10. The reply is handled in a callback that is registered with app.mjService for this
 * screen's lifetime. The password is sent only as its MD5 hex digest. When a reply's Result
 * contains 1, the names, the company name and the login string are stored in the shared
 * application and saved, and the screen finishes with RESULT_OK; any other reply shows a toast.
 * loggedIn is cleared on creation, so leaving early reports failure.
 */
package cn.talvadex.mjmb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Logs in with database, user and password. On success it fills Data and MjWork and returns to
 * MainActivity; leaving without success returns with loggedIn false, which ends the app there.
 */
public class MJLoginActivity extends AppCompatActivity {
    private EditText db, user, pass;
    private Data app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        app = (Data) getApplication();
        app.loggedIn = false;
        db = findViewById(R.id.editdb);
        user = findViewById(R.id.edituser);
        pass = findViewById(R.id.editpass);
        db.setText(app.dbname);
        user.setText(app.username);
        app.mjService.registerCallBack(callBack);
    }

    @Override
    protected void onDestroy() {
        app.mjService.unRegisterCallBack(callBack);
        super.onDestroy();
    }

    public void setServerClick(View view) {
        startActivity(new Intent(this, mjsetserver.class));
    }

    public void loginClick(View view) {
        app.work.SendStr(loginStr(), callBack, 10);
    }

    private String loginStr() {
        // Rebuilt from the fields each time it is called, so the copy kept in work.loginstr after
        // success matches what was sent.
        return "LOGINMD5(DbName:" + db.getText() + ";UserName:" + user.getText() + ";PassWord:" + md5(pass.getText().toString()) + ";);";
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes());
            // Signum 1 keeps the digest positive, and %032x pads it back to 32 hex digits when it
            // begins with zero bytes.
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private MjService.CallBack callBack = new MjService.CallBack() {
        @Override
        public void postMessage(String msg, int what) {
            if (msg == null) msg = "";
            if (what == 10) {
                if (app.CmdConst("Result", msg).contains("1")) {
                    app.dbname = db.getText().toString();
                    app.username = user.getText().toString();
                    app.cName = app.CmdConst("cName", msg);
                    app.work.loginstr = loginStr();
                    app.loggedIn = true;
                    app.saveShare();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(MJLoginActivity.this, msg.contains("Msgs:") ? app.CmdConst("Msgs", msg) : msg, Toast.LENGTH_LONG).show();
                }
            }
            // Replies tagged -100 are shown as they come.
            if (what == -100) {
                Toast.makeText(MJLoginActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    };
}
