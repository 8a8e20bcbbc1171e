/*
 * A LinearLayout that tells one optional listener whenever a key press or a touch begins anywhere
 * inside it. It notifies before normal dispatch and never consumes or alters the event.
 */
package info.emm.weiyicloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchLayout extends LinearLayout {

    private String tag = TouchLayout.class.getSimpleName();

    public TouchLayout(Context context) {
        super(context);
    }

    public TouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fires on every key ACTION_DOWN, including the repeated downs a held key produces, and
        // never on ACTION_UP.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (null != touchListener) {
                    touchListener.onTouch();
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getAction() is not masked, so only the first finger's down matches. Additional fingers
        // arrive as ACTION_POINTER_DOWN values and do not notify.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (null != touchListener) {
                    touchListener.onTouch();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Stays null until setTouchEvent is called; passing null turns notifications off again.
     */
    private TouchListener touchListener;

    public void setTouchEvent(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface TouchListener {
        void onTouch();
    }

}
