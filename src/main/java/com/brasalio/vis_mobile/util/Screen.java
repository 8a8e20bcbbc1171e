/*
 * Converts dp to pixels with the context's display metrics: 10 dp at density 2.0 gives 20 px.
 */
package com.brasalio.vis_mobile.util;

import android.content.Context;
import android.util.TypedValue;

public class Screen {
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
