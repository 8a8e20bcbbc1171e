/*
 * Runs HDMeetig in a 1280x720dp landscape configuration against a local meeting server with one
 * peer that publishes its camera. The single test follows one path: launch, meeting lookup,
 * whiteboard bridge, join, tiles, user list, a chairman action, then chat. It reads what the
 * screen shows from the SurfaceLayoutManager singleton: its ordered tiles and its whiteboard
 * surface, which appears once the meeting has been looked up. tearDown takes the activity through
 * pause, stop and destroy before ending the server and the peer.
 */
package info.emm.weiyicloud.hd;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.PublishBody;
import info.emm.weiyicloud.widget.WySurface;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.SurfaceViewRenderer;

import testsupport.Meetings;
import testsupport.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HD screen's job: HDMeetig.launch with the meeting server's URL and a meeting of its data
 * file; the screen joins once the whiteboard page is ready, shows its camera and the other
 * participant's, lists both with their actions, and chats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HdMeetingActivityTest {
    private MeetingServer server;
    private Peer peer;
    /**
     * Set only once the screen is built, so tearDown skips it if the test failed earlier.
     */
    private ActivityController<HDMeetig> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        Meetings.end(server, peer == null ? Collections.emptyList() : Collections.singletonList(peer));
    }

    @Test
    public void launchJoinsShowsTilesListsUsersAndChats() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        // The meeting's owner (userid of meeting 100001) is its chairman; the device's id is the user id.
        WySdk.getInstance().setHasChirman(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "doctor-1");
        peer = new Peer(server, "room-100001", "nurse-1", "presenter").join().publishCamera();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // launch starts HDMeetig through the host, and the host's recorded intent builds the
        // controller.
        HDMeetig.launch(host, server.baseUrl(), "Doctor", "100001", "1234");
        controller = Robolectric.buildActivity(HDMeetig.class, shadowOf(host).getNextStartedActivity()).setup();
        HDMeetig activity = controller.get();
        SurfaceLayoutManager tiles = SurfaceLayoutManager.getInstance();
        Meetings.await("the meeting looked up", () -> tiles.whiteboardSurface != null);
        // The settle gives an early join time to happen, so the empty tile list that follows means
        // something.
        Meetings.settle(200);
        assertTrue("no join before the whiteboard page is ready", tiles.getOrderedSurfaces().isEmpty());
        // The page calls its bridge on load; a Robolectric WebView runs no script, so call it as the page would.
        Object bridge = shadowOf(tiles.whiteboardSurface.getWebView()).getJavascriptInterface("JSWhitePadInterface");
        Method initCompleted = bridge.getClass().getMethod("initCompleted");
        initCompleted.setAccessible(true);
        initCompleted.invoke(bridge);

        // Own camera in the main slot, the nurse's as a thumbnail; both render frames, and the nurse, asking for ours, sees it.
        Meetings.await("two tiles", () -> tiles.getOrderedSurfaces().size() == 2);
        List<WySurface> shown = tiles.getOrderedSurfaces();
        // The local camera's device id is the user id written twice.
        assertEquals("doctor-1doctor-1", shown.get(0).getDeviceId());
        assertEquals("nurse-1-camera", shown.get(1).getDeviceId());
        // The main tile has no left margin; the thumbnail's positive left margin sets it apart
        // from it.
        assertEquals(0, margins(shown.get(0))[0]);
        assertTrue(margins(shown.get(1))[0] > 0);
        Meetings.await("frames on both tiles", () -> frames(shown.get(0)) > 0 && frames(shown.get(1)) > 0);
        // The peer asks for the doctor's camera by device id, then counts the frames it receives
        // from it.
        PublishBody ask = new PublishBody();
        ask.setVideoDeviceId("doctor-1doctor-1");
        peer.send("publishUserVideo", "doctor-1", ask);
        AtomicLong seen = peer.watch("doctor-1doctor-1");
        Meetings.await("the nurse seeing the doctor", () -> seen.get() > 0);

        // Both in the list; the nurse's row offers the chairman's actions; pinning her reaches her.
        RecyclerView users = activity.findViewById(R.id.hd_meeting_list);
        assertEquals(2, users.getAdapter().getItemCount());
        assertEquals("2", ((TextView) activity.findViewById(R.id.hd_meeting_user_count)).getText().toString());
        // Row 0 is the local user and row 1 the nurse.
        View row = users.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("nurse-1", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        // Clicking the row opens a dialog; for the chairman, all five action buttons must be
        // visible.
        row.findViewById(R.id.item_user_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.video_button, R.id.exchange_chairman_button, R.id.mainspeaker_button, R.id.ondesk_button, R.id.leave_out_button}) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
        // On-desk moves the nurse's tile into slot 0 and sends her an audio publish request with
        // permission apply.
        dialog.findViewById(R.id.ondesk_button).performClick();
        assertEquals("nurse-1-camera", tiles.getOrderedSurfaces().get(0).getDeviceId());
        Peer.Message audio = peer.await("audioPublishOrUnpublish");
        assertEquals("apply", audio.body().getString("permission"));

        // Chat both ways.
        peer.chat("hello doctor", "others");
        RecyclerView chat = activity.findViewById(R.id.meeting_bottom_message_list);
        Meetings.await("the nurse's message shown", () -> chat.getAdapter().getItemCount() == 1);
        EditText input = activity.findViewById(R.id.dialog_bottom_message_edit);
        input.setText("hello nurse");
        activity.findViewById(R.id.dialog_bottom_message_send).performClick();
        assertEquals("hello nurse", peer.await("chat").body().getString("message"));
        Meetings.await("own message shown and input cleared", () -> chat.getAdapter().getItemCount() == 2 && input.length() == 0);
    }

    /**
     * Margins in left, top, right, bottom order; the cast fails unless the tile's layout params
     * are RelativeLayout params.
     */
    private static int[] margins(WySurface tile) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tile.getLayoutParams();
        return new int[]{p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin};
    }

    /**
     * Reads the renderer as the first child of the tile's surface; the cast fails if that child is
     * anything else.
     */
    private static long frames(WySurface tile) {
        return ((SurfaceViewRenderer) tile.getSurface().getChildAt(0)).getFrameCount();
    }
}
