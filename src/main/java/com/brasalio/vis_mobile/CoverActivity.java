package com.brasalio.vis_mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brasalio.vis_mobile.view.CropImageView;
import com.brasalio.vis_mobile.view.CropOverlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Video cover: shows the image at "path" (or the first frame when it is a video) under a 16:9
 * frame, the user pans and zooms it, and confirm saves the framed part as a JPEG named "name" in
 * the cache dir. The result is RESULT_OK with the file's absolute path as extra "path".
 */
public class CoverActivity extends Activity {
    private static final int MAX_SIDE = 2048;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        String name = getIntent().getStringExtra("name");
        // A path containing "://" is parsed as a URI; anything else is a file path. A missing path
        // gives no bitmap.
        bitmap = TextUtils.isEmpty(path) ? null : load(path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
        if (bitmap == null) {
            // Finishing without setResult leaves the caller RESULT_CANCELED.
            finish();
            return;
        }
        setContentView(R.layout.activity_cover);
        CropImageView imageView = findViewById(R.id.cover_image);
        CropOverlayView overlay = findViewById(R.id.cover_overlay);
        imageView.setImageBitmap(bitmap);
        // After layout: the image covers the full width and a 16:9 band centred like the frame.
        imageView.post(() -> imageView.initMatrix(bitmap.getWidth(), bitmap.getHeight(),
                imageView.getWidth(), imageView.getWidth() * 9 / 16));
        findViewById(R.id.cover_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.cover_confirm).setOnClickListener(v -> {
            RectF rect = overlay.getCropRect();
            // Without a name the file is named by the current millisecond time. An existing file
            // of that name is overwritten.
            File out = new File(getCacheDir(), TextUtils.isEmpty(name) ? System.currentTimeMillis() + ".jpg" : name);
            try (OutputStream os = new FileOutputStream(out)) {
                // JPEG quality is 90 out of 100.
                CropOverlayView.cropBitmap(bitmap, imageView, rect).compress(Bitmap.CompressFormat.JPEG, 90, os);
            } catch (Exception e) {
                Log.e("CoverActivity", "save cover failed", e);
                finish();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
            finish();
        });
    }

    /**
     * Decodes the image, scaled down by powers of two to at most MAX_SIDE; a file that is no image
     * gives its first video frame, or null.
     */
    private Bitmap load(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. The stream is then reopened, because the
            // first one has been read.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // A non-positive width means the data was not decodable as an image, so the video path
            // is tried instead.
            if (options.outWidth > 0) {
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // Halving continues until the longer side fits. For 5000 px, sample sizes 1 and 2
                // are too large, and 4 gives 1250.
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                    options.inSampleSize *= 2;
                }
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(in, null, options);
                }
            }
        } catch (Exception e) {
            // A failure to open or decode returns null without trying the video path.
            Log.e("CoverActivity", "decode failed: " + uri, e);
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            // This takes the sync frame nearest the start, not necessarily an exact first frame.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            Log.e("CoverActivity", "no image or video: " + uri, e);
            return null;
        } finally {
            try {
                // Release errors are ignored so they cannot replace the frame or null already
                // chosen.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
