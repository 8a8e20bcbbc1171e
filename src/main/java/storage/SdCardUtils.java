package storage;

import android.os.Environment;

import app.AppContextHolder;

import java.io.File;
import java.io.IOException;

/**
 * Paths for files the app writes on external storage, under the app's own external files folder.
 */
public class SdCardUtils {

    public enum FileType {
        FILE_TYPE_IMAGE(Environment.DIRECTORY_PICTURES, "IMG_", ".png");

        final String dir;
        final String prefix;
        final String suffix;

        FileType(String dir, String prefix, String suffix) {
            this.dir = dir;
            this.prefix = prefix;
            this.suffix = suffix;
        }
    }

    public static boolean isAvailable() {
        // Only the read-write mounted state counts; MEDIA_MOUNTED_READ_ONLY gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A new file path for the given type, named by the current time; the file is not created.
     */
    public static String getFilePath(FileType type) {
        File dir = AppContextHolder.getContext().getExternalFilesDir(type.dir);
        // Names are in milliseconds, as IMG_<millis>.png, so two calls within the same millisecond
        // give the same path.
        return new File(dir, type.prefix + System.currentTimeMillis() + type.suffix).getAbsolutePath();
    }

    /**
     * Creates the file and its folders; returns null when it cannot be created.
     */
    public static File createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // A missing folder that cannot be made gives null before any file is tried.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }
        try {
            // An existing file is returned as it is, not truncated; createNewFile returning false
            // gives null.
            return file.exists() || file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }
}
