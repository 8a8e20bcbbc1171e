/*
 * Converts dp to whole pixels using the display metrics of the application context.
 */
package app.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.AppContextHolder;

public class DensityUtils {
  	public static int dpToPx(float dpValue) {

    	DisplayMetrics metrics = AppContextHolder.getContext().getResources().getDisplayMetrics();
        float pxValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics); 
        // The cast truncates: 1.5dp at density 3 is 4.5 px, returned as 4.
        return (int)pxValue; 
    } 
}
