/*
 * Stand-in for the RTC conference SDK's client (ConferenceClient). It works against the in-process
 * RoomRegistry: join with a token, publish, subscribe, send messages, leave. Results and room events
 * reach the caller on the client's own event thread, in order.
 */
package rtc;

import app.publish.PublishedStream;
import app.rtc.VideoCodec;
import app.rtc.VideoParam;
import conference.JoinResult;
import conference.RemoteParticipant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PatternCapturer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import video.CaptureSource;
import video.VideoStream;

public class RtcClient {

    public interface ClientListener {
        void onParticipantJoined(RemoteParticipant participant);

        void onStreamAdded(RemoteStream stream);

        void onStreamRemoved(RemoteStream stream);

        void onMessageReceived(String message, String from, String to);

        void onServerDisconnected();
    }

    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "RtcClient");
        t.setDaemon(true);
        return t;
    };
    private static final ScheduledExecutorService RETRIES = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private static final int PUBLISH_ATTEMPTS = 3;

    final RtcClientBuilder config;
    volatile RoomRegistry.Member member;
    private final List<ClientListener> listeners = new CopyOnWriteArrayList<>();
    private final ThreadPoolExecutor events =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), DAEMON);
    private final Map<String, RtmpSession> rtmpSessions = new ConcurrentHashMap<>();

    public RtcClient(RtcClientBuilder config) {
        this.config = config;
    }

    public void addListener(ClientListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ClientListener listener) {
        listeners.remove(listener);
    }

    /** Enters the room the token was issued for; the result lists its participants, streams and status. */
    public void join(String token, ResultCallback<JoinResult> callback) {
        post(() -> {
            try {
                ok(callback, RoomRegistry.join(token, this));
            } catch (RoomRegistry.Refused e) {
                fail(callback, e.getMessage());
            }
        });
    }

    /** Leaves the room: the others see this participant leave and its streams end. */
    public void close() {
        RoomRegistry.Member me = member;
        if (me != null) {
            RoomRegistry.leave(me);
            member = null;
            fire(ClientListener::onServerDisconnected);
        }
    }

    public void send(String message, ResultCallback<Void> callback) {
        post(() -> {
            try {
                RoomRegistry.send(member, message);
                ok(callback, null);
            } catch (RoomRegistry.Refused e) {
                fail(callback, e.getMessage());
            }
        });
    }

    public void subscribe(RemoteStream stream, StreamOptions options, ResultCallback<Subscription> callback) {
        post(() -> {
            try {
                ok(callback, RoomRegistry.subscribe(member, stream, options));
            } catch (RoomRegistry.Refused e) {
                fail(callback, e.getMessage());
            }
        });
    }

    public void publish(LocalStream stream, app.publish.StreamOptions options, ResultCallback<PublishedStream> callback) {
        post(() -> {
            try {
                ok(callback, new PublishedStream(RoomRegistry.publish(member, stream, options)));
            } catch (RoomRegistry.Refused e) {
                fail(callback, e.getMessage());
            }
        });
    }

    /**
     * Publishes, trying again a second later up to PUBLISH_ATTEMPTS times (e.g. while the join is
     * still going on). replace first closes this client's earlier publications of the stream.
     */
    public void publishWithRetry(LocalStream stream, app.publish.StreamOptions options,
                                 ResultCallback<PublishedStream> callback, boolean replace) {
        post(() -> {
            if (replace) {
                RoomRegistry.Member me = member;
                if (me != null) {
                    RoomRegistry.endPublications(me, stream);
                }
            }
            attemptPublish(stream, options, callback, 1);
        });
    }

    private void attemptPublish(LocalStream stream, app.publish.StreamOptions options,
                                ResultCallback<PublishedStream> callback, int attempt) {
        try {
            ok(callback, new PublishedStream(RoomRegistry.publish(member, stream, options)));
        } catch (RoomRegistry.Refused e) {
            if (attempt >= PUBLISH_ATTEMPTS) {
                fail(callback, e.getMessage());
            } else {
                RETRIES.schedule(() -> post(() -> attemptPublish(stream, options, callback, attempt + 1)),
                        1, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Answers the RTMP gateway's offer for the network camera targetVid. The answer callback gets
     * the answer SDP and, for /rtc/v1/playext/, a JSON text {sdp, ipAddresses} (no address needs
     * replacing in the process). The camera is published once connectRtmpSession connects it.
     */
    public void createRtmpAnswer(String targetVid, String userId, String mediaType, int width, int height,
                                 String offerSdp, ResultCallback<PublishedStream> publishCallback,
                                 ResultCallback<String[]> answerCallback) {
        post(() -> {
            String answer = member == null ? null : answerSdp(offerSdp);
            if (answer == null) {
                String why = member == null ? "Not in a room" : "Offer has no media";
                fail(answerCallback, why);
                fail(publishCallback, why);
                return;
            }
            rtmpSessions.put(answer, new RtmpSession(targetVid, userId, mediaType, width, height,
                    videoCodec(offerSdp), publishCallback));
            try {
                String forGateway = new JSONObject().put("sdp", answer).put("ipAddresses", new JSONArray()).toString();
                ok(answerCallback, new String[]{answer, forGateway});
            } catch (JSONException e) {
                fail(answerCallback, e.getMessage());
            }
        });
    }

    /**
     * Connects the RTMP session whose answer is answerSdp with the gateway's candidate (a JSON text
     * {candidate, sdpMid, sdpMLineIndex}); the camera's stream is then published in the room.
     */
    public void connectRtmpSession(String answerSdp, String sessionId, String apiUrl, String candidate) {
        // sessionId and apiUrl are ignored and no ICE connection is made. The candidate is only
        // checked for text, and the published picture is a local pattern rather than the gateway's
        // media.
        post(() -> {
            RtmpSession session = rtmpSessions.remove(answerSdp);
            if (session == null) {
                return;
            }
            String line;
            try {
                line = new JSONObject(candidate).optString("candidate");
            } catch (JSONException e) {
                line = "";
            }
            if (!line.contains("candidate:")) {
                fail(session.callback, "No candidate from the gateway");
                return;
            }
            RtmpFeed feed = new RtmpFeed(session.width, session.height);
            LocalStream stream = new LocalStream(feed);
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("type", session.mediaType);
            attributes.put("name", session.vid);
            attributes.put("userId", session.userId);
            stream.start(attributes);
            app.publish.StreamOptions options = app.publish.StreamOptions.builder()
                    .addVideo(new VideoParam(session.codec)).build();
            try {
                RoomRegistry.Publication publication = RoomRegistry.publish(member, stream, options);
                publication.onEnd = () -> {
                    feed.dispose();
                    stream.release();
                };
                ok(session.callback, new PublishedStream(publication));
            } catch (RoomRegistry.Refused e) {
                feed.dispose();
                stream.release();
                fail(session.callback, e.getMessage());
            }
        });
    }

    /**
     * The answer has no a=fingerprint and no candidate lines, unlike a real WebRTC answer to a
     * UDP/TLS/RTP/SAVPF offer, which carries both; so no media ever flows from the gateway here.
     */
    private static String answerSdp(String offer) {
        if (offer == null || !offer.contains("m=")) {
            return null;
        }
        String ufrag = RoomRegistry.randomId(4);
        String pwd = RoomRegistry.randomId(12);
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (String media : offer.split("(?=\r?\nm=)")) {
            String[] lines = media.trim().split("\r?\n");
            if (!lines[0].startsWith("m=")) {
                continue;
            }
            String[] m = lines[0].split(" ");
            String payload = m.length > 3 ? m[3] : "0";
            sdp.append(m[0]).append(" 9 ").append(m.length > 2 ? m[2] : "UDP/TLS/RTP/SAVPF").append(' ')
                    .append(payload).append("\r\nc=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid++).append("\r\na=recvonly\r\na=rtcp-mux\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
            for (String line : lines) {
                if (line.startsWith("a=rtpmap:" + payload + " ")) {
                    sdp.append(line).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }

    /** The codec of the offer's first video payload (H264 when it names none we know). */
    private static VideoCodec videoCodec(String offer) {
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=rtpmap:")) {
                String name = line.substring(line.indexOf(' ') + 1).split("/")[0].toUpperCase();
                for (VideoCodec codec : VideoCodec.values()) {
                    if (codec.name().equals(name)) {
                        return codec;
                    }
                }
            }
        }
        return VideoCodec.H264;
    }

    private static final class RtmpSession {
        final String vid;
        final String userId;
        final String mediaType;
        final int width;
        final int height;
        final VideoCodec codec;
        final ResultCallback<PublishedStream> callback;

        RtmpSession(String vid, String userId, String mediaType, int width, int height, VideoCodec codec,
                    ResultCallback<PublishedStream> callback) {
            this.vid = vid;
            this.userId = userId;
            this.mediaType = mediaType;
            this.width = width;
            this.height = height;
            this.codec = codec;
            this.callback = callback;
        }
    }

    /** The network camera's picture as the gateway delivers it (green-tinted pattern, 25 fps). */
    private static final class RtmpFeed extends PatternCapturer implements CaptureSource {
        private final int width;
        private final int height;

        RtmpFeed(int width, int height) {
            super(90, 90, false);
            this.width = width;
            this.height = height;
        }

        @Override
        public VideoStream.Sources.CaptureKind getType() {
            return VideoStream.Sources.CaptureKind.CAMERA;
        }

        @Override
        public int getFrameRate() {
            return 25;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }

    void post(Runnable task) {
        events.execute(task);
    }

    void fire(Consumer<ClientListener> event) {
        post(() -> {
            for (ClientListener listener : listeners) {
                event.accept(listener);
            }
        });
    }

    static <T> void ok(ResultCallback<T> callback, T result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    static void fail(ResultCallback<?> callback, String message) {
        if (callback != null) {
            callback.onError(new WyError(message));
        }
    }
}
