/*
 * CoordinatorLayout behavior that lets a vertical drag collapse a MonthView calendar to one week
 * row or expand it back to the full month, keeping the RecyclerView at parent child index 1 under
 * it. onInterceptTouchEvent claims vertical drags that start above the offset saved in
 * CurrentDate. onTouchEvent then moves the list through CurrentDate helpers, stores the new offset
 * and, on release, snaps to week or month. onDependentViewChanged follows the list's top, shifting
 * the calendar by the same amount within its movable range and switching the adapter mode near
 * either end. topOffset carries the calendar's position across layout passes.
 */
package info.emm.commonlib.calendar.behavior;

import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import calendarutils.CurrentDate;

import calendaradapter.MonthAdapter;

import calendarview.MonthView;

/**
 * <p>Contains all the logics that how the calendar is to be scrolled up and down</p>
 */
public class MonthPagerBehavior extends CoordinatorLayout.Behavior<MonthView> {
    private float lastTouchY;
    /**
     * Pixels of list movement below which no mode switch happens; also the tolerance for the
     * end-position checks.
     */
    private int slopThreshold = 1;
    /**
     * Calendar top saved after each dependency change and re-applied in onLayoutChild, so a layout
     * pass does not undo the scroll.
     */
    private int topOffset = 0;
    private int pendingDelta = 0;
    private boolean dragging;
    private float downX, downY;
    /**
     * -1 until the first dependency change, so the first call only records a baseline.
     */
    private int lastChildTop = -1;
    /**
     * Direction of the latest move, which decides the snap on release.
     */
    private boolean draggingUp;
    /**
     * Offset loaded at touch down; touches that start below it (downY > startOffset) are left to
     * other views.
     */
    private float startOffset;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, MonthView child, int layoutDirection) {
        // Lays the calendar out normally, then shifts it by the saved topOffset.
        parent.onLayoutChild(child, layoutDirection);
        child.offsetTopAndBottom(this.topOffset);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, MonthView child, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = CurrentDate.loadOffset();
                lastTouchY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                // The touch began below the calendar's current bottom, so it is not intercepted.
                if (downY > startOffset) {
                    return false;
                }
                // Claims the gesture only after more than 25 px of vertical movement with at most
                // 25 px horizontal.
                if (Math.abs(ev.getY() - downY) > 25.0F && Math.abs(ev.getX() - downX) <= 25.0F) {
                    if (!dragging) {
                        dragging = true;
                    }
                    return dragging;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    return true;
                }
        }
        // Once dragging is set, later events are intercepted and go to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, MonthView child, View dependency) {
        // Depending on the RecyclerView makes onDependentViewChanged run whenever the list moves.
        if (dependency instanceof RecyclerView) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, MonthView child, MotionEvent ev) {
        if (downY > startOffset) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Finger moving down sets the scroll flag to true and marks the drag as
                    // expanding.
                    if (ev.getY() > lastTouchY) {
                        CurrentDate.setScrollFlag(true);
                        draggingUp = false;
                    } else {
                        CurrentDate.setScrollFlag(false);
                        draggingUp = true;
                    }
                    // The start offset picks the branch. Below half the view plus half a cell,
                    // only expansion is handled; otherwise only collapse is handled.
                    if (startOffset < child.getViewHeight() / 2 + child.getCellHeight() / 2) {
                        if (ev.getY() - downY > 0 && CurrentDate.loadOffset() < child.getViewHeight()) {
                            // Example with cell 100 and view 600: a 500 px pull gives 500+100 >=
                            // 600, so it snaps to full height and ends the drag. A 200 px pull
                            // instead stores 200+100 = 300.
                            if (ev.getY() - downY + child.getCellHeight() >= child.getViewHeight()) {
                                applyOffset(child.getViewHeight());

                                CurrentDate.scrollTo(parent, (RecyclerView) parent.getChildAt(1), child.getViewHeight(), 10);
                                dragging = false;
                            } else {
                                applyOffset((int) ((ev.getY() - downY) + child.getCellHeight()));

                                // Passes the movement since the last event, positive when the
                                // finger moves up.
                                CurrentDate.scrollContentBy(parent.getChildAt(1), (int) (lastTouchY - ev.getY()), child.getCellHeight(), child.getViewHeight());
                            }
                        }
                    } else {
                        if (ev.getY() - downY < 0 && CurrentDate.loadOffset() > child.getCellHeight()) {
                            // Example with view 600 and cell 100: a 500 px push up gives -500+600
                            // = 100 <= 100, so it snaps to one row and ends the drag.
                            if (ev.getY() - downY + child.getViewHeight() <= child.getCellHeight()) {
                                applyOffset(child.getCellHeight());

                                CurrentDate.scrollTo(parent, (RecyclerView) parent.getChildAt(1), child.getCellHeight(), 10);
                                dragging = false;
                            } else {
                                applyOffset((int) ((ev.getY() - downY) + child.getViewHeight()));

                                CurrentDate.scrollContentBy(parent.getChildAt(1), (int) (lastTouchY - ev.getY()), child.getCellHeight(), child.getViewHeight());
                            }
                        }
                    }
                    // Updated so the next delta is incremental.
                    lastTouchY = ev.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // On release it snaps by the last direction. Moving up switches to the current
                    // row's week and moves the list to cell height; moving down switches to month
                    // and moves it to view height. The last argument is 300 here, against 10 for
                    // in-drag snaps.
                    child.setScrollable(true);
                    MonthAdapter adapter = (MonthAdapter) child.getAdapter();
                    if (adapter != null) {
                        if (draggingUp) {
                            CurrentDate.setScrollFlag(true);
                            adapter.switchToWeek(child.getRowIndex());
                            CurrentDate.scrollTo(parent, (RecyclerView) parent.getChildAt(1), child.getCellHeight(), 300);
                        } else {
                            CurrentDate.setScrollFlag(false);
                            adapter.switchToMonth();
                            CurrentDate.scrollTo(parent, (RecyclerView) parent.getChildAt(1), child.getViewHeight(), 300);
                        }
                    }
                    dragging = false;
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, MonthView child, View dependency) {

        MonthAdapter adapter = (MonthAdapter) child.getAdapter();
        if (this.lastChildTop != -1) {
            // List movement since the previous callback.
            int offset = dependency.getTop() - this.lastChildTop;

            // A move of more than slopThreshold down selects month mode; a move that far up
            // selects the week of the current row.
            if (offset > slopThreshold) {
                adapter.switchToMonth();
            } else if (offset < -slopThreshold) {
                adapter.switchToWeek(child.getRowIndex());
            }
            // Limits the shift so the calendar top stays between 0 and -topMovableDistance.
            // Example: top -50 with offset 80 is cut to 50, leaving the top at 0.
            if (offset > -child.getTop()) {
                offset = -child.getTop();
            }
            if (offset < -child.getTop() - child.getTopMovableDistance()) {
                offset = -child.getTop() - child.getTopMovableDistance();
            }
            child.offsetTopAndBottom(offset);
        }

        this.lastChildTop = dependency.getTop();
        this.topOffset = child.getTop();


        if (pendingDelta > child.getCellHeight()) {
            adapter.switchToMonth();
        }
        if (pendingDelta < -child.getCellHeight()) {
            adapter.switchToWeek(child.getRowIndex());
        }
        // List top within 24 px of one cell height, with the calendar fully raised to within slop,
        // selects week mode.
        if (this.lastChildTop > child.getCellHeight() - 24 && this.lastChildTop < child.getCellHeight() + 24) {
            if (this.topOffset > -slopThreshold - child.getTopMovableDistance() && this.topOffset < slopThreshold - child.getTopMovableDistance()) {
                CurrentDate.setScrollFlag(true);
                adapter.switchToWeek(child.getRowIndex());
                pendingDelta = 0;
            }
        }
        // List top within 24 px of the full view height, with the calendar top near 0, selects
        // month mode.
        if (this.lastChildTop > child.getViewHeight() - 24 && this.lastChildTop < child.getViewHeight() + 24) {
            if (this.topOffset < slopThreshold && this.topOffset > -slopThreshold) {
                CurrentDate.setScrollFlag(false);
                adapter.switchToMonth();
                pendingDelta = 0;
            }
        }


        return true;
    }

    private void applyOffset(int offset) {
        // Stored in CurrentDate, where ACTION_DOWN and the move checks read it back via
        // loadOffset.
        CurrentDate.saveOffset(offset);
    }

}
