package calendarutils;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

/**
 * Today's date, and the state the collapsing month calendar shares with the list below it: the
 * list's top offset (the calendar's visible height), the last scroll direction, and the moves of
 * the list, after each of which the coordinator's behaviours follow.
 */
public final class CurrentDate {
    /**
     * The offset is static, so every calendar in the process shares one list offset.
     */
    private static int offset;

    private CurrentDate() {
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getMonth() {
        // Calendar.MONTH is 0-based. The +1 gives 1–12, like the months MonthAdapter takes.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int loadOffset() {
        return offset;
    }

    public static void saveOffset(int value) {
        offset = value;
    }

    /** Whether the list was last moved up over the calendar (week row); nothing reads it here. */
    public static void setScrollFlag(boolean up) {
    }

    /** Moves the list's top by -dy, kept within [min, max]. */
    public static void scrollContentBy(View content, int dy, int min, int max) {
        int top = content.getTop();
        // With top 300, dy 50 and range [100, 600] the top becomes 250. With dy 250 it is clamped
        // to 100.
        int target = Math.max(min, Math.min(max, top - dy));
        // offsetTopAndBottom moves by a difference, not to a position.
        content.offsetTopAndBottom(target - top);
        // Views whose behaviours depend on the list get to follow each move.
        if (content.getParent() instanceof CoordinatorLayout) {
            ((CoordinatorLayout) content.getParent()).dispatchDependentViewsChanged(content);
        }
    }

    /** Slides the list's top to y within ms milliseconds; the offset is saved as y. */
    public static void scrollTo(final CoordinatorLayout parent, final RecyclerView content, int y, int ms) {
        // The offset already holds the target while the animation is still running.
        saveOffset(y);
        ValueAnimator animator = ValueAnimator.ofInt(content.getTop(), y);
        animator.setDuration(ms);
        animator.addUpdateListener(animation -> {
            content.offsetTopAndBottom((Integer) animation.getAnimatedValue() - content.getTop());
            parent.dispatchDependentViewsChanged(content);
        });
        animator.start();
    }
}
