/*
 * Sends D-pad key events and touch events to two views that share one CameraKeyTouchListener. It
 * then compares the commands recorded in CameraCommandSender.sent with the expected start and stop
 * pairs.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import control.CameraCommandSender;
import info.emm.weiyicloud.meeting.R;

/** The D-pad centre key and touches on the camera buttons send start and stop commands. */
@RunWith(RobolectricTestRunner.class)
public class CameraKeyTouchListenerTest {
    @Test
    public void centreKeyAndTouchSendStartThenStop() {
        // sent is static and survives between tests, so it is cleared first.
        CameraCommandSender.sent.clear();
        CameraKeyTouchListener listener = new CameraKeyTouchListener();
        View up = button(R.id.hd_camera_up, listener);
        View zoomOut = button(R.id.hd_camera_zoom_out, listener);

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        up.dispatchKeyEvent(down);
        // A repeated down event (repeat count 1) sends no second start: the expected list holds
        // the up command only once.
        up.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1));
        up.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Arrow keys move the focus and send nothing.
        assertFalse(listener.onKey(up, KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        // Touch down on zoom-out sends the wide command, the move sends nothing, and lifting the
        // finger sends the zoom stop.
        zoomOut.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        zoomOut.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 6, 6, 0));
        zoomOut.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 6, 6, 0));

        // One start and one stop per button, in event order; the left arrow added nothing.
        assertEquals(Arrays.asList("pantilt-control-cmd set_pantilt_up", "pantilt-control-cmd set_pantilt_stop",
                "zoom-control-cmd set_zoom_wide", "zoom-control-cmd set_zoom_stop"), CameraCommandSender.sent);
    }

    private static View button(int id, CameraKeyTouchListener listener) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setId(id);
        // dispatchKeyEvent and dispatchTouchEvent reach these listeners, and the two buttons
        // differ only by their id.
        view.setOnKeyListener(listener);
        view.setOnTouchListener(listener);
        return view;
    }
}
