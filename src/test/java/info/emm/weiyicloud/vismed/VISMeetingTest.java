/*
 * Drives the VISMeeting screen against a meeting server started with the SDK and a scripted Peer
 * in the same room. Each launcher (MeetingManager's start calls or VisPlugin's "join" event)
 * leaves an Intent on a host activity. open() builds the screen from that Intent, plays the
 * whiteboard page's initCompleted through the WebView's JavaScript interface, and waits until the
 * peer is listed. Each test fills server, peer and controller as it needs them, and tearDown
 * releases whichever were set. The public static helpers callJs, user, open and shows are reused
 * by other screen tests.
 */
package info.emm.weiyicloud.vismed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import app.meeting.MeetingManager;

import com.alibaba.fastjson.JSONObject;
import com.brasalio.vis_mobile.VisPlugin;

import conference.RemoteParticipant;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.RemoteUser;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;

import testsupport.Meetings;
import testsupport.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VISMeeting screen opened by MeetingManager's launchers and by VisPlugin's join, with a peer in the room. */
@RunWith(RobolectricTestRunner.class)
public class VISMeetingTest {
    private MeetingServer server;
    private Peer peer;
    /**
     * Stays null in tests that never build the screen, such as
     * launchersOpenVisMeetingWithTheirArguments, so tearDown checks it before destroying.
     */
    private ActivityController<VISMeeting> controller;

    @After
    public void tearDown() {
        // The screen goes first, then the peer leaves, and only then does the server stop, so
        // neither side is left talking to a stopped server.
        if (controller != null) controller.pause().stop().destroy();
        if (peer != null) peer.leave();
        Meetings.end(server);
    }

    /** Calls a method of the JavaScript interface name as the page would. */
    public static void callJs(WebView view, String name, String method, String... args) throws Exception {
        // The shadow WebView hands back the object the screen registered under name, whose
        // concrete class is not known here, so its method is looked up by reflection.
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        // Every argument is passed as a String, so the method found must take exactly args.length
        // String parameters; with no args, as for initCompleted, a no-argument method is looked
        // up.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the call go through even when the bridge object's class is not itself accessible
        // from this package, for example an inner class of the screen.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /**
     * Linear search of the screen's remote users by id; null when absent, which open uses as its
     * wait condition.
     */
    public static RemoteUser user(VISMeeting screen, String userId) {
        for (RemoteUser u : screen.getRemoteUsers()) if (userId.equals(u.getUserId())) return u;
        return null;
    }

    /**
     * Builds the screen from the intent a launcher started, plays the whiteboard page's
     * initCompleted (the room is joined only after it) and waits until peerId is in the room list.
     * End it with controller.pause().stop().destroy(): WySdk keeps the screen until it is destroyed.
     */
    public static ActivityController<VISMeeting> open(Intent intent, String peerId) throws Exception {
        // setup() takes the activity through create, start and resume, as a real launch would.
        ActivityController<VISMeeting> controller = Robolectric.buildActivity(VISMeeting.class, intent).setup();
        VISMeeting screen = controller.get();
        Meetings.await("meeting loaded", () -> screen.getSurface("whiteboard") != null);
        // The short settle gives an early join time to show up, so the next assertion proves the
        // join really waits for initCompleted.
        Meetings.settle(100);
        assertTrue("joined before the whiteboard page was ready", screen.getRemoteUsers().isEmpty());
        // The page's ready signal, played by hand because no page script runs here; only after it
        // does the screen join the room.
        callJs(screen.getSurface("whiteboard").getWebView(), "JSWhitePadInterface", "initCompleted");
        Meetings.await("joined with " + peerId, () -> user(screen, peerId) != null);
        return controller;
    }

    /**
     * True once the peer's participant list holds userId, meaning the server relayed the screen's
     * join to the other side.
     */
    private boolean peerSees(String userId) {
        for (RemoteParticipant p : peer.participants) if (userId.equals(p.userId)) return true;
        return false;
    }

    @Test
    public void launcherJoinsTheMeeting() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The password "1234" joins; the same call with "0000" ends in a password error in
        // aWrongPasswordEndsTheScreenWithTheReason.
        MeetingManager.getInstance().startMeetingWithOptions(host, server.baseUrl(), null, "100001", "1234", "doctor-9",
                true, true, false, false, false, 0, null, null, false);
        // Robolectric records the started activity instead of launching it, so the test takes the
        // Intent and builds the screen itself through open.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The peer's room name carries the serial passed to the launcher, and the peer joins
        // before open so open has someone to wait for.
        peer = new Peer(server, "room-100001", "peer-1", "presenter").join().publishCamera();
        controller = open(intent, "peer-1");
        VISMeeting screen = controller.get();
        Meetings.await("the peer seeing the screen's user", () -> peerSees("doctor-9"));
        // A frame count above zero shows that video actually reached the renderer, not just that a
        // tile was created for the camera.
        Meetings.await("the peer's camera on the stage", () -> screen.getSurface(peer.cameraId) != null
                && screen.getSurface(peer.cameraId).getSurface().getSurfaceViewRenderer().getFrameCount() > 0);
    }

