/*
 * Singleton logger that writes error messages to Logcat under the tag "IMLogger". error builds the
 * text with String.format, then adds a timestamp, the caller's file and line, and the thread id.
 * It does this while holding a lock, so concurrent messages are built one at a time.
 */
package soltevex;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImLogger
{
    private static ImLogger instance;
    private String tag = "IMLogger";
    /**
     * Compared against Log.ERROR in error; with this value, error calls are logged.
     */
    private static int level = 3;
    private Lock lock;

    private ImLogger()
    {
        lock = new ReentrantLock();
    }

    /**
     * Every caller gets the same instance, whatever class it passes.
     */
    public static synchronized ImLogger getInstance(Class<?> c)
    {
        if (instance == null)
        {
            instance = new ImLogger();
        }

        return instance;
    }

    /**
     * Walks the current stack and returns "[File.java:line]" for the first non-native frame
     * outside Thread and this class, or null if there is none.
     */
    private String findCallerLocation()
    {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace == null)
            return null;

        for (StackTraceElement element : trace)
        {
            if (!element.isNativeMethod()
                    && !element.getClassName().equals(Thread.class.getName())
                    && !element.getClassName().equals(this.getClass().getName()))
            {
                return "[" + element.getFileName() + ":"
                        + element.getLineNumber() + "]";
            }
        }

        return null;
    }

    private String formatMessage(String format)
    {
        String msg = null;
        String location = findCallerLocation();
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss:SSS");
        String dateStr = mSimpleDateFormat.format(new Date());
        // Result shape: "timestamp - [File.java:42] - 17 - text", or "timestamp - text" when no
        // caller frame is found.
        msg = dateStr + " - ";
        if (location != null)
        {
            msg += location + " - ";
            msg += Thread.currentThread().getId() + " - ";
            msg += format;
        } else
        {
            msg += format;
        }
        return msg;
    }

    private String safeFormat(String format, Object... args)
    {
        if (format == null)
            return "null log format";
        // If the format and args do not match, String.format throws; the finally block in error
        // still releases the lock.
        return String.format(format, args);
    }

    public void error(String format, Object... args)
    {
        if (ImLogger.level <= Log.ERROR)
        {
            lock.lock();
            try
            {
                format = safeFormat(format, args);
                format = formatMessage(format);
                Log.e(tag, format);
            } finally
            {
                lock.unlock();
            }
        }
    }
}
