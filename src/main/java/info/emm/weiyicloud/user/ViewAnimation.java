package info.emm.weiyicloud.user;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates the height of one view, e.g. to fold a toolbar in and out.
 */
public class ViewAnimation {
    private View view;
    private ValueAnimator animator;

    public ViewAnimation(Context context) {
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Changes the view's height from fromPx to toPx over duration ms; a running change is
     * cancelled first.
     */
    public void setChangeHeightAnim(int fromPx, int toPx, int duration) {
        // Without setView, this does nothing.
        if (view == null) {
            return;
        }
        // Cancelling first keeps two animators from writing the height at once.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(fromPx, toPx);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Frames are skipped while the view has no layout params.
            if (params != null) {
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
