package com.brasalio.vis_mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Transparent go-between with no UI of its own. type "0" opens the document picker (several files
 * may be chosen), type "1" takes a photo into the content Uri given as "uri". The picker's or the
 * camera's result code and data are handed back unchanged to the activity that started this one.
 */
public class ProxyActivity extends Activity {
    /**
     * Request code of the only launch; onActivityResult does not check it, since nothing else is
     * started from here.
     */
    private static final int REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the picker or camera is open: its result still comes back here.
        if (savedInstanceState != null) {
            // Launching again here would open a second picker or camera over the first.
            return;
        }
        Intent intent;
        // Any other type, or none, opens the document picker. Type "1" needs the "uri" extra.
        if ("1".equals(getIntent().getStringExtra("type"))) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(getIntent().getStringExtra("uri")));
            // The camera app writes the photo through the FileProvider Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(intent, REQUEST);
        } catch (ActivityNotFoundException e) {
            // No camera app: finish without a result, so the caller gets RESULT_CANCELED.
            if (!Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                finish();
                return;
            }
            // No documents UI on this device: fall back to the content chooser.
            try {
                // Keeps the category, the type and the multiple-choice extra of the first intent.
                startActivityForResult(intent.setAction(Intent.ACTION_GET_CONTENT), REQUEST);
            } catch (ActivityNotFoundException e2) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed back unchanged, including a cancel with null data.
        setResult(resultCode, data);
        finish();
    }
}
