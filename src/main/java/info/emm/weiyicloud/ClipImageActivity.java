/*
 * Lets the user crop an image given by a content URI and returns the crop as a saved file path. A
 * caller launches it through start, which puts the URI in the intent; onCreate reads it, sets up
 * the header, then decodes the image, samples it through BitmapUtils with 720 by 1280 and shows it
 * in the crop layout. The use button clips, saves the bitmap through saveScaledBitmap with 1080 by
 * 1920 to a new image file, sets RESULT_OK with the path and finishes; the back image finishes
 * without setting a result.
 */
package info.emm.weiyicloud;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Preconditions;

import info.emm.commonlib.widget.ZoomButton;
import info.emm.commonlib.widget.ZoomImageButton;
import info.emm.commonlib.widget.clip.ClipImageLayout;
import info.emm.weiyicloud.meeting.R;

import java.io.File;
import java.io.InputStream;

import storage.SdCardUtils;
import app.util.BitmapUtils;

/**
 * 描述:裁切图片界面
 */
public class ClipImageActivity extends ChairmanState implements View.OnClickListener {

    private static final String TAG = ClipImageActivity.class.getSimpleName();

    private static final String EXTRA_IMAGE_URI = "extra.image.uri";
    /**
     * Key under which the result intent carries the saved file path as a String, not a bitmap.
     */
    private static final String RESULT_CLIPPED_BITMAP = "RESULT_CLIPPED_BITMAP";

    TextView titleText;
    ZoomButton rightButton;
    ZoomImageButton leftImageButton;
    RelativeLayout headLayout;
    ClipImageLayout clipImageLayout;

    private Uri imageUri;
    private String resultPath;

    public static void start(Activity activity, Uri uri, int requestCode) {

        final Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_URI, uri);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the intent has no extras the URI is taken from the saved state; if both are
        // missing, extras is null and getParcelable throws.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = savedInstanceState;
        }

        imageUri = extras.getParcelable(EXTRA_IMAGE_URI);
        // A missing URI fails here with a NullPointerException carrying this message, before any
        // layout is set.
        Preconditions.checkNotNull(imageUri, "EXTRA_IMAGE_URI argument must be passed");

        setContentView(R.layout.activity_clip_image);

        initViews();
        loadImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_IMAGE_URI, imageUri);
    }

    /**
     * Any failure, including a null file, ends in the catch, which logs and shows a toast about
     * the SD card while the activity stays open so the user can press use again.
     */
    private void saveClippedImage() {

        Bitmap bmp = clipImageLayout.clip();

        String filePath = SdCardUtils.getFilePath(SdCardUtils.FileType.FILE_TYPE_IMAGE);
        try {

            File file = SdCardUtils.createFile(filePath);
            if (null == file) {
                Toast.makeText(ClipImageActivity.this, getString(R.string.file_creation_failed), Toast.LENGTH_SHORT).show();
                // The throw skips the save and result steps and reaches the shared catch, so the
                // user sees this toast followed by the catch's toast.
                throw new Exception("file cannot be created.");
            }

            BitmapUtils.saveScaledBitmap(bmp, file.getAbsolutePath(), 1080f, 1920f);
            resultPath = file.getPath();

            final Intent intent = new Intent();
            intent.putExtra(RESULT_CLIPPED_BITMAP, resultPath);
            // The result must be set before finish so the caller's onActivityResult receives
            // RESULT_OK and the path.
            setResult(RESULT_OK, intent);

            Log.e(TAG, "crop: " + resultPath);

            finish();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(ClipImageActivity.this, "未检测到sdcard，请先插入sdcard", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        leftImageButton = (ZoomImageButton) findViewById(R.id.commom_head_left_image);
        titleText = (TextView) findViewById(R.id.commom_head_title);
        rightButton = (ZoomButton) findViewById(R.id.commom_head_right_button);
        headLayout = (RelativeLayout) findViewById(R.id.commom_head_item);
        clipImageLayout = (ClipImageLayout) findViewById(R.id.clip_image_layout);

        leftImageButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * load image
     */
    private void loadImage() {
        titleText.setText(getString(R.string.crop));
        titleText.setTextColor(getResources().getColor(R.color.text_color_white));
        rightButton.setText(getString(R.string.use));
        rightButton.setVisibility(View.VISIBLE);
        headLayout.setBackgroundColor(getResources().getColor(R.color.alpha_65_black));

        final ContentResolver resolver = getContentResolver();
        InputStream inputStream = null;
        Bitmap bitmap = null;
        // Failures while opening or decoding are only printed, leaving the crop view without an
        // image.
        try {
            inputStream = resolver.openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(inputStream);
            final Bitmap sampledBitmap = BitmapUtils.sampleBitmap(bitmap, 720f, 1280f);
            clipImageLayout.getZoomImageView().setImageBitmap(sampledBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The decoded bitmap is recycled on both the success and failure paths; only
            // sampledBitmap is handed to the view.
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Clicks are routed by view id; back finishes with no result set, so the caller receives
        // RESULT_CANCELED.
        if (id == R.id.commom_head_left_image) {
            ClipImageActivity.this.finish();
        } else if (id == R.id.commom_head_right_button) {
            saveClippedImage();
        }
    }
}
