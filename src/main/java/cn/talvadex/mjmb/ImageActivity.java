/*
 * Displays the bitmap held in the shared application's tmpimg and, when the isEdit extra is true,
 * offers picking or clearing it. Picking sends a GET_CONTENT request for any image. Its reply is
 * read into bytes and decoded by MjDataSet.byteToBitmap into tmpimg, and the screen then finishes
 * with 6001. Clearing finishes at once with 3001. Both results carry the starting intent, so the
 * caller gets its own extras back.
 */
package cn.talvadex.mjmb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image cell handed over in Data.tmpimg. In an editable bill a picked image replaces it
 * (result 6001, the new bitmap in Data.tmpimg) or the cell is cleared (result 3001); the caller's
 * extras go back with either.
 */
public class ImageActivity extends AppCompatActivity {
    private static final int PICK = 7001;
    private Data app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        app = (Data) getApplication();
        // tmpimg is cast to Bitmap, so it must hold a Bitmap or null.
        if (app.tmpimg != null) ((ImageView) findViewById(R.id.imageView)).setImageBitmap((Bitmap) app.tmpimg);
        findViewById(R.id.imageEdit).setVisibility(getIntent().getBooleanExtra("isEdit", false) ? View.VISIBLE : View.GONE);
    }

    public void pickClick(View view) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK);
    }

    public void clearClick(View view) {
        setResult(3001, getIntent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a reply without a Uri, leaves the screen open with no result set.
        if (requestCode == PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                app.tmpimg = MjDataSet.byteToBitmap(out.toByteArray());
                setResult(6001, getIntent());
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
