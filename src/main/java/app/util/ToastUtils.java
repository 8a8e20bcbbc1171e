/*
 * Shows toasts through one cached Toast built on the application context from AppContextHolder,
 * updating its text and duration on each call. One variant first hides the soft keyboard for a
 * password field on devices matched by isHuaweiDevice.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.AppContextHolder;

public class ToastUtils {
    /**
     * Created on the first call and only updated afterwards, so every method shows the same Toast
     * instance.
     */
    private static Toast cachedToast;

    private static Toast obtainToast(CharSequence text, int duration) {
        if (cachedToast == null) {
            cachedToast = Toast.makeText(AppContextHolder.getContext(), text, duration);
        } else {
            cachedToast.setText(text);
            cachedToast.setDuration(duration);
        }
        return cachedToast;
    }

    public static void showResourceToast(int resId) {
        obtainToast(AppContextHolder.getContext().getResources().getText(resId), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(CharSequence text) {
        obtainToast(text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastHidingKeyboard(String msg, EditText editText) {
        // The input type must equal text|password exactly; any extra flag on the field skips
        // hiding the keyboard.
        if (isHuaweiDevice() && editText.getInputType()
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            InputMethodManager imm = (InputMethodManager) editText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        obtainToast(msg, Toast.LENGTH_SHORT).show();
    }

    private static boolean isHuaweiDevice() {
        // Calling equalsIgnoreCase on the literal ignores case and avoids a null check on
        // MANUFACTURER.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }


    public static void showToastWithDuration(CharSequence text, int duration) {
        obtainToast(text, duration).show();
    }
}
