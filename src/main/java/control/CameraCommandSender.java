package control;

import android.util.Log;

/**
 * Sends camera control commands on a named channel: pan/tilt ("pantilt-control-cmd") and zoom
 * ("zoom-control-cmd"), each a start command followed by its stop. The commands travel over the
 * transport the meeting registers; without one they are dropped and logged.
 */
public final class CameraCommandSender {
    private static final String TAG = "CameraCommandSender";
    private static CameraCommandSender instance;

    /** Carries one command to the camera, e.g. as a notification on the meeting's message path. */
    public interface Transport {
        void send(String channel, String command);
    }

    private volatile Transport transport;

    private CameraCommandSender() {
    }

    public static synchronized CameraCommandSender getInstance() {
        if (instance == null) {
            instance = new CameraCommandSender();
        }
        return instance;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public void send(String channel, String command) {
        Transport current = transport;
        if (current == null) {
            Log.w(TAG, "no transport, dropped " + channel + ": " + command);
            return;
        }
        current.send(channel, command);
    }
}
