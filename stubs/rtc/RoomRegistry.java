/*
 * Part of the RTC conference SDK stand-in: the conference server, in the process. It issues tokens
 * (the meeting-server stand-in's /createToken/ calls issueToken) and holds the rooms: who is in
 * each, what they publish and subscribe, the room status, and routes the messages they send.
 */
package rtc;

import app.publish.PublishedStream;
import app.rtc.AudioCodec;
import app.rtc.VideoCodec;
import conference.JoinResult;
import conference.RemoteParticipant;
import conference.StreamSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RoomRegistry {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> TOKENS = new HashMap<>();
    private static final Map<String, Room> ROOMS = new HashMap<>();
    // Sizes offered below the published one, as fractions of it.
    private static final int[][] SCALES = {{3, 4}, {2, 3}, {1, 2}, {1, 3}, {1, 4}};
    private static final List<Integer> FRAME_RATES = Arrays.asList(6, 12, 15, 24, 30, 48, 60);

    private RoomRegistry() {
    }

    /** A token for one join of userId to room; properties is the participant's JSON object text. */
    public static synchronized String issueToken(String room, String userId, String role, String properties) {
        String token = randomId(16);
        TOKENS.put(token, new String[]{room, userId, role, properties == null ? "{}" : properties});
        return token;
    }

    static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    /** Thrown to refuse a request; the client hands the message on as a WyError. */
    static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    static final class Room {
        final String id;
        final List<Member> members = new ArrayList<>();
        final List<Publication> publications = new ArrayList<>();
        final Map<String, Object> status = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }

        String statusJson() {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, Object> entry : status.entrySet()) {
                    array.put(new JSONObject().put("name", entry.getKey()).put("body", entry.getValue()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return array.toString();
        }
    }

    static final class Member {
        final RtcClient client;
        final Room room;
        final String userId;
        final String role;
        volatile String properties;
        final Map<Member, RemoteParticipant> participants = new HashMap<>();
        final Map<Publication, RemoteStream> streams = new HashMap<>();
        final List<Subscription> subscriptions = new ArrayList<>();
        int nextSubscription;

        Member(RtcClient client, Room room, String[] grant) {
            this.client = client;
            this.room = room;
            userId = grant[1];
            role = grant[2];
            properties = grant[3];
        }

        RemoteParticipant viewOf(Member other) {
            RemoteParticipant view = participants.get(other);
            if (view == null) {
                view = new RemoteParticipant(other.userId, other.role, other.properties);
                participants.put(other, view);
            }
            return view;
        }

        RemoteStream viewOf(Publication publication) {
            RemoteStream view = streams.get(publication);
            if (view == null) {
                view = new RemoteStream(publication);
                streams.put(publication, view);
            }
            return view;
        }
    }

    static synchronized JoinResult join(String token, RtcClient client) {
        if (client.member != null) {
            throw new Refused("Already in a room");
        }
        String[] grant = TOKENS.remove(token);
        if (grant == null) {
            throw new Refused("Invalid token");
        }
        Room room = ROOMS.get(grant[0]);
        if (room == null) {
            room = new Room(grant[0]);
            ROOMS.put(room.id, room);
        }
        Member me = new Member(client, room, grant);
        room.members.add(me);
        client.member = me;
        List<RemoteParticipant> participants = new ArrayList<>();
        for (Member m : room.members) {
            participants.add(me.viewOf(m));
        }
        List<RemoteStream> streams = new ArrayList<>();
        for (Publication p : room.publications) {
            streams.add(me.viewOf(p));
        }
        for (Member other : room.members) {
            if (other != me) {
                RemoteParticipant view = other.viewOf(me);
                other.client.fire(l -> l.onParticipantJoined(view));
            }
        }
        return new JoinResult(room.statusJson(), participants, streams);
    }

    static synchronized void leave(Member me) {
        Room room = me.room;
        if (!room.members.remove(me)) {
            return;
        }
        for (Publication p : new ArrayList<>(room.publications)) {
            if (p.owner == me) {
                end(p);
            }
        }
        for (Subscription s : new ArrayList<>(me.subscriptions)) {
            unsubscribe(s);
        }
        for (Member other : room.members) {
            RemoteParticipant view = other.participants.remove(me);
            if (view != null) {
                other.client.post(() -> view.left("left"));
            }
        }
        if (room.members.isEmpty()) {
            ROOMS.remove(room.id);
        }
    }

    static synchronized Publication publish(Member me, LocalStream stream, app.publish.StreamOptions options) {
        if (me == null) {
            throw new Refused("Not in a room");
        }
        if (stream == null || stream.isReleased()) {
            throw new Refused("Local stream is not available");
        }
        Publication p = new Publication(me, stream, options);
        me.room.publications.add(p);
        stream.releaseHooks.add(p.releaseHook);
        if (stream.getVideoTrack() != null) {
            stream.getVideoTrack().addSink(p.sink);
        }
        for (Member m : me.room.members) {
            RemoteStream view = m.viewOf(p);
            m.client.fire(l -> l.onStreamAdded(view));
        }
        return p;
    }

    static synchronized void endPublications(Member me, LocalStream stream) {
        for (Publication p : new ArrayList<>(me.room.publications)) {
            if (p.owner == me && p.stream == stream) {
                end(p);
            }
        }
    }

    /** The publication leaves the room: its subscriptions end, every client's view of it ends. */
    static synchronized void end(Publication p) {
        if (p.ended) {
            return;
        }
        p.ended = true;
        p.room.publications.remove(p);
        p.stream.releaseHooks.remove(p.releaseHook);
        if (p.stream.getVideoTrack() != null) {
            p.stream.getVideoTrack().removeSink(p.sink);
        }
        for (Subscription s : new ArrayList<>(p.subscriptions)) {
            unsubscribe(s);
        }
        for (Member m : p.room.members) {
            RemoteStream view = m.streams.remove(p);
            if (view != null) {
                m.client.post(view::ended);
                m.client.fire(l -> l.onStreamRemoved(view));
            }
        }
        p.owner.client.post(() -> {
            PublishedStream.StreamListener listener = p.listener;
            if (listener != null) {
                listener.onEnded();
            }
        });
        if (p.onEnd != null) {
            p.owner.client.post(p.onEnd);
        }
    }

    static synchronized Subscription subscribe(Member me, RemoteStream stream, StreamOptions options) {
        if (me == null) {
            throw new Refused("Not in a room");
        }
        Publication p = stream == null ? null : stream.publication;
        if (p == null || p.ended || p.room != me.room) {
            throw new Refused("Stream is not in the room");
        }
        for (Subscription s : me.subscriptions) {
            if (s.publication == p) {
                throw new Refused("Remote stream has been subscribed.");
            }
        }
        boolean audio = options.audio && !p.settings.audio.isEmpty();
        boolean video = options.video && !p.settings.video.isEmpty();
        if (!audio && !video) {
            throw new Refused("Nothing to subscribe: no " + (options.video ? "video" : "audio") + " in the stream");
        }
        AudioCodec audioCodec = audio ? p.settings.audio.get(0).codec : null;
        VideoCodec videoCodec = video ? p.settings.video.get(0).codec : null;
        if (audio && !options.audioOptions.codecs.isEmpty() && !options.audioOptions.codecs.contains(audioCodec)) {
            throw new Refused("No matching audio codec");
        }
        StreamOptions.VideoOptions v = options.videoOptions;
        if (video && !v.codecs.isEmpty() && !v.codecs.contains(videoCodec)) {
            throw new Refused("No matching video codec");
        }
        if (video && v.width > 0 && !p.acceptable(v.width, v.height)) {
            throw new Refused("Resolution is not acceptable");
        }
        Subscription s = new Subscription(me.userId + "-" + (++me.nextSubscription), me, me.viewOf(p),
                audio, video, videoCodec, audioCodec, v.width, v.height, v.frameRate);
        me.subscriptions.add(s);
        p.subscriptions.add(s);
        return s;
    }

    static synchronized void unsubscribe(Subscription s) {
        if (s.member.subscriptions.remove(s)) {
            s.publication.subscriptions.remove(s);
            s.end();
        }
    }

    /**
     * Routes a message by its toID: "all" (the sender too), "others", a userId, or "server" (the
     * server keeps room status and participant properties). The server stamps fromID.
     */
    static synchronized void send(Member me, String message) {
        if (me == null) {
            throw new Refused("Not in a room");
        }
        JSONObject json;
        try {
            json = new JSONObject(message);
            json.put("fromID", me.userId);
        } catch (JSONException e) {
            throw new Refused("Message is not a JSON object");
        }
        String to = json.optString("toID", "others");
        if ("server".equals(to)) {
            serve(me, json);
            return;
        }
        List<Member> targets = new ArrayList<>();
        for (Member m : me.room.members) {
            if ("all".equals(to) || ("others".equals(to) && m != me) || m.userId.equals(to)) {
                targets.add(m);
            }
        }
        if (targets.isEmpty() && !"others".equals(to)) {
            throw new Refused("No participant " + to + " in the room");
        }
        deliver(me, targets, json.toString(), to);
    }

    private static void deliver(Member from, List<Member> targets, String text, String to) {
        for (Member m : targets) {
            m.client.fire(l -> l.onMessageReceived(text, from.userId, to));
        }
    }

    private static void serve(Member me, JSONObject json) {
        String name = json.optString("name");
        Object body = json.opt("body");
        List<Member> others = new ArrayList<>(me.room.members);
        others.remove(me);
        if ("changeUserProperties".equals(name) && body instanceof JSONObject) {
            JSONObject properties = ((JSONObject) body).optJSONObject("properties");
            me.properties = properties == null ? "{}" : properties.toString();
            for (Member m : others) {
                RemoteParticipant view = m.participants.get(me);
                if (view != null) {
                    view.properties = me.properties;
                }
            }
            deliver(me, others, json.toString(), "others");
        } else if ("changeChairmanControlStatus".equals(name)) {
            me.room.status.put("chairmanControlStatus", body);
            deliver(me, others, json.toString(), "others");
        } else if ("changeMeetingStatus".equals(name)) {
            me.room.status.put("meetingStatus", body);
        } else if ("changeSignals".equals(name) && body instanceof JSONObject) {
            JSONArray signals = new JSONArray();
            Object old = me.room.status.get("signals");
            String signalName = ((JSONObject) body).optString("name");
            if (old instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) old).length(); i++) {
                    JSONObject signal = ((JSONArray) old).optJSONObject(i);
                    if (signal != null && !signalName.equals(signal.optString("name"))) {
                        signals.put(signal);
                    }
                }
            }
            signals.put(body);
            me.room.status.put("signals", signals);
        } else {
            throw new Refused("Unknown server request: " + name);
        }
    }

    /** Tells every client's view that the publication's settings changed. */
    static synchronized void updated(Publication p) {
        for (Member m : p.room.members) {
            RemoteStream view = m.streams.get(p);
            if (view != null) {
                m.client.post(view::updated);
            }
        }
    }

    static void put(Map<String, RTCStats> stats, long nowMs, String type, String id, Map<String, Object> members) {
        stats.put(id, new RTCStats(nowMs * 1000, type, id, members));
    }

    static Map<String, Object> codec(String mimeType) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mimeType", mimeType);
        return m;
    }

    /** The room's record of a published stream. */
    public static final class Publication {
        final String id = randomId(8);
        final Member owner;
        final Room room;
        final LocalStream stream;
        final Map<String, String> attributes;
        final StreamSettings settings;
        final RemoteStream.Capabilities capabilities = new RemoteStream.Capabilities();
        final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
        final VideoSink sink = this::onFrame;
        final Runnable releaseHook = () -> end(this);
        private final Flow flow = new Flow();
        private final long audioStart;
        volatile PublishedStream.StreamListener listener;
        volatile boolean ended;
        Runnable onEnd;

        Publication(Member owner, LocalStream stream, app.publish.StreamOptions options) {
            this.owner = owner;
            room = owner.room;
            this.stream = stream;
            attributes = new HashMap<>(stream.getAttributes());
            List<StreamSettings.AudioSetting> audio = new ArrayList<>();
            List<StreamSettings.Resolution> video = new ArrayList<>();
            if (stream.audioCapture != null) {
                audio.add(new StreamSettings.AudioSetting(
                        options.audio.isEmpty() ? AudioCodec.OPUS : options.audio.get(0).codec));
            }
            if (stream.capturer != null) {
                video.add(new StreamSettings.Resolution(
                        options.video.isEmpty() ? VideoCodec.VP8 : options.video.get(0).codec.name,
                        stream.capturer.getWidth(), stream.capturer.getHeight(), stream.capturer.getFrameRate()));
            }
            settings = new StreamSettings(Collections.unmodifiableList(audio), Collections.unmodifiableList(video));
            capabilities.video.bitrateMultipliers = Arrays.asList(0.8, 0.6, 0.4, 0.2);
            capabilities.video.keyFrameIntervals = Arrays.asList(100, 30, 5, 2, 1);
            computeCapabilities();
            audioStart = stream.audioMillis();
        }

        private void computeCapabilities() {
            List<HashMap<String, Integer>> sizes = new ArrayList<>();
            List<Integer> rates = new ArrayList<>();
            if (!settings.video.isEmpty()) {
                StreamSettings.Resolution r = settings.video.get(0);
                for (int[] scale : SCALES) {
                    HashMap<String, Integer> size = new HashMap<>();
                    size.put("width", r.width * scale[0] / scale[1] / 2 * 2);
                    size.put("height", r.height * scale[0] / scale[1] / 2 * 2);
                    sizes.add(size);
                }
                for (int rate : FRAME_RATES) {
                    if (rate < r.frameRate) {
                        rates.add(rate);
                    }
                }
            }
            capabilities.video.resolutions = sizes;
            capabilities.video.frameRates = rates;
        }

        /** A subscription may ask for the published size or one of the offered ones. */
        boolean acceptable(int width, int height) {
            if (settings.video.isEmpty()) {
                return false;
            }
            StreamSettings.Resolution r = settings.video.get(0);
            if (width == r.width && height == r.height) {
                return true;
            }
            for (HashMap<String, Integer> size : capabilities.video.resolutions) {
                if (size.get("width") == width && size.get("height") == height) {
                    return true;
                }
            }
            return false;
        }

        private void onFrame(VideoFrame frame) {
            int width = frame.getRotatedWidth();
            int height = frame.getRotatedHeight();
            flow.frame(frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
            StreamSettings.Resolution r = settings.video.get(0);
            if (r.width != width || r.height != height) {
                r.width = width;
                r.height = height;
                computeCapabilities();
                updated(this);
            }
            for (Subscription s : subscriptions) {
                s.onPublisherFrame(frame);
            }
        }

        public void close() {
            end(this);
        }

        public void setListener(PublishedStream.StreamListener listener) {
            this.listener = listener;
        }

        public void getStats(ResultCallback<RTCStatsReport> callback) {
            owner.client.post(() -> {
                long now = System.currentTimeMillis();
                Map<String, RTCStats> stats = new LinkedHashMap<>();
                if (!settings.video.isEmpty()) {
                    String codecId = "RTCCodec_video_" + id;
                    put(stats, now, "codec", codecId, codec(settings.video.get(0).codec.mimeType()));
                    Map<String, Object> rtp = flow.video(true, codecId);
                    // Always "none" in this stub, unlike a real WebRTC sender, which reports
                    // "cpu", "bandwidth" or "other" whenever it is lowering the quality it sends.
                    rtp.put("qualityLimitationReason", "none");
                    put(stats, now, "outbound-rtp", "RTCOutboundRTPVideoStream_" + id, rtp);
                    put(stats, now, "track", "RTCMediaStreamTrack_sender_" + id, flow.track());
                }
                if (!settings.audio.isEmpty()) {
                    String codecId = "RTCCodec_audio_" + id;
                    put(stats, now, "codec", codecId, codec(settings.audio.get(0).codec.mimeType()));
                    put(stats, now, "outbound-rtp", "RTCOutboundRTPAudioStream_" + id,
                            Flow.audio(true, codecId, stream.audioMillis() - audioStart));
                    Map<String, Object> source = new LinkedHashMap<>();
                    source.put("kind", "audio");
                    // The stand-in microphone records silence.
                    source.put("audioLevel", 0.0);
                    put(stats, now, "media-source", "RTCAudioSource_" + id, source);
                }
                RtcClient.ok(callback, new RTCStatsReport(now * 1000, stats));
            });
        }
    }
}
