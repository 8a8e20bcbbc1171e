/*
 * Rescales the button every time its drawable state changes. The static zoom is package-visible so
 * that ZoomButton reuses it.
 */
package info.emm.commonlib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Image button that grows slightly while it is focused (remote-control navigation) or pressed.
 */
public class ZoomImageButton extends ImageButton {
    /**
     * Scale applied while focused or pressed.
     */
    static final float ZOOM_SCALE = 1.1f;

    public ZoomImageButton(Context context) {
        super(context);
    }

    public ZoomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        zoom(this);
    }

    static void zoom(View view) {
        // Focused or pressed gives 1.1, anything else gives 1, so losing focus and releasing both
        // restore the normal size. Scale changes only drawing, not layout, so neighbouring views
        // do not move.
        float scale = view.isFocused() || view.isPressed() ? ZOOM_SCALE : 1f;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
