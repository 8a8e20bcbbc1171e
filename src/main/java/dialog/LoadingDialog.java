/*
 * Builds the spinner layout in code and keeps the one open Dialog in a static field. show goes
 * through dismiss before building the new dialog, and dismiss clears the field, so a second
 * dismiss does nothing.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One progress dialog at a time: a spinner with a message. show replaces a dialog that is still
 * open.
 */
public class LoadingDialog {
    private static Dialog dialog;

    public static void show(Context context, String message, boolean cancelable) {
        // Without this, the earlier dialog would stay on screen with no reference left to close
        // it.
        dismiss();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // 24 dp in pixels, e.g. 72 px at density 3.0.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        content.addView(text);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog is not showing, so the static field stops referring to
            // the dialog and its context.
            dialog = null;
        }
    }
}
