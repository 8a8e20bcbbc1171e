/*
 * Writes bitmaps to files as PNG and produces downsampled copies of them. sampleBitmap encodes the
 * source to JPEG bytes in memory, reads only the image size from those bytes, picks a sample size,
 * then decodes the same bytes again at that size; saveScaledBitmap passes that result to
 * saveBitmap. Once saveBitmap gets past its storage check, it recycles the bitmap it is given.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import storage.SdCardUtils;

public class BitmapUtils {
    public static void saveBitmap(Bitmap bmp, File file) {
        // Throws before the file is opened, so an unavailable card leaves both the file and the
        // bitmap untouched.
        if (!SdCardUtils.isAvailable()) {
            throw new RuntimeException("sdcard is not available.");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            if (bmp != null && bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                fos.flush();
            }
        } catch (IOException e) {
            // Only an IOException removes the file; it is logged and not rethrown, so callers get
            // no failure signal.
            file.delete();
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Recycled on every path past the storage check, so callers must not draw or reuse the
            // bitmap afterwards.
            if (bmp != null) {
                bmp.recycle();
            }
            closeQuietly(fos);
        }
    }



    private static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void closeQuietly(OutputStream fos) {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveScaledBitmap(Bitmap bmp, String pathName, float widthScale, float heightScale) {
        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bmp, widthScale, heightScale);
        BitmapUtils.saveBitmap(scaledBitmap, new File(pathName));
    }

    public static Bitmap scaleBitmap(Bitmap original, float widthScale, float heightScale) {
        return BitmapUtils.sampleBitmap(original, widthScale, heightScale);
    }

    public static Bitmap sampleBitmap(Bitmap source, float maxWidth, float maxHeight) {
        if (source == null) {
            throw new IllegalArgumentException("source can not be empty.");
        }
        // If either limit is zero or negative, both limits become 480 by 800.
        if (maxWidth <= 0 || maxHeight <= 0) {
            maxWidth = 480f;
            maxHeight = 800f;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        InputStream is = new ByteArrayInputStream(baos.toByteArray());

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled in.
        BitmapFactory.decodeStream(is, null, options);
        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        // Landscape or square images are limited by width, portrait ones by height; e.g. 1920x1080
        // with limits 480x800 gives round(1920/480) = 4.
        if (width >= height && width > maxWidth) {
            inSampleSize = Math.round(width / (float) maxWidth);
        } else if (width <= height && height > maxHeight) {
            inSampleSize = Math.round(height / (float) maxHeight);
        }
        inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = inSampleSize;

        is = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        closeQuietly(is);
        closeQuietly(baos);

        return bitmap;
    }

    private static final String TAG = "a";
}
