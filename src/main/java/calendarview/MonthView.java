package calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import calendaradapter.MonthAdapter;
import calendarutils.CurrentDate;
import info.emm.commonlib.calendar.behavior.MonthPagerBehavior;
import info.emm.weiyicloud.meeting.R;

/**
 * A pager of month pages (six rows of days) that collapses to one week row in a
 * CoordinatorLayout: MonthPagerBehavior moves it up as the list below it is dragged over it.
 */
public class MonthView extends ViewPager implements CoordinatorLayout.AttachedBehavior {
    private final int cellHeight;
    private boolean scrollable = true;

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellHeight = getResources().getDimensionPixelSize(R.dimen.calendar_cell_height);
    }

    @NonNull
    @Override
    public CoordinatorLayout.Behavior getBehavior() {
        return new MonthPagerBehavior();
    }

    /** The adapter opens on its middle page, so months before and after can be paged to. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // The middle page is the adapter's anchor page, which holds the focused month. It is shown
        // without animation.
        if (adapter != null) setCurrentItem(adapter.getCount() / 2, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always six cell rows, whatever the parent offers. Collapsing moves the
        // pager rather than shrinking it.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getViewHeight(), MeasureSpec.EXACTLY));
    }

    /** A calendar laid out anew shows its full month, with the list below it. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any new size resets the shared list offset to the full month's height.
        CurrentDate.saveOffset(getViewHeight());
    }

    public int getViewHeight() {
        return cellHeight * MonthAdapter.ROWS;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /** The row of the focused week in the current page. */
    public int getRowIndex() {
        PagerAdapter adapter = getAdapter();
        // Without a MonthAdapter the row is 0, so nothing moves.
        return adapter instanceof MonthAdapter ? ((MonthAdapter) adapter).getRowIndex() : 0;
    }

    /** How far the pager moves up to leave only the focused week row in view. */
    public int getTopMovableDistance() {
        // For row 3 with 120 px cells that is 360 px.
        return getRowIndex() * cellHeight;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When not scrollable, both touch paths return false, so swipes never change the page.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
