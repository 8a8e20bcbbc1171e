/* Stand-in for the RTC conference SDK's stream base: the stream's attributes and its video track. */
package video;

import org.webrtc.VideoTrack;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class VideoStream {

    public static final class Sources {
        private Sources() {
        }

        public enum CaptureKind { CAMERA, SCREEN_CAST }
    }

    protected final Map<String, String> attributes = Collections.synchronizedMap(new HashMap<>());
    protected volatile VideoTrack videoTrack;

    /** Keys set by the publisher, e.g. "type" (video, audio, screen), "name", "userId". */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** The local track, or for a remote stream the track of its subscription (null before). */
    public VideoTrack getVideoTrack() {
        return videoTrack;
    }
}
