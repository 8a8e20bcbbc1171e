package customdialog;

import android.util.SparseArray;
import android.view.View;

/**
 * The content view of a CustomDialog, with its child views looked up once by id.
 */
public class DialogHolder {
    private final View contentView;
    private final SparseArray<View> views = new SparseArray<>();

    DialogHolder(View contentView) {
        this.contentView = contentView;
    }

    View getContentView() {
        return contentView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        // An id not in the layout yields null and is looked up again on every call. A T that does
        // not match the view fails with a cast error at the caller.
        View view = views.get(viewId);
        if (view == null) {
            view = contentView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }
}
