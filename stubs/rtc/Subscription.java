/*
 * Stand-in for the RTC conference SDK's subscription: receives a publication's frames, scaled to
 * the subscribed size and limited to its frame rate, on the remote stream's VideoTrack; counts what
 * it received for getStats.
 */
package rtc;

import app.rtc.AudioCodec;
import app.rtc.VideoCodec;
import media.MediaType2;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Subscription {

    public interface Listener {
        void onEnded();

        void onError(WyError error);

        void onMute(MediaType2 mediaType);

        void onUnmute(MediaType2 mediaType);
    }

    public static class ResolutionUpdate {
        public int width;
        public int height;
        public int frameRate;
    }

    final String id;
    final RoomRegistry.Member member;
    final RemoteStream stream;
    final RoomRegistry.Publication publication;
    final boolean audio;
    final boolean video;
    private final VideoCodec videoCodec;
    private final AudioCodec audioCodec;
    private final VideoSource source;
    private final VideoTrack track;
    private final Flow flow = new Flow();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean videoOn = true;
    private volatile int width;
    private volatile int height;
    private volatile int frameRate;
    private long lastFrameNs;
    private long audioMillis;
    private long audioSince;
    private volatile boolean ended;

    Subscription(String id, RoomRegistry.Member member, RemoteStream stream, boolean audio, boolean video,
                 VideoCodec videoCodec, AudioCodec audioCodec, int width, int height, int frameRate) {
        this.id = id;
        this.member = member;
        this.stream = stream;
        this.publication = stream.publication;
        this.audio = audio;
        this.video = video;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        audioSince = System.currentTimeMillis();
        if (video) {
            source = new VideoSource();
            track = new VideoTrack("video-" + id, source);
            stream.setVideoTrack(track);
        } else {
            source = null;
            track = null;
        }
    }

    public void stop() {
        RoomRegistry.unsubscribe(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void enable(MediaType2 mediaType, ResultCallback<Void> callback) {
        toggle(mediaType, true, callback);
    }

    public void disable(MediaType2 mediaType, ResultCallback<Void> callback) {
        toggle(mediaType, false, callback);
    }

    private void toggle(MediaType2 mediaType, boolean on, ResultCallback<Void> callback) {
        member.client.post(() -> {
            boolean has = mediaType == MediaType2.AUDIO ? audio : video;
            if (ended || !has) {
                RtcClient.fail(callback, ended ? "Subscription has ended" : "No " + mediaType + " in this subscription");
                return;
            }
            if (mediaType == MediaType2.VIDEO) {
                videoOn = on;
            } else {
                synchronized (this) {
                    long now = System.currentTimeMillis();
                    if (!on && audioSince >= 0) {
                        audioMillis += now - audioSince;
                        audioSince = -1;
                    } else if (on && audioSince < 0) {
                        audioSince = now;
                    }
                }
            }
            for (Listener listener : listeners) {
                if (on) {
                    listener.onUnmute(mediaType);
                } else {
                    listener.onMute(mediaType);
                }
            }
            RtcClient.ok(callback, null);
        });
    }

    public void updateResolution(ResolutionUpdate update, ResultCallback<Void> callback) {
        member.client.post(() -> {
            if (ended || !video) {
                RtcClient.fail(callback, ended ? "Subscription has ended" : "No video in this subscription");
            } else if (!publication.acceptable(update.width, update.height)) {
                RtcClient.fail(callback, "Resolution is not acceptable");
            } else {
                width = update.width;
                height = update.height;
                if (update.frameRate > 0) {
                    frameRate = update.frameRate;
                }
                RtcClient.ok(callback, null);
            }
        });
    }

    public void getStats(ResultCallback<RTCStatsReport> callback) {
        member.client.post(() -> {
            long now = System.currentTimeMillis();
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            if (video) {
                String codecId = "RTCCodec_video_" + id;
                RoomRegistry.put(stats, now, "codec", codecId, RoomRegistry.codec(videoCodec.mimeType()));
                RoomRegistry.put(stats, now, "inbound-rtp", "RTCInboundRTPVideoStream_" + id, flow.video(false, codecId));
                RoomRegistry.put(stats, now, "track", "RTCMediaStreamTrack_receiver_" + id, flow.track());
            }
            if (audio) {
                String codecId = "RTCCodec_audio_" + id;
                long millis;
                synchronized (this) {
                    millis = audioMillis + (audioSince < 0 ? 0 : now - audioSince);
                }
                Map<String, Object> members = Flow.audio(false, codecId, millis);
                members.put("audioLevel", 0.0);
                RoomRegistry.put(stats, now, "codec", codecId, RoomRegistry.codec(audioCodec.mimeType()));
                RoomRegistry.put(stats, now, "inbound-rtp", "RTCInboundRTPAudioStream_" + id, members);
            }
            RtcClient.ok(callback, new RTCStatsReport(now * 1000, stats));
        });
    }

    /** A frame of the publication: crop to the subscribed aspect, scale, and pass on at most frameRate a second. */
    void onPublisherFrame(VideoFrame frame) {
        if (!video || ended || !videoOn) {
            return;
        }
        int rate = frameRate;
        synchronized (this) {
            long ts = frame.getTimestampNs();
            if (rate > 0 && lastFrameNs != 0 && ts - lastFrameNs < 900_000_000L / rate) {
                return;
            }
            lastFrameNs = ts;
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        int srcWidth = buffer.getWidth();
        int srcHeight = buffer.getHeight();
        int dstWidth = width > 0 ? width : srcWidth;
        int dstHeight = height > 0 ? height : srcHeight;
        int cropWidth = srcWidth;
        int cropHeight = srcHeight;
        if ((long) srcWidth * dstHeight > (long) srcHeight * dstWidth) {
            cropWidth = (int) ((long) srcHeight * dstWidth / dstHeight);
        } else {
            cropHeight = (int) ((long) srcWidth * dstHeight / dstWidth);
        }
        VideoFrame.Buffer scaled = buffer.cropAndScale((srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2,
                cropWidth, cropHeight, dstWidth, dstHeight);
        VideoFrame out = new VideoFrame(scaled, frame.getRotation(), frame.getTimestampNs());
        flow.frame(dstWidth, dstHeight);
        source.getCapturerObserver().onFrameCaptured(out);
        out.release();
    }

    /** Called by the registry when the subscription ends (stop, the stream ended, the client left). */
    void end() {
        ended = true;
        if (video) {
            track.dispose();
            source.dispose();
            if (stream.getVideoTrack() == track) {
                stream.setVideoTrack(null);
            }
        }
        member.client.post(() -> {
            for (Listener listener : listeners) {
                listener.onEnded();
            }
        });
    }
}