    @Test
    public void pluginJoinOpensVisMeeting() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VisPlugin plugin = new VisPlugin();
        // Both instance fields point at one object bound to host, so the activity the plugin
        // starts shows up on host's shadow.
        plugin.mUniSDKInstance = plugin.mWXSDKInstance = new UniSDKInstance(host);
        JSONObject join = new JSONObject();
        join.put("method", "join");
        join.put("url", server.baseUrl());
        join.put("serial", "100002");
        join.put("userId", "nurse-7");
        join.put("nickName", "Nurse Seven");
        join.put("video", true);
        join.put("audio", true);
        join.put("speaker", true);
        join.put("isMeeting", true);
        // The "call" event carries method "join"; its result callback is ignored because the test
        // checks the started Intent instead.
        plugin.sendNativeEvent("call", join, r -> { });
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VISMeeting.class.getName(), intent.getComponent().getClassName());
        peer = new Peer(server, "room-100002", "peer-1", "presenter").join().publishCamera();
        controller = open(intent, "peer-1");
        Meetings.await("the peer seeing the screen's user", () -> peerSees("nurse-7"));
    }

    @Test
    public void launchersOpenVisMeetingWithTheirArguments() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingManager manager = MeetingManager.getInstance();
        // With no user id, this launcher leaves USERID unset and turns all three flags on.
        manager.startMeeting(host, "http://a.invalid", null, "100001", "1234");
        assertLaunched(host, "http://a.invalid", "100001", "1234", null, "true true true");
        // Its false flag does not reach any of the three checked extras, which still read "true
        // true true".
        manager.startMeetingWithFlag(host, "http://b.invalid", "100002", "5555", false);
        assertLaunched(host, "http://b.invalid", "100002", "5555", null, "true true true");
        manager.startMeetingWithOptions(host, "http://c.invalid", null, "100003", "7777", "doctor-9",
                false, true, false, true, false, 0, null, null, false);
        assertLaunched(host, "http://c.invalid", "100003", "7777", "doctor-9", "false true false");
        // Going by the two option calls asserted here, the first, second and fifth booleans come
        // out as OPENAUDIO, HASVIDEO and ISMEETING.
        manager.startMeetingWithOptionsEx(host, "http://d.invalid", null, "100001", "8888", "nurse-7",
                true, false, false, false, true, 0, null, null, false, false, null);
        assertLaunched(host, "http://d.invalid", "100001", "8888", "nurse-7", "true false true");
        assertTrue(WySdk.getInstance().setHasChirman());
    }

    /** flags: OPENAUDIO HASVIDEO ISMEETING. */
    private static void assertLaunched(Activity host, String url, String serial, String sig, String userId, String flags) {
        // Each call takes the next recorded Intent, so it must follow exactly one launch, in
        // launch order.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VISMeeting.class.getName(), intent.getComponent().getClassName());
        // The URL is checked on WySdk, not on the Intent: the launcher stores it in the SDK.
        assertEquals(url, WySdk.getInstance().getApiUrl());
        assertEquals(serial, intent.getStringExtra("serial"));
        assertEquals(sig, intent.getStringExtra("SIG"));
        assertEquals(userId, intent.getStringExtra("USERID"));
        // The three flags are joined into one string, so a failure shows all of them at once, for
        // example "false true false".
        assertEquals(flags, intent.getBooleanExtra("OPENAUDIO", false) + " " + intent.getBooleanExtra("HASVIDEO", false)
                + " " + intent.getBooleanExtra("ISMEETING", false));
    }

    @Test
    public void aWrongPasswordEndsTheScreenWithTheReason() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingManager.getInstance().startMeetingWithOptions(host, server.baseUrl(), null, "100001", "0000", "doctor-9",
                true, true, false, false, false, 0, null, null, false);
        // No initCompleted is played here, yet the failure reason still appears, so the password
        // check does not wait for the whiteboard handshake.
        controller = Robolectric.buildActivity(VISMeeting.class, shadowOf(host).getNextStartedActivity()).setup();
        VISMeeting screen = controller.get();
        // The expected text is the join-failed string followed by the password-error string in
        // parentheses.
        String reason = screen.getString(R.string.join_failed) + "(" + screen.getString(R.string.pwd_error) + ")";
        Meetings.await("the reason shown", () -> shows(screen.findViewById(R.id.mu_meeting_root), reason));
        assertFalse(screen.isFinishing());
        // Advancing the main looper's clock by 1.5 s runs the delayed work that finishes the
        // screen, after the reason has stayed visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(screen.isFinishing());
    }

    /** Whether view or a view in it shows text. */
    public static boolean shows(View view, String text) {
        // Exact text match on any TextView, which also covers Button and EditText, which extend
        // it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            // Depth-first over the children; leaves that are not TextViews, and empty groups,
            // yield false.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
