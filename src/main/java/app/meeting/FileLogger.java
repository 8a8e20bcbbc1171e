package app.meeting;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a file under the app's files folder (logs/log_&lt;start time&gt;.txt). Lines are
 * written on the handler's thread when one is set, else on the caller's.
 */
class FileLogger {
    private static Context appContext;
    private static Handler handler;
    private static FileLogger instance;
    private final File file;

    private FileLogger(File file) {
        this.file = file;
    }

    static void setAppContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }

    static void setHandler(Handler h) {
        handler = h;
    }

    /**
     * Drops the current file; the next line starts a new one.
     */
    static synchronized void resetInstance() {
        instance = null;
    }

    private static synchronized FileLogger getInstance() {
        if (instance == null && appContext != null) {
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            instance = new FileLogger(new File(new File(appContext.getFilesDir(), "logs"), "log_" + name + ".txt"));
        }
        return instance;
    }

    static void d(String tag, String msg) {
        write("D", tag, msg);
    }

    static void e(String tag, String msg) {
        write("E", tag, msg);
    }

    private static void write(String level, String tag, String msg) {
        final FileLogger logger = getInstance();
        if (logger == null) {
            return;
        }
        final String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + "/" + tag + ": " + msg + "\n";
        Runnable append = () -> logger.append(line);
        if (handler != null) {
            handler.post(append);
        } else {
            append.run();
        }
    }

    private synchronized void append(String line) {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException ignored) {
        }
    }
}
