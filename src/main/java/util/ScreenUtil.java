package util;

import android.content.Context;

public class ScreenUtil {

    /**
     * Height of the system status bar in pixels, or 0 where the system defines none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when there is no such system dimen, so this returns 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
