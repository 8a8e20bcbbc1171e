package com.brasalio.vis_mobile.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public class Notch {
    /**
     * True when the window's insets report a display cutout (API 28+); older systems report none.
     */
    public static boolean hasNotchInScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // Null until the decor view is attached, so an earlier call reports no notch.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
