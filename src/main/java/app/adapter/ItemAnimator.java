package app.adapter;

import android.animation.Animator;
import android.view.View;

/**
 * Supplies the animators that play when a row first appears in a BaseListAdapter.
 */
public interface ItemAnimator {
    Animator[] animate(View view);
}
