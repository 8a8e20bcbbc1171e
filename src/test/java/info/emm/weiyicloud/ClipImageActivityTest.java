/*
 * Checks the crop screen end to end. ClipImageActivity.start launches it for a result with the
 * given request code, and the header's right button saves the crop only when external storage
 * reports mounted. The test writes a two-colour PNG to the cache and starts the screen on that
 * file's URI. It presses the button once without storage and once with it, then decodes the
 * returned file to check the crop's shape and that both colours survive. Storage state changes
 * between the two presses, so their order matters.
 */
package info.emm.weiyicloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import app.AppContextHolder;

import info.emm.weiyicloud.meeting.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipImageActivityTest {

    @Test
    public void cropsTheGivenImageAndReturnsTheClippedFile() throws Exception {
        // The SDK's init gives its helpers the application context.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // 400x200: left half red, right half blue; the square crop frame sits in the middle.
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // Painting the whole image red and then columns 200 to 399 blue gives an exact split at
        // x=200.
        image.eraseColor(Color.RED);
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 200; y++) image.setPixel(x, y, Color.BLUE);
        }
        // PNG at quality 100 is lossless, so the source colours are exact before the screen reads
        // them.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start does not open the screen itself; it asks the host to start it for a result, which
        // the host's shadow records.
        ClipImageActivity.start(host, Uri.fromFile(file), 7);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        // The recorded intent carries the file's URI, so building the screen from it repeats the
        // real launch.
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, started.intent).setup().get();
        // no storage mounted: a toast, no result, the screen stays
        clip.findViewById(R.id.commom_head_right_button).performClick();
        assertEquals("未检测到sdcard，请先插入sdcard", ShadowToast.getTextOfLatestToast());
        // Without mounted storage the screen stays open with no result, so the same screen can be
        // pressed again.
        assertFalse(clip.isFinishing());

        // Only the storage state changes between the two presses.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clip.findViewById(R.id.commom_head_right_button).performClick();
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        // The result carries the saved file's path as a string extra, not the bitmap.
        String path = shadowOf(clip).getResultIntent().getStringExtra("RESULT_CLIPPED_BITMAP");
        Bitmap clipped = BitmapFactory.decodeFile(path);
        // the frame's square out of the image's middle (the image is sampled through JPEG): both
        // halves, at the image's height
        assertEquals(clipped.getWidth(), clipped.getHeight());
        // The image is 200 pixels high, so a centred square at full height spans x 100 to 299: 100
        // pixels of red and 100 of blue.
        assertEquals(200, clipped.getHeight());
        // Samples 2 pixels in from each side at mid height, away from the edges.
        int left = clipped.getPixel(2, clipped.getHeight() / 2), right = clipped.getPixel(clipped.getWidth() - 3, clipped.getHeight() / 2);
        // Thresholds instead of exact values, because the sampling through JPEG shifts the colours
        // slightly.
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 50);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 50);
    }
}
