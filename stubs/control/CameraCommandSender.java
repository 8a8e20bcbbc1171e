// Stand-in for the camera box's pan-tilt and zoom command channel (control.CameraCommandSender; the
// device isn't here): no device. It records each (channel, command) it is sent, in order, in `sent`.
package control;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CameraCommandSender {
    private static CameraCommandSender instance;

    /** Each command received, as "channel command", in order. */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private CameraCommandSender() {
    }

    public static synchronized CameraCommandSender getInstance() {
        if (instance == null) {
            instance = new CameraCommandSender();
        }
        return instance;
    }

    public void send(String channel, String command) {
        sent.add(channel + " " + command);
        Log.i("CameraCommandSender", channel + ": " + command);
    }
}
