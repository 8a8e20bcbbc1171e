/*
 * Stand-in for the RTC conference SDK's publication: a local stream published in the room (kept by
 * rtc.RoomRegistry). close() takes it out of the room.
 */
package app.publish;

import media.MediaType2;

import org.webrtc.RTCStatsReport;

import rtc.ResultCallback;
import rtc.RoomRegistry;
import rtc.WyError;

public class PublishedStream {

    public interface StreamListener {
        void onMute(MediaType2 mediaType);

        void onUnmute(MediaType2 mediaType);

        void onError(WyError error);

        void onEnded();
    }

    private final RoomRegistry.Publication publication;

    public PublishedStream(RoomRegistry.Publication publication) {
        this.publication = publication;
    }

    public void close() {
        publication.close();
    }

    public void setStreamListener(StreamListener listener) {
        publication.setListener(listener);
    }

    public void getStats(ResultCallback<RTCStatsReport> callback) {
        publication.getStats(callback);
    }
}
