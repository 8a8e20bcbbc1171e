package app;

import android.content.Context;

/**
 * Holds the application context for helpers that are called without one.
 */
public class AppContextHolder {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
