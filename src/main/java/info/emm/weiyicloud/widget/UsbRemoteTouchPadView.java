/*
 * A framed touch pad that reports relative finger movement. DOWN stores the start point and
 * highlights the pad. Each MOVE sends the change since the previous point to the listener and then
 * advances that point. UP or CANCEL clears the highlight. The pad intercepts all touches from its
 * icon child and, while a touch is under way, asks its parent not to intercept, so an enclosing
 * container cannot take over the gesture. Every action is logged through LogHelper.
 */
package info.emm.weiyicloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.meeting.LogHelper;

import info.emm.weiyicloud.meeting.R;

public class UsbRemoteTouchPadView extends FrameLayout {

    public interface TouchPadListener {
        void onMove(float dx, float dy);
    }

    private ImageView iconView;
    private TouchPadListener listener;
    private float lastX;
    private float lastY;
    /**
     * Guards against MOVE events that arrive without a preceding DOWN; those are consumed but
     * ignored.
     */
    private boolean touching;

    public UsbRemoteTouchPadView(Context context) {
        this(context, null);
    }

    public UsbRemoteTouchPadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UsbRemoteTouchPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.vis_shape_usb_touch_pad_bg);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.setImageResource(R.drawable.vis_svg_usb_remote_move);
        // The icon fills the whole pad and is stretched to fit.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(iconView, lp);

        setClickable(true);
    }

    public void setListener(TouchPadListener listener) {
        this.listener = listener;
    }

    private void setActive(boolean active) {
        setBackgroundResource(active
                ? R.drawable.vis_shape_usb_touch_pad_bg_active
                : R.drawable.vis_shape_usb_touch_pad_bg);
        iconView.setImageResource(active
                ? R.drawable.vis_svg_usb_remote_move_active
                : R.drawable.vis_svg_usb_remote_move);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event goes to onTouchEvent, so the icon never handles touches itself.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking is needed for the POINTER_DOWN and POINTER_UP cases to match when a second
        // finger is involved.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                touching = true;
                setActive(true);
                LogHelper.i("UsbRemoteTouch", "touchPad DOWN ptr=" + event.getPointerCount()
                        + " x=" + lastX + " y=" + lastY
                        + " raw=(" + event.getRawX() + "," + event.getRawY() + ")");
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    LogHelper.i("UsbRemoteTouch", "touchPad MOVE ignored, not touching");
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                // Local coordinates are safe to difference because the pad itself does not move
                // during the drag.
                float dx = x - lastX;
                float dy = y - lastY;
                // The 0.5 px test is per axis. lastX and lastY advance even when nothing is sent,
                // so motion below the threshold is dropped, not accumulated. Steps of 0.3 px are
                // therefore never reported.
                boolean willDispatch = Math.abs(dx) >= 0.5f || Math.abs(dy) >= 0.5f;
                LogHelper.i("UsbRemoteTouch", "touchPad MOVE ptr=" + event.getPointerCount()
                        + " x=" + x + " y=" + y + " dx=" + dx + " dy=" + dy
                        + " send=" + willDispatch);
                if (listener != null && willDispatch) {
                    listener.onMove(dx, dy);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                LogHelper.i("UsbRemoteTouch", "touchPad END action=" + action
                        + " x=" + event.getX() + " y=" + event.getY());
                touching = false;
                setActive(false);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                LogHelper.i("UsbRemoteTouch", "touchPad POINTER_DOWN ptr=" + event.getPointerCount()
                        + " idx=" + event.getActionIndex());
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                LogHelper.i("UsbRemoteTouch", "touchPad POINTER_UP ptr=" + event.getPointerCount()
                        + " idx=" + event.getActionIndex());
                // When the first pointer lifts, index 0 moves to the next finger, so the last
                // point follows it.
                if (event.getActionIndex() == 0) {
                    // A lift of any other finger changes nothing, because index 0 still belongs to
                    // the same finger that getX() and getY() track.
                    lastX = event.getX(1);
                    lastY = event.getY(1);
                }
                return true;
            default:
                // Other actions are consumed too, so nothing reaches the superclass handling.
                LogHelper.i("UsbRemoteTouch", "touchPad other action=" + action);
                return true;
        }
    }
}
