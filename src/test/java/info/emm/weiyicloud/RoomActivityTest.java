/*
 * Drives RoomActivity against a local meeting server with a second participant. One test joins and
 * works through the video, whiteboard-file and screen-share pages; the other checks that a wrong
 * password closes the room. Every screen opened through open is recorded, so end can destroy it
 * after each test before the server and peer are shut down. The first test expects no join until
 * pageLoaded calls the whiteboard bridge, so it checks for that before triggering it. Most steps
 * wait with Meetings.await because the server and peer answer asynchronously.
 */
package info.emm.weiyicloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.widget.WySurface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import testsupport.Meetings;
import testsupport.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
    private MeetingServer server;
    /**
     * Null in the wrong-password test, so end passes an empty peer list then.
     */
    private Peer peer;
    /**
     * Controllers of every screen opened, destroyed in end in the order they were opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void end() {
        // the screens end as the system ends them (the room gives up the SDK's meeting activity)
        for (ActivityController<?> screen : screens) screen.destroy();
        Meetings.end(server, peer == null ? Collections.<Peer>emptyList() : Collections.singletonList(peer));
    }

    /**
     * Builds the activity through setup (create, start, resume) and records its controller for
     * end; the intent is null for a plain host.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private RoomActivity open(Intent started) {
        return open(RoomActivity.class, started);
    }

    /**
     * Returns the first attached fragment of the given class; fails the test with the class's
     * simple name if the room hosts none yet.
     */
    private static <T extends Fragment> T page(RoomActivity room, Class<T> type) {
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Frames drawn so far by the tile's renderer; the waits treat any count above zero as video
     * arriving.
     */
    private static long frames(WySurface surface) {
        return surface.getSurface().getSurfaceViewRenderer().getFrameCount();
    }

    /** The whiteboard page has loaded: it calls its bridge as the page's script does. */
    private static void pageLoaded(RoomActivity room) throws Exception {
        WebView web = room.findViewById(R.id.white_paid_webview);
        Object bridge = shadowOf(web).getJavascriptInterface("JSWhitePadInterface");
        // Looked up by name on the bridge's runtime class; setAccessible lets the call through
        // even when that class is not public.
        Method initCompleted = bridge.getClass().getMethod("initCompleted");
        initCompleted.setAccessible(true);
        initCompleted.invoke(bridge);
    }

    @Test
    public void joinMeetingOpensRoomWithVideosFilesAndSharedScreen() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        peer = new Peer(server, "room-100001", "nurse-1", "presenter").join().publishCamera();
        AppCompatActivity host = open(AppCompatActivity.class, null);
        WySdk.getInstance().joinMeeting(host, server.baseUrl(), "100001", "1234", "doctor-2", "Doctor"); // through Meeting.start
        RoomActivity room = open(shadowOf(host).getNextStartedActivity());
        // The room looks up the meeting asynchronously, and getMeeting stays null until then.
        Meetings.await("the meeting", () -> room.getMeeting() != null);
        Meetings.settle(300);
        // After a 300 ms settle the peer must still not list doctor-2, which shows the join waits
        // for the whiteboard page.
        assertTrue("joined before the whiteboard page loaded", peer.participants.stream().noneMatch(p -> "doctor-2".equals(p.userId)));
        pageLoaded(room);

        // joined: the local camera on the video page, the peer in the user list
        MeetingVideoFragment video = page(room, MeetingVideoFragment.class);
        // The display name given to joinMeeting reaches the peer inside the participant's
        // properties JSON.
        Meetings.await("doctor-2 joined as Doctor", () -> peer.participants.stream().anyMatch(p -> "doctor-2".equals(p.userId) && p.properties.contains("\"username\":\"Doctor\"")));
        Meetings.await("the local video", () -> !video.surfaces.isEmpty() && frames(video.surfaces.get(0)) > 0);
        Meetings.await("the peer in the list", () -> video.userAdapter.getItems().stream().anyMatch(u -> "nurse-1".equals(u.getUserId())));

        // the peer's camera, opened from its row in the user list
        RecyclerView users = video.userListPopup.getContentView().findViewById(R.id.pop_meeting_user_rv);
        // The popup's list is not laid out with the activity, so measuring and laying it out by
        // hand creates the view holders that findViewHolderForAdapterPosition needs.
        users.measure(0, 0);
        users.layout(0, 0, 1000, 1000);
        // The peer's position is found by user id, since this test does not fix the list's order.
        int row = video.userAdapter.getItems().indexOf(video.userAdapter.getItems().stream().filter(u -> "nurse-1".equals(u.getUserId())).findFirst().get());
        users.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.user_video).performClick();
        Meetings.await("the peer's video", () -> video.surfaces.size() == 2 && frames(video.surfaces.get(1)) > 0);
        // The second tile shows the peer's camera, and the peer got a publish request for the same
        // device id.
        assertEquals(peer.cameraId, video.surfaces.get(1).getDeviceId());
        assertEquals(peer.cameraId, peer.await("publishUserVideo").body().optString("videoDeviceId"));

        // the whiteboard's file list from the document API: list, open, delete
        WhitePaidFragment board = page(room, WhitePaidFragment.class);
        // The server's data holds one document; the list waits for it to arrive.
        Meetings.await("the file list", () -> board.fileAdapter.getItemCount() == 1);
        RecyclerView files = board.fileDialog.dialog.findViewById(R.id.user_rv);
        files.measure(0, 0);
        files.layout(0, 0, 1000, 1000);
        View fileRow = files.findViewHolderForAdapterPosition(0).itemView;
        fileRow.findViewById(R.id.file_watch).performClick();
        // Opening a file switches the pager to page 1, the whiteboard, and sends an openFile
        // script to its WebView.
        Meetings.await("the whiteboard page", () -> room.roomViewPager.getCurrentItem() == 1);
        WebView web = room.findViewById(R.id.white_paid_webview);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("openFile"));
        // Delete asks first; the count drops to zero only after the prompt's confirm button.
        fileRow.findViewById(R.id.file_delete).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.dialog_simple_prompt_sure).performClick();
        Meetings.await("the file deleted", () -> board.fileAdapter.getItemCount() == 0);

        // the peer's shared screen on the screen-share page
        peer.publishScreen();
        ScreenShareFragment screen = page(room, ScreenShareFragment.class);
        Meetings.await("the shared screen", () -> frames(screen.screenSurface) > 0);
        assertEquals("nurse-1", screen.screenSurface.getUser().getUserId());

        // joined, the pages' 更多 opens the switcher: from the video page to the whiteboard page
        assertTrue(video.moreButton.isEnabled() && board.moreButton.isEnabled());
        room.roomViewPager.setCurrentItem(0, false);
        video.moreButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 1 selects page 1; performIdentifierAction returns true when the item was
        // handled.
        assertTrue(menu.getMenu().performIdentifierAction(1, 0));
        assertEquals(1, room.roomViewPager.getCurrentItem());
    }

    @Test
    public void wrongPasswordClosesTheRoom() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        Activity host = open(Activity.class, null);
        // Password 0000 differs from 1234, the password the successful join uses, so the lookup is
        // refused.
        Meeting.start(host, server.baseUrl(), "100001", "Doctor", "0000", "doctor-2");
        RoomActivity room = open(shadowOf(host).getNextStartedActivity());
        Meetings.await("the room closing", room::isFinishing);
        // The toast contains the pwd_error text, and the room never gets a meeting.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(host.getString(R.string.pwd_error)));
        assertEquals(null, room.getMeeting());
    }
}
