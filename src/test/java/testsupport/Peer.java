package testsupport;

import android.content.Intent;

import app.capture.Camera1Source;
import app.capture.ScreenCapturer;
import app.publish.PublishedStream;
import app.publish.StreamOptions;
import app.rtc.CodecConfig;
import app.rtc.VideoCodec;
import app.rtc.VideoParam;

import com.google.gson.Gson;

import conference.JoinResult;
import conference.RemoteParticipant;

import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.ChairmanControlBody;
import info.emm.weiyicloud.model.ChatBody;
import info.emm.weiyicloud.model.ControlChairmanBody;
import info.emm.weiyicloud.model.WyNotification;
import info.emm.weiyicloud.user.WyUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import meetingserver.MeetingServer;

import org.json.JSONException;
import org.json.JSONObject;

import rtc.LocalStream;
import rtc.RemoteStream;
import rtc.ResultCallback;
import rtc.RtcClient;
import rtc.RtcClientBuilder;
import rtc.Subscription;
import rtc.WyError;

/**
 * Test support: a second participant in the room of the screen under test. It is a second RTC
 * client of the stand-in, joined with a token from the meeting server's /createToken/. Its
 * participant properties are built by the project's WyUser (username, deviceType, state with the
 * camera bit, role, camerasForName holding its camera), so RoomSession shows it as a user with a
 * camera. Its camera is a stand-in camera (Camera1Source) published through rtc.LocalStream with the
 * attributes VideoSession gives (type "video", userId, name = the camera's videoDeviceId). Its
 * messages are WyNotification JSON as RoomSession builds it. It records the messages (with
 * from/to), streams and participants it sees. Call after the SDK is inited (the RTC factory).
 */
public final class Peer implements RtcClient.ClientListener {
    /** A message received: its name, the sender, the addressee as sent, and the whole JSON. */
    public static final class Message {
        public final String name;
        public final String from;
        public final String to;
        public final JSONObject json;

        Message(String text, String from, String to) throws JSONException {
            // This throws on text that is not JSON, and the listener turns that into
            // IllegalStateException.
            json = new JSONObject(text);
            name = json.optString("name");
            this.from = from;
            this.to = to;
        }

        public JSONObject body() {
            // Returns null when the message has no body object.
            return json.optJSONObject("body");
        }

        @Override
        public String toString() {
            return name + " " + from + "->" + to;
        }
    }

    public final String userId;
    public final String cameraId;
    /**
     * Client callbacks add to these lists while the test thread reads them; copy-on-write lists
     * allow both without locking.
     */
    public final List<Message> messages = new CopyOnWriteArrayList<>();
    /** Streams in the room (present at join or added since), in order; removed ones also in removed. */
    public final List<RemoteStream> streams = new CopyOnWriteArrayList<>();
    public final List<RemoteStream> removed = new CopyOnWriteArrayList<>();
    public final List<RemoteParticipant> participants = new CopyOnWriteArrayList<>();
    /** The userIds of the participants seen leaving, in order. */
    public final List<String> left = new CopyOnWriteArrayList<>();
    private final String baseUrl;
    private final String roomId;
    private final String role;
    private final RtcClient client;
    private LocalStream camera;
    private LocalStream screen;

    /** role is the meeting role in the properties: "presenter", "speaker" or "chairman". */
    public Peer(MeetingServer server, String roomId, String userId, String role) {
        this.baseUrl = server.baseUrl();
        this.roomId = roomId;
        this.userId = userId;
        this.role = role;
        // For example, "peer-1" publishes its camera as "peer-1-camera".
        cameraId = userId + "-camera";
        client = new RtcClient(RtcClientBuilder.builder().setUserId(userId).build());
    }

    /** The participant properties, as the project's WyUser writes them. */
    public JSONObject properties() {
        WyUser user = new WyUser();
        user.setUserId(userId);
        // The nickname is the userId, so the screen lists the peer as "peer-1".
        user.setNickName(userId);
        user.setDeviceType(WyUser.PC);
        user.setRole(role);
        user.setHasCamera(true);
        CameraBean bean = new CameraBean(cameraId);
        bean.setCameraName(userId);
        user.setCamerasForName(new ArrayList<>(Collections.singletonList(bean)));
        return user.toJsonProperties();
    }

    /** Gets a token as RoomSession does and joins the room. */
    public Peer join() throws Exception {
        JSONObject request = new JSONObject().put("role", "presenter").put("userId", userId)
                .put("room", roomId).put("properties", properties());
        String token = post(baseUrl + "/createToken/", request.toString());
        // The listener is added before joining so no later event is missed. What is already in the
        // room comes in the join result.
        client.addListener(this);
        JoinResult result = call(cb -> client.join(token, cb));
        // Participants present at join go through the same path as later ones, so their leaving is
        // recorded too.
        for (RemoteParticipant participant : result.getParticipants()) onParticipantJoined(participant);
        streams.addAll(result.getStreams());
        return this;
    }

    /** Publishes the stand-in camera (640x360, 15 fps) under cameraId. */
    public Peer publishCamera() {
        camera = new LocalStream(Camera1Source.create(640, 360, 15, true, false));
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("type", "video");
        attributes.put("userId", userId);
        // The "name" attribute is what stream(deviceId) matches on.
        attributes.put("name", cameraId);
        camera.start(attributes);
        StreamOptions options = StreamOptions.builder().addVideo(new VideoParam(new CodecConfig(VideoCodec.H264))).build();
        // Blocks until the publication is confirmed or TIMEOUT_MS passes.
        PublishedStream ignored = call(cb -> client.publish(camera, options, cb));
        return this;
    }

