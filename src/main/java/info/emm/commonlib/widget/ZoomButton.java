/*
 * Text-button twin of ZoomImageButton, sharing its zoom method, so both kinds of button scale by
 * the same factor.
 */
package info.emm.commonlib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that grows slightly while it is focused (remote-control navigation) or pressed.
 */
public class ZoomButton extends Button {

    public ZoomButton(Context context) {
        super(context);
    }

    public ZoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called on each state change; by then isFocused and isPressed already hold the new state that
     * zoom reads.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        ZoomImageButton.zoom(this);
    }
}
