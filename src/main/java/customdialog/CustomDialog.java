package customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

/**
 * A Dialog showing one layout. The constructor builds the Dialog (field {@code dialog}) with the
 * inflated layout; {@link #convert(DialogHolder)} binds the views once, on the first of build(),
 * create(), show(), setSize() or getHolder(), so that a subclass's own fields are set by then.
 */
public abstract class CustomDialog {
    public Dialog dialog;
    protected Context context;
    private final DialogHolder holder;
    private boolean bound;

    public CustomDialog(Context context, int layoutRes) {
        this.context = context;
        // Inflated without a parent, so the root's XML layout_width and layout_height are dropped;
        // size the window with setScale or setSize.
        holder = new DialogHolder(LayoutInflater.from(context).inflate(layoutRes, null));
        dialog = new Dialog(context);
        // Must come before setContentView, which the platform enforces by throwing.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(holder.getContentView());
    }

    public abstract void convert(DialogHolder holder);

    /**
     * Binds only on the first call; later calls return the same holder without calling convert
     * again.
     */
    public DialogHolder getHolder() {
        if (!bound) {
            bound = true;
            convert(holder);
        }
        return holder;
    }

    public CustomDialog build() {
        getHolder();
        return this;
    }

    public CustomDialog create() {
        return build();
    }

    public void show() {
        getHolder();
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public CustomDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public CustomDialog setCancelableOutside(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public CustomDialog setDimAmount(float amount) {
        dialog.getWindow().setDimAmount(amount);
        return this;
    }

    public CustomDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    /**
     * Width as a share of the screen width.
     */
    public CustomDialog setScale(double scale) {
        // Example: 1080 px wide and scale 0.8 give 864 px; the height wraps the content. Unlike
        // setSize, this does not bind the views.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * scale);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public CustomDialog setSize(int width, int height) {
        getHolder();
        dialog.getWindow().setLayout(width, height);
        return this;
    }

    public CustomDialog setOffsetY(int offsetY) {
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Pixels from where the window's gravity places it.
        lp.y = offsetY;
        dialog.getWindow().setAttributes(lp);
        return this;
    }
}