    /** Shares a screen (the stand-in screen capturer, 1280x720) as MediaManager.startScreenStream does. */
    public Peer publishScreen() {
        screen = new LocalStream(new ScreenCapturer(new Intent(), 1280, 720));
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("type", "screen");
        attributes.put("userId", userId);
        // There is no "name" attribute, so stream(deviceId) never returns the screen stream.
        screen.start(attributes);
        StreamOptions options = StreamOptions.builder().addVideo(new VideoParam(new CodecConfig(VideoCodec.H264))).build();
        PublishedStream ignored = call(cb -> client.publish(screen, options, cb));
        return this;
    }

    /** Ends the camera and its publication. */
    public void unpublishCamera() {
        if (camera != null) {
            camera.release();
            // Cleared so that a later call, or leave(), does not release the camera twice.
            camera = null;
        }
    }

    /** Sends a WyNotification {opt "send", id "", name, toID, fromID, body} as RoomSession does. */
    public void send(String name, String toId, Object body) {
        WyNotification<Object> notification = new WyNotification<>();
        notification.setOpt("send");
        notification.setId("");
        notification.setName(name);
        notification.setToID(toId);
        notification.setFromID(userId);
        notification.setBody(body);
        // The JSON carries opt, id, name, toID, fromID and body as WyNotification's fields.
        String json = new Gson().toJson(notification);
        Void ignored = call(cb -> client.send(json, cb));
    }

    /** A text chat message (toId "others" is what RoomSession.sendChatMessage uses). */
    public void chat(String text, String toId) {
        ChatBody body = new ChatBody();
        body.setType("Txt");
        body.setMessage(text);
        send("chat", toId, body);
    }

    /** The chairman's control status, to the server, which hands it to the others. */
    public void controlStatus(ChairmanControlBody body) {
        send("changeChairmanControlStatus", "server", body);
    }

    /** A controlChairman command (getStatus, setLayout, openOrCloseVideo …) to one user. */
    public void controlChairman(String toId, String controlName, Object data) {
        ControlChairmanBody<Object> body = new ControlChairmanBody<>();
        body.setControlName(controlName);
        body.setData(data);
        send("controlChairman", toId, body);
    }

    /** The messages received with this name. */
    public List<Message> received(String name) {
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            // Iterates a snapshot, so messages arriving meanwhile are neither lost nor counted
            // twice.
            if (m.name.equals(name)) found.add(m);
        }
        return found;
    }

    /** Waits for the first message with this name. */
    public Message await(String name) {
        Meetings.await(userId + " receiving " + name + " (got " + messages + ")", () -> !received(name).isEmpty());
        // Returns the first message ever received with this name, including ones that arrived
        // before the call.
        return received(name).get(0);
    }

    /** The stream in the room published under deviceId (its "name" attribute), or null. */
    public RemoteStream stream(String deviceId) {
        for (RemoteStream s : streams) {
            // Removed streams are skipped, and of several matches the first in order wins.
            if (deviceId.equals(s.getAttributes().get("name")) && !removed.contains(s)) return s;
        }
        return null;
    }

    /** Subscribes to the video published under deviceId; the counter counts the frames received. */
    public AtomicLong watch(String deviceId) {
        Meetings.await(userId + " seeing stream " + deviceId, () -> stream(deviceId) != null);
        RemoteStream stream = stream(deviceId);
        // The sink is added only after the subscription completes, so frames delivered before then
        // are not counted.
        Subscription ignored = call(cb -> client.subscribe(stream, rtc.StreamOptions.builder(false, true).build(), cb));
        AtomicLong frames = new AtomicLong();
        // Frames are counted on whatever thread delivers them, hence the AtomicLong.
        stream.getVideoTrack().addSink(frame -> frames.incrementAndGet());
        return frames;
    }

    /** Leaves the room and ends the camera. */
    public void leave() {
        // Local media ends before the client closes.
        unpublishCamera();
        if (screen != null) screen.release();
        client.close();
    }

    @Override
    public void onParticipantJoined(RemoteParticipant participant) {
        participants.add(participant);
        // Records the userId whenever this participant leaves.
        participant.addListener(reason -> left.add(participant.userId));
    }

    @Override
    public void onStreamAdded(RemoteStream stream) {
        // A stream from the join result may also be reported as added, and it is kept only once.
        if (!streams.contains(stream)) streams.add(stream);
    }

    @Override
    public void onStreamRemoved(RemoteStream stream) {
        // Removed streams stay in streams; stream(deviceId) filters them out through this list.
        removed.add(stream);
    }

    @Override
    public void onMessageReceived(String message, String from, String to) {
        try {
            messages.add(new Message(message, from, to));
        } catch (JSONException e) {
            // A non-JSON message fails loudly rather than being dropped.
            throw new IllegalStateException("not a JSON message: " + message, e);
        }
    }

    @Override
    public void onServerDisconnected() {
    }

    private static <T> T call(Consumer<ResultCallback<T>> request) {
        // Turns the callback API into a call that blocks the calling thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        request.accept(new ResultCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.complete(value);
            }

            @Override
            public void onError(WyError error) {
                // An error ends the wait at once and carries the reported message.
                result.completeExceptionally(new AssertionError(error.message));
            }
        });
        try {
            // Waits at most TIMEOUT_MS. A timeout, an error or an interrupt all become an
            // AssertionError naming the cause.
            return result.get(Meetings.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new AssertionError("peer request failed: " + e.getMessage(), e);
        }
    }

    private static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are TIMEOUT_MS, so an unresponsive server fails the test instead of
        // hanging it.
        c.setConnectTimeout((int) Meetings.TIMEOUT_MS);
        c.setReadTimeout((int) Meetings.TIMEOUT_MS);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Only 200 is accepted, and the response body is the token.
        if (c.getResponseCode() != 200) throw new AssertionError("createToken: HTTP " + c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
