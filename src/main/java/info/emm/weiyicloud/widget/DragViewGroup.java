/*
 * A LinearLayout that follows the finger by repositioning itself from its own touch interception.
 * ACTION_DOWN records the raw screen point, and each ACTION_MOVE shifts all four edges by the raw
 * delta and calls layout(). The new position is clamped to the bounds in screenWidth and
 * screenHeight. Those bounds start as the display size and are replaced by the parent's size
 * whenever onLayout runs with a parent present. The superclass result is always returned, so
 * dragging never by itself claims the gesture from children.
 */
package info.emm.weiyicloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DragViewGroup extends LinearLayout {

    private int screenWidth;
    private int screenHeight;
    private int lastRawX;
    private int lastRawY;

    public DragViewGroup(Context context) {
        this(context, null);
    }

    public DragViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DragViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                int currentRawX = (int) event.getRawX();
                int currentRawY = (int) event.getRawY();
                // Raw screen coordinates are used so the view's own movement does not feed back
                // into the delta, as view-local coordinates would.
                int deltaX = currentRawX - lastRawX;
                int deltaY = currentRawY - lastRawY;

                int newLeft = getLeft() + deltaX;
                int newTop = getTop() + deltaY;
                int newRight = getRight() + deltaX;
                int newBottom = getBottom() + deltaY;

                // Each clamp keeps the width unchanged. Example: width 100 and bound 500, with
                // newLeft 450, give newRight 550, which clamps to 500 and pulls newLeft back to
                // 400.
                if (newLeft < 0) {
                    newLeft = 0;
                    newRight = newLeft + getWidth();
                }
                if (newRight > screenWidth) {
                    newRight = screenWidth;
                    newLeft = newRight - getWidth();
                }

                if (newTop < 0) {
                    newTop = 0;
                    newBottom = newTop + getHeight();
                }
                if (newBottom > screenHeight) {
                    newBottom = screenHeight;
                    newTop = newBottom - getHeight();
                }

                layout(newLeft, newTop, newRight, newBottom);
                // The reference point is refreshed after every move, so the next delta is measured
                // from this event and not from the down point.
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 更新父容器边界
        ViewGroup parent = (ViewGroup) getParent();
        // Before attachment there is no parent, and the display-size bounds from the constructor
        // stay in force.
        if (parent != null) {
            screenWidth = parent.getWidth();
            screenHeight = parent.getHeight();
        }
    }

}
