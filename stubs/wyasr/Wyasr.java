// Stand-in for the speech-recognition engine's Wyasr (wyasr, not served). It holds one session at a
// time: start opens it for the given server URL and parameters (closing any open one), write takes
// the audio (counted in audioBytes), stop closes it. There is no recogniser, so it invents no text:
// a session's events come only from the ASR server's side, which a test or the example plays with
// serverResult (the server's text for the session) and serverDropped (the server ends the session
// unexpectedly).
package wyasr;

import android.text.TextUtils;
import android.util.Log;

public class Wyasr {
    private static Receiver receiver;
    private static long audioBytes;

    /** False when no server URL is given. */
    public static synchronized boolean startWyAsrWithParam(Receiver r, String url, String params) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Log.i("Wyasr", "session open " + url + " ?" + params);
        receiver = r;
        audioBytes = 0;
        return true;
    }

    public static synchronized void write(byte[] audio) {
        if (receiver != null) {
            audioBytes += audio.length;
        }
    }

    public static synchronized void stopWyAsr() {
        if (receiver != null) {
            Log.i("Wyasr", "session closed after " + audioBytes + " bytes of audio");
            receiver = null;
        }
    }

    /** The audio the open session has taken, in bytes. */
    public static synchronized long audioBytes() {
        return audioBytes;
    }

    public static void serverResult(String text) {
        Receiver r;
        synchronized (Wyasr.class) {
            r = receiver;
        }
        if (r != null) {
            r.asrResult(text);
        }
    }

    public static void serverDropped() {
        Receiver r;
        synchronized (Wyasr.class) {
            r = receiver;
            receiver = null;
        }
        if (r != null) {
            r.asrEndUnExpected();
        }
    }
}
