package app.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades a row in from transparent to opaque.
 */
public class DefaultAnimator implements ItemAnimator {
    @Override
    public Animator[] animate(View view) {
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)};
    }
}
