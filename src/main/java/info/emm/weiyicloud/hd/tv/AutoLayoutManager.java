/*
 * A GridLayoutManager that, when RecyclerView's focus search finds no view, picks the next focus
 * target by arithmetic on adapter positions. onFocusSearchFailed first asks the superclass and
 * returns null if that finds nothing. Otherwise it takes the focused view's position, adds the
 * offset that getDirectionOffset derives from the key direction, span count and orientation, and
 * returns the attached view at that position.
 */
package info.emm.weiyicloud.hd.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoLayoutManager extends GridLayoutManager {

    public AutoLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //判断当前的方向是否超出了
    private boolean isOutOfSpan(int position,int direction){
        int span = getSpanCount();
        int absValue = Math.abs(direction);
        // An offset of magnitude 1 steps along the span, so the index within the span (position %
        // span) plus the offset must stay in [0, span); e.g. span 4, position 7, offset +1 gives 3
        // + 1 = 4, which is out.
        if(absValue == 1){
            return position % span + direction < 0 || position % span + direction >= span;
        }else{
            return position + direction < 0 || position + direction >= span;
        }
    }

    /**
     * 获取当前方向的偏移量。
     * direction的值有:{@link View#FOCUS_UP}
     * {@link View#FOCUS_DOWN}, {@link View#FOCUS_LEFT}, and
     * {@link View#FOCUS_RIGHT}.
     * @param direction
     * @return 应该跳转位置的偏移量.
     */
    protected int getDirectionOffset(int direction) {
        int spanCount = getSpanCount();
        int orientation = getOrientation();
        // In a vertical grid, items fill rows of spanCount, so left and right step one position
        // and up and down step a whole row; e.g. with 3 spans, FOCUS_DOWN from position 4 targets
        // 7.
        if (orientation == VERTICAL) {
            if (direction == View.FOCUS_LEFT) {
                return -1;
            } else if (direction == View.FOCUS_UP) {
                return -spanCount;
            } else if (direction == View.FOCUS_RIGHT) {
                return 1;
            } else if (direction == View.FOCUS_DOWN) {
                return spanCount;
            }
        } else if (orientation == HORIZONTAL) {
            if (direction == View.FOCUS_LEFT) {
                return -spanCount;
            } else if (direction == View.FOCUS_UP) {
                return -1;
            } else if (direction == View.FOCUS_RIGHT) {
                return spanCount;
            } else if (direction == View.FOCUS_DOWN) {
                return 1;
            }
        }
        // Other directions, such as FOCUS_FORWARD, give 0, so the target is the focused position
        // itself.
        return 0;
    }

    /**
     * 根据方向 计算获取下一个将要获取焦点的位置。
     *
     * @param focused   当前获取焦点position
     * @param direction 方向
     * @return 返回下一个将要获取焦点的position.
     */
    protected int computeNextPosition(int focused, int direction){
        int offset = getDirectionOffset(direction);
        if(isOutOfSpan(focused,offset)){

        }
        // The sum is not clamped, so it can be negative or beyond the last item.
        return focused + offset;
    }


    /**
     * Called when the default search in the given direction found no view.
     */
    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler,
            RecyclerView.State state) {
        // The superclass result serves only as a gate: a null result ends the search, and a
        // non-null one is replaced by the position-based target.
        View view = super.onFocusSearchFailed(focused, direction, recycler, state);
        if(view == null){
            return null;
        }
        int position = getPosition(focused);//当前获取焦点的位置
        int focusPosition = computeNextPosition(position,direction);//获取将要移动焦点的位置
        // findViewByPosition only looks at attached children, so a target that is off screen or
        // out of range gives null.
        return findViewByPosition(focusPosition);
    }
}
