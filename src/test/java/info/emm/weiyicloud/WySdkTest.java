/*
 * Tests WySdk directly, without screens, against a local MeetingServer and Peer clients that join
 * the same room. setUp starts the server before each test, and tearDown ends it together with
 * every peer made through peer. join repeats the screens' call order and registers one Calls
 * recorder as stream, message and chairman observer, so each test reads SDK callbacks by name from
 * that recorder. The tests cover video subscription and publishing, join refusals, messages
 * addressed to one user, and chairman control in both directions.
 */
package info.emm.weiyicloud;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.meeting.MeetingManager;

import com.google.gson.Gson;

import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.ChairmanControlBody;
import info.emm.weiyicloud.model.ChairmanDataBean;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.PermissionBody;
import info.emm.weiyicloud.model.PublishBody;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.model.WyMeetingResponse;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Calls;
import testsupport.Meetings;
import testsupport.Peer;

import rtc.WyError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the meeting screens rest on, through WySdk as they use it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WySdkTest {
    private static final String SERIAL = "100001";
    /**
     * Peers join this room directly; the SDK joins the room id returned for SERIAL, and the tests
     * rely on the two matching.
     */
    private static final String ROOM = "room-100001";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The SDK singleton, so state from one test's join can remain in the next.
     */
    private final WySdk sdk = WySdk.getInstance();
    /**
     * Every peer made by peer, handed to Meetings.end in tearDown.
     */
    private final List<Peer> peers = new ArrayList<>();
    private MeetingServer server;

    @Before
    public void setUp() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
    }

    @After
    public void tearDown() {
        Meetings.end(server, peers);
    }

    private Peer peer(String userId, String role) throws Exception {
        Peer peer = new Peer(server, ROOM, userId, role).join();
        peers.add(peer);
        return peer;
    }

    /**
     * The screens' join: checkMeeting → initTurn → creatLocalUser → the whiteboard's WebView →
     * joinRoom, observers set first.
     */
    private void join(String userId, String role, Calls calls) {
        // A separate recorder for the lookup, so its onSuccess cannot be confused with joinRoom's
        // onSuccess on calls.
        Calls meeting = new Calls();
        sdk.checkMeeting(context, SERIAL, "1234", meeting.of(WyCallback.class));
        WyMeetingResponse response = meeting.await("onSuccess").arg(0);
        // Only the first of the comma-separated TURN URLs is used: "turn:a,turn:b" gives "turn:a".
        sdk.initTurn(response.getTurnUrls().split(",")[0], response.getTurnUsername(), response.getTurnCredential());
        sdk.creatLocalUser(true, userId, userId + "-device", userId, role, "", "Android");
        MeetingManager.getInstance().refreshDevices();
        // As the screens do, the whiteboard WebView is loaded before joining.
        sdk.loadWebview(new WySurface(context, 2).getWebView());
        // Observers are set before joinRoom so callbacks fired during the join are recorded.
        sdk.setStreamObserver(calls.of(StreamObserver.class));
        sdk.setMessageObserver(calls.of(MessageObserver.class));
        sdk.setChairmanControlListenner(calls.of(ChairmanControlListenner.class));
        sdk.joinRoom(response.getMediaServer(), response.getMeeting().getRoomid(), calls.of(WyCallback.class));
        // Returns only after joinRoom succeeds, so every caller starts joined.
        calls.await("onSuccess");
    }

    /** A tile as the screens make it (createSurface), shown in tiles. */
    private static WySurface tile(ViewGroup tiles, WyUser user, String deviceId) {
        WySurface surface = new WySurface(tiles.getContext(), 0);
        surface.setDeviceBean("nurse-device");
        surface.setVideoDeviceId(deviceId);
        surface.setUser(user);
        tiles.addView(surface);
        return surface;
    }

    /**
     * The renderer is checked for null first because it can be missing before a stream is
     * attached; then at least one frame must be drawn.
     */
    private static void awaitFrames(WySurface surface) {
        Meetings.await("frames on the tile of " + surface.getDeviceId(), () -> surface.getSurface().getSurfaceViewRenderer() != null
                && surface.getSurface().getSurfaceViewRenderer().getFrameCount() > 0);
    }

    @Test
    public void aParticipantsCameraIsSubscribedAndItsFramesReachASurface() throws Exception {
        // The doctor publishes before the nurse joins, so the stream is reported through
        // onVideoStreamBeforeJoined, not onVideoStreamAdded.
        Peer doctor = peer("doctor", "presenter").publishCamera();
        Calls calls = new Calls();
        join("nurse", "presenter", calls);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout tiles = new LinearLayout(activity);
        activity.setContentView(tiles);

        // Picks the callback whose second argument is the doctor's camera id; its first argument
        // is the remote user.
        RemoteUser user = calls.await("onVideoStreamBeforeJoined", c -> doctor.cameraId.equals(c.arg(1))).arg(0);
        assertTrue(user.hasCamera());
        WyStreamBean bean = user.getRemoteVideoMap().get(doctor.cameraId);
        // Subscribing takes the tile and the stream bean from the user's video map;
        // onVideoAttachSuccuess then hands back the tile that got the stream.
        sdk.subscribeVideo(tile(tiles, user, doctor.cameraId), bean);
        WySurface surface = calls.await("onVideoAttachSuccuess").arg(0);
        awaitFrames(surface);

        // The student publishes after the join, which arrives as onVideoStreamAdded.
        Peer student = peer("student", "presenter").publishCamera();
        RemoteUser later = calls.await("onVideoStreamAdded", c -> student.cameraId.equals(c.arg(1))).arg(0);
        sdk.subscribeVideo(tile(tiles, later, student.cameraId), later.getRemoteVideoMap().get(student.cameraId));
        // The filter skips the earlier attach call, which carries the doctor's tile.
        awaitFrames(calls.await("onVideoAttachSuccuess", c -> c.arg(0) != surface).arg(0));

        // The local camera, 640x360 at 15 frames per second, is attached to a tile and rendering
        // before it is published.
        sdk.creatLocalVideoStream("nurse-device", 640, 360, 15);
        WySurface local = tile(tiles, sdk.getLocalUser(), "nurse-device");
        MeetingManager.getInstance().attachSurface("nurse-device", local);
        awaitFrames(local);
        sdk.publishVideo("nurse-device", true);
        // The doctor counts frames received from nurse-device; publishing must make the count
        // rise.
        AtomicLong frames = doctor.watch("nurse-device");
        Meetings.await("the nurse's frames at the doctor", () -> frames.get() > 0);

        doctor.unpublishCamera();
        // Unpublishing reports the same stream bean that was subscribed.
        assertEquals(bean, calls.await("onVideoStreamRemoved").arg(0));
    }

    /**
     * Runs checkMeeting, expects onFailed and returns the failure's message.
     */
    private String failure(String serial, String password) {
        Calls calls = new Calls();
        sdk.checkMeeting(context, serial, password, calls.of(WyCallback.class));
        WyError error = calls.await("onFailed").arg(0);
        return error.message;
    }

    @Test
    public void joinIsRefusedForAnUnknownMeetingAWrongPasswordAndAnUnknownRoom() {
        // Each message is join_failed followed by a reason in parentheses: a code when no password
        // is given, a text for an unknown serial or a wrong password. For example, serial 999999
        // with no password gives join_failed plus "(1001)".
        String failed = context.getString(R.string.join_failed);
        assertEquals(failed + "(1001)", failure("999999", null));
        assertEquals(failed + "(" + context.getString(R.string.meeting_not_found) + ")", failure("999999", "1234"));
        assertEquals(failed + "(" + context.getString(R.string.pwd_error) + ")", failure(SERIAL, "0000"));

        // joinRoom needs a local user; here it is made without checkMeeting, and the join goes
        // straight to the server's base URL with an unknown room.
        sdk.creatLocalUser(true, "nurse", "nurse-device", "nurse", "presenter", "", "Android");
        Calls calls = new Calls();
        sdk.joinRoom(server.baseUrl(), "room-unknown", calls.of(WyCallback.class));
        calls.await("onFailed");
    }

    /**
     * Waits until any recorded onMessageBeanReceived carries the given type, then returns the
     * first such message; other types may arrive before it.
     */
    private static MessageBean received(Calls calls, int type) {
        Meetings.await("a message of type " + type, () -> {
            for (Calls.Call c : calls.named("onMessageBeanReceived")) {
                if (((MessageBean) c.arg(0)).getMsgType() == type) return true;
            }
            return false;
        });
        for (Calls.Call c : calls.named("onMessageBeanReceived")) {
            if (((MessageBean) c.arg(0)).getMsgType() == type) return c.arg(0);
        }
        throw new AssertionError();
    }

    @Test
    public void aMessageReachesOnlyTheUserItIsSentTo() throws Exception {
        Peer doctor = peer("doctor", "presenter");
        Peer student = peer("student", "presenter");
        Calls calls = new Calls();
        join("nurse", "chairman", calls);

        // As chairman the nurse asks the doctor for video, forces the student out and chats with a
        // null target. The peers' checks show that the chat reaches both, each request reaches
        // only its addressee, and all come from nurse.
        sdk.publishUserVideo("doctor", doctor.cameraId);
        sdk.forceLeave("student");
        sdk.sendTextMessage("to all", null);
        assertEquals("to all", doctor.await("chat").body().getString("message"));
        assertEquals("to all", student.await("chat").body().getString("message"));
        Peer.Message publish = doctor.await("publishUserVideo");
        assertEquals("nurse", publish.from);
        assertEquals(doctor.cameraId, publish.body().getString("videoDeviceId"));
        assertTrue(doctor.received("forceLeave").isEmpty());
        assertEquals("nurse", student.await("forceLeave").from);
        assertTrue(student.received("publishUserVideo").isEmpty());

        // The reverse direction: the doctor sends requests addressed to nurse and to student, and
        // a chat to "others".
        PublishBody body = new PublishBody();
        body.setVideoDeviceId("nurse-device");
        doctor.send("publishUserVideo", "nurse", body);
        doctor.send("forceLeave", "student", new PermissionBody());
        doctor.chat("hello", "others");
        // The first message the nurse receives has type 301; the chat arrives as type 302,
        // possibly later, so it is looked up with received.
        assertEquals(301, ((MessageBean) calls.await("onMessageBeanReceived").arg(0)).getMsgType());
        MessageBean bean = received(calls, 302);
        assertEquals("doctor", bean.getFromUser().getUserId());
        assertEquals("hello", bean.getChatBody().getMessage());
        // The video request arrives as publishVideo(true, device, requester); the force-leave
        // addressed to the student never reaches the nurse.
        Calls.Call published = calls.await("publishVideo");
        assertEquals(true, published.arg(0));
        assertEquals("nurse-device", published.arg(1));
        assertEquals("doctor", published.arg(2));
        assertTrue(calls.named("forceLeave").isEmpty());
    }

    @Test
    public void theChairmansControlReachesTheOthers() throws Exception {
        Peer doctor = peer("doctor", "presenter");
        join("nurse", "chairman", new Calls());

        // The chairman state is set from JSON, then surface layout 1 with the doctor's camera. The
        // doctor sees both in one changeChairmanControlStatus message, with layout 1 arriving as
        // "bisection".
        sdk.updaChairmanState(new Gson().fromJson("{\"globalSynchronize\":1,\"autoAudio\":1}", ChairmanDataBean.class));
        UserVideosBean video = new UserVideosBean();
        video.setUserId("doctor");
        video.setVideoDeviceId(doctor.cameraId);
        sdk.updaChairmanState_surface(1, Collections.singletonList(video));
        JSONObject status = doctor.await("changeChairmanControlStatus").body();
        assertEquals("nurse", status.getString("chairmanUserId"));
        assertEquals(1, status.getInt("globalSynchronize"));
        assertEquals("bisection", status.getString("layout"));
        assertEquals(doctor.cameraId, status.getJSONArray("userVideos").getJSONObject(0).getString("videoDeviceId"));

        // A speaker request from the chairman reaches the doctor as applyPermission with type
        // applySpeaker and permission apply.
        sdk.sendToSpeaker(true, "doctor");
        JSONObject permission = doctor.await("applyPermission").body();
        assertEquals("applySpeaker", permission.getString("type"));
        assertEquals("apply", permission.getString("permission"));
    }

    @Test
    public void aChairmansControlReachesTheScreen() throws Exception {
        Peer chairman = peer("doctor", "chairman");
        Calls calls = new Calls();
        join("nurse", "presenter", calls);

        UserVideosBean video = new UserVideosBean();
        video.setUserId("nurse");
        video.setVideoDeviceId("nurse-device");
        ChairmanControlBody body = new ChairmanControlBody();
        body.setIsOpen(1);
        body.setGlobalSynchronize(1);
        body.setChairmanUserId("doctor");
        body.setLayout("mainSub");
        body.setUserVideos(Collections.singletonList(video));
        // A control status with global sync and layout mainSub reaches the nurse as two
        // synVideoSurface calls, the first with an empty list; the test waits for both and checks
        // the second.
        chairman.controlStatus(body);
        Meetings.await("the synced videos", () -> calls.named("synVideoSurface").size() == 2);
        Calls.Call sync = calls.named("synVideoSurface").get(1);
        assertTrue(((List<?>) calls.named("synVideoSurface").get(0).arg(0)).isEmpty());
        List<UserVideosBean> videos = sync.arg(0);
        assertEquals("nurse-device", videos.get(0).getVideoDeviceId());
        assertEquals("mainSub", sync.arg(1));
        assertTrue(sdk.isOtherChaimanSync());

        PermissionBody permission = new PermissionBody();
        permission.setType("applySpeaker");
        permission.setPermission("apply");
        // An applySpeaker request makes the nurse a speaker locally through changeMyRole, and the
        // new role goes back to the chairman in changeUserProperties.
        chairman.send("applyPermission", "nurse", permission);
        assertEquals("speaker", calls.await("changeMyRole").arg(0));
        assertTrue(sdk.isSpeaker());
        Meetings.await("the nurse's role reaching the chairman", () -> {
            for (Peer.Message m : chairman.received("changeUserProperties")) {
                if ("speaker".equals(m.body().optJSONObject("properties").optString("role"))) return true;
            }
            return false;
        });
    }
}
