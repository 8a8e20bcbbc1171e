/*
 * Checks that vertical drags on a coordinator layout holding a month calendar above a list fold
 * the calendar to its focused week row and open it again. The test builds the layout by hand and
 * lets the main looper lay it out. It then sends touch sequences through drag and compares three
 * values against multiples of the cell height: the list's top, the calendar's top and the offset
 * stored by CurrentDate. Each drag starts from the state the previous one left, so the three drags
 * must run in this order.
 */
package info.emm.commonlib.calendar.behavior;

import static android.os.Looper.getMainLooper;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import calendaradapter.MonthAdapter;
import calendarutils.CurrentDate;
import calendarview.MonthView;
import date.CalendarDate;

/** Dragging the month calendar up folds it to the focused week row; dragging down opens it. */
@RunWith(RobolectricTestRunner.class)
public class MonthPagerBehaviorTest {

    @Test
    public void dragUpCollapsesToTheWeekRowAndDragDownExpands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        MonthView calendar = new MonthView(activity);
        // 20 May 2024 is in the fourth row (index 3) of May 2024, which starts on a Wednesday.
        calendar.setAdapter(new MonthAdapter(activity, new CalendarDate(2024, 5, 20)));
        parent.addView(calendar, new CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        RecyclerView list = new RecyclerView(activity);
        CoordinatorLayout.LayoutParams below = new CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The list's top margin starts at the calendar's full height, so the list begins directly
        // below the open month.
        below.topMargin = calendar.getViewHeight();
        parent.addView(list, below);
        activity.setContentView(parent);
        // Idling the main looper runs the pending layout pass; without it getTop and the
        // calendar's measured heights would not yet reflect the added views.
        shadowOf(getMainLooper()).idle();
        int cell = calendar.getCellHeight();
        int full = calendar.getViewHeight();
        assertEquals(full, list.getTop());
        assertEquals(3, calendar.getRowIndex());

        // An upward drag from y=200 to y=60 that starts on the calendar; afterwards the list sits
        // one cell down, at the height of the week row.
        drag(parent, 200, 150, 100, 60);
        assertEquals(cell, list.getTop());
        // The calendar moves up by rowIndex times cell, so row 3 stays at the top: with a
        // 100-pixel cell its top is -300.
        assertEquals(-3 * cell, calendar.getTop());
        // CurrentDate keeps the offset; while collapsed it equals one cell height.
        assertEquals(cell, CurrentDate.loadOffset());
        assertEquals(3, calendar.getRowIndex());

        // A touch on the list below the week row is not the calendar's.
        drag(parent, cell + 20, cell + 70, cell + 120);
        assertEquals(cell, list.getTop());

        // A downward drag starting at y=30, inside the visible week row, reopens the month.
        drag(parent, 30, 80, 130);
        assertEquals(full, list.getTop());
        assertEquals(0, calendar.getTop());
        assertEquals(full, CurrentDate.loadOffset());
    }

    /**
     * Sends one gesture at x=100: a DOWN at the first y, one MOVE per further y spaced 10 ms
     * apart, and an UP at the last y at 100 ms, so the UP adds no movement. It needs at least one
     * y. It then idles the looper for 500 ms so any settling finishes before positions are read.
     */
    private static void drag(CoordinatorLayout parent, int... ys) {
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
