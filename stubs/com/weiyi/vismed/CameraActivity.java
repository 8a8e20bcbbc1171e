// Stand-in for the host app's ID-card camera screen (com.weiyi.vismed.CameraActivity: the host
// hands it in, the plug-in's idCard opens it by name). As the host does, it takes a picture with
// the system camera, sends it to the recognition service at the "url" extra with the "code" extra
// as its token through the plug-in's UploadHelper.uploadFile, and returns the answer: extras
// "data" (the service's reply, or the error) and "code" (1 answered, 0 failed). A cancelled picture returns RESULT_CANCELED.
package com.weiyi.vismed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.brasalio.vis_mobile.listener.IdCardListener;
import com.brasalio.vis_mobile.util.UploadHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CameraActivity extends Activity {
    private static final int TAKE_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("ID card");
        setContentView(text);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        if (resultCode != RESULT_OK || picture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HashMap<String, String> map = new HashMap<>();
        map.put("url", getIntent().getStringExtra("url"));
        map.put("code", getIntent().getStringExtra("code"));
        UploadHelper.uploadFile(jpeg.toByteArray(), map, new IdCardListener() {
            @Override
            public void onRecSuccess(String message) {
                answer(message, 1);
            }

            @Override
            public void onRecFail(IOException e) {
                answer(String.valueOf(e), 0);
            }
        });
    }

    private void answer(final String data, final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, new Intent().putExtra("data", data).putExtra("code", code));
                finish();
            }
        });
    }
}
