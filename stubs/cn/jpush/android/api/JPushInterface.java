// Stand-in for the JPush Android client's JPushInterface (cn.jpush.android, not served: the served
// io.github.jpush:jiguang-sdk is JPush's server-side REST client). There is no push server: the
// client keeps its state here and answers alias operations as the real client does after its round
// trip, by a broadcast to the app's receiver for cn.jpush.android.intent.RECEIVE_MESSAGE (its
// JPushMessageReceiver).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final String TAG = "JPush";
    private static boolean debugMode;
    private static boolean stopped;
    private static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Registers this install: it gets a registration id, kept across runs. */
    public static synchronized void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("registration_id")) {
            // Made locally at once; the real client gets it from the push server later.
            prefs.edit().putString("registration_id", Long.toHexString(new SecureRandom().nextLong())).apply();
        }
        stopped = false;
        log("init " + getRegistrationID(context));
    }

    /**
     * Always false in this stub, which never sets stopped; the real client answers true after
     * stopPush.
     */
    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
        log("resumePush");
    }

    /** Empty until init has registered the install. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void setAlias(Context context, int sequence, String newAlias) {
        synchronized (JPushInterface.class) {
            alias = newAlias;
        }
        answerAlias(context, sequence, newAlias);
    }

    public static void deleteAlias(Context context, int sequence) {
        String old;
        synchronized (JPushInterface.class) {
            old = alias;
            alias = null;
        }
        answerAlias(context, sequence, old);
    }

    private static void answerAlias(Context context, int sequence, String value) {
        log("alias seq=" + sequence + " alias=" + value);
        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(pkg).addCategory(pkg)
                .putExtra(JPushMessageReceiver.EXTRA_OP, JPushMessageReceiver.OP_ALIAS)
                .putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, sequence)
                .putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 0)
                .putExtra(JPushMessageReceiver.EXTRA_ALIAS, value));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_client", Context.MODE_PRIVATE);
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }
}
