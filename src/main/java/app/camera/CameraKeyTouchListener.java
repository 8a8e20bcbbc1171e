/*
 * Maps presses on six camera-control views to pan-tilt and zoom commands sent through the shared
 * CameraCommandSender instance. The same listener serves D-pad keys (onKey) and touch (onTouch),
 * and the view id chooses the command pair. Pressing a control sends a start command such as
 * "set_pantilt_up" or "set_zoom_tele". Releasing it sends the matching stop command for that
 * channel, so the camera moves only while the control is held. No state is kept between events;
 * start and stop are paired only by the event sequence the framework delivers.
 */
package app.camera;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import control.CameraCommandSender;
import info.emm.weiyicloud.meeting.R;
import soltevex.Logs;

/**
 * 外设控制摄像头上下左右
 */
public class CameraKeyTouchListener implements View.OnTouchListener, View.OnKeyListener {

    private static final String TAG = "a";

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Runs before any id or key check, so it also logs keys that this listener ends up not
        // handling.
        Logs.logDebug(TAG, "keyCode repeat:" + event.getRepeatCount() + "   keyCode=" + keyCode);
        int id = v.getId();
        // Example: holding D-pad center on the up view gives ACTION_DOWN with repeat 0, which
        // sends "set_pantilt_up". Auto-repeat downs send nothing, and the final ACTION_UP sends
        // "set_pantilt_stop".
        if (id == R.id.hd_camera_up) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // A held key delivers repeated ACTION_DOWN events with a growing repeat count;
                // checking for 0 keeps the start command from being resent on every repeat.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_up");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
                }
                // Every center event on a control view is consumed, repeats included, so the
                // view's own key handling does not also act on it.
                return true;
            }
        } else if (id == R.id.hd_camera_down) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_down");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
                }
                return true;
            }
        } else if (id == R.id.hd_camera_left) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_left");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
                }
                return true;
            }
        } else if (id == R.id.hd_camera_right) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_right");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
                }
                return true;
            }
        } else if (id == R.id.hd_camera_zoom_in) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_tele");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_stop");
                }
                return true;
            }
        } else if (id == R.id.hd_camera_zoom_out) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_wide");
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_stop");
                }
                return true;
            }
        }
        // Other keys, and all keys on other views, are not consumed, so default handling such as
        // D-pad focus movement still runs.
        return false;
    }

    /**
     * Touch counterpart of onKey: ACTION_DOWN starts the motion and ACTION_UP or ACTION_CANCEL stops it. Move
     * events send nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "ON TOUCH :" + v.getId());
        int id = v.getId();
        if (id == R.id.hd_camera_up) {
            // A plain ACTION_DOWN comparison, so only the first pointer of a gesture starts
            // movement.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_up");
            }
            // ACTION_CANCEL arrives when a parent takes over the gesture; sending stop there keeps
            // the camera from moving on with no finger down.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
            }
            // Returning true on ACTION_DOWN is what makes the view receive the later ACTION_UP or
            // ACTION_CANCEL that sends the stop command.
            return true;
        } else if (id == R.id.hd_camera_down) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_down");
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
            }
            return true;
        } else if (id == R.id.hd_camera_left) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_left");
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
            }
            return true;
        } else if (id == R.id.hd_camera_right) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_right");
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                CameraCommandSender.getInstance().send("pantilt-control-cmd", "set_pantilt_stop");
            }
            return true;
        } else if (id == R.id.hd_camera_zoom_in) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_tele");
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_stop");
            }
            return true;
        } else if (id == R.id.hd_camera_zoom_out) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_wide");
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                CameraCommandSender.getInstance().send("zoom-control-cmd", "set_zoom_stop");
            }
            return true;
        }
        // Touches on views with any other id are consumed too, with no command sent.
        return true;

    }
}
