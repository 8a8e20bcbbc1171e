/*
 * Stand-in for the RTC conference SDK's remote stream: one client's view of a publication in the
 * room, with its publisher's attributes, the publication settings and what can be subscribed.
 */
package rtc;

import conference.StreamSettings;

import org.webrtc.VideoTrack;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import video.VideoStream;

public class RemoteStream extends VideoStream {
    public final StreamSettings settings;
    public final Capabilities capabilities;
    final RoomRegistry.Publication publication;
    private final List<Stream.StreamListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean ended;

    RemoteStream(RoomRegistry.Publication publication) {
        this.publication = publication;
        settings = publication.settings;
        capabilities = publication.capabilities;
        attributes.putAll(publication.attributes);
    }

    public String getId() {
        return publication.id;
    }

    /** The userId of the publisher. */
    public String getOrigin() {
        return publication.owner.userId;
    }

    public void addListener(Stream.StreamListener listener) {
        listeners.add(listener);
    }

    /** Whether the stream carries audio and is still in the room. */
    public boolean hasAudio() {
        return !ended && !settings.audio.isEmpty();
    }

    void setVideoTrack(VideoTrack track) {
        videoTrack = track;
    }

    void updated() {
        for (Stream.StreamListener listener : listeners) {
            listener.onUpdated();
        }
    }

    void ended() {
        ended = true;
        for (Stream.StreamListener listener : listeners) {
            listener.onEnded();
        }
    }

    public static final class Capabilities {
        public final VideoCapabilities video = new VideoCapabilities();
    }

    /** The sizes (smaller than published, same aspect) and rates a subscription may ask for. */
    public static final class VideoCapabilities {
        public volatile List<HashMap<String, Integer>> resolutions;
        public volatile List<Integer> frameRates;
        public volatile List<Double> bitrateMultipliers;
        public volatile List<Integer> keyFrameIntervals;
    }
}
