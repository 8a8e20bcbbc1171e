package info.emm.commonlib.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Vertical grid whose scrolling can be switched off, for lists nested in another list's rows:
 * with scrolling off the nested list shows all its rows and leaves scrolling to the outer list.
 */
public class ScrollGridLayoutManager extends GridLayoutManager {
    private final boolean scrollEnabled;

    public ScrollGridLayoutManager(Context context, int spanCount, boolean scrollEnabled) {
        super(context, spanCount);
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        // With scrolling off this is always false; with it on the grid decides, which is vertical
        // by default.
        return scrollEnabled && super.canScrollVertically();
    }
}
