/*
 * Sends tagged log messages to FileLogger while the static enabled flag is set, and to Logs
 * otherwise. setup stores that flag and hands FileLogger its context and handler before resetting
 * its instance, so it should run before any enabled call.
 */
package app.meeting;

import android.content.Context;
import android.os.Handler;

import soltevex.Logs;

public class LogHelper {
    public static boolean enabled;

    /**
     * The flag is stored first and resetInstance runs only after the new context and handler are
     * set, so the reset sees both.
     */
    public static void setup(boolean enabled, Context context, Handler handler) {
        LogHelper.enabled = enabled;
        FileLogger.setAppContext(context);
        FileLogger.setHandler(handler);
        FileLogger.resetInstance();
    }


    public static void i(String tag, String msg) {
        if (enabled) {
            FileLogger.d(tag, msg);
        } else {
            Logs.logDebug(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            FileLogger.d(tag, msg);
        } else {
            Logs.logDebug(tag, msg);
        }
    }

    /**
     * Levels do not map one to one: w goes to FileLogger.e or Logs.logInfo, and v goes to
     * FileLogger.d or Logs.logWarn.
     */
    public static void w(String tag, String msg) {
        if (enabled) {
            FileLogger.e(tag, msg);
        } else {
            Logs.logInfo(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (enabled) {
            FileLogger.d(tag, msg);
        } else {
            Logs.logWarn(tag, msg);
        }
    }
    /**
     * Writes to the file logger when enabled and it has a context, and to Logs otherwise. Any throw
     * falls back to Logs.
     */
    public static void e(String tag, String msg) {
        try {
            if (FileLogger.getAppContext() == null || !enabled) {
                Logs.logWarn(tag, msg);
            } else {
                FileLogger.e(tag, msg);
            }
        }catch (Throwable e){
            Logs.logWarn(tag, msg);
        }
    }

}
