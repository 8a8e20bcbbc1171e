/*
 * Provides a ViewPager whose touch paging can be switched off: while enableScroll is false, both
 * touch hooks return false, so the pager neither intercepts gestures from its pages nor scrolls.
 */
package info.emm.weiyicloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The room's pager; swiping between pages can be switched off, e.g. while drawing on the
 * whiteboard.
 */
public class RoomViewPager extends ViewPager {
    private boolean enableScroll = true;

    public RoomViewPager(Context context) {
        super(context);
    }

    public RoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScroll(boolean enableScroll) {
        this.enableScroll = enableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while paging is disabled the superclass never sees the event.
        return enableScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enableScroll && super.onTouchEvent(ev);
    }
}
