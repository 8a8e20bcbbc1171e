/*
 * Exercises the screen's overlay panels: chat, invite, participants, network devices and the AI
 * assistant page, each reached by clicking through the screen's buttons. Before each test, join()
 * starts the server, launches through startMeetingWithOptions, has a presenter Peer join and
 * publish a camera, and opens the screen with VISMeetingTest.open. Every test therefore starts
 * already in the room with peer-1 listed, and tearDown undoes this in reverse order. Results are
 * checked on both sides: on the screen's views and shadow state, and on the messages the Peer
 * received or awaited.
 */
package meeting.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import app.meeting.MeetingManager;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.vismed.VISMeeting;
import info.emm.weiyicloud.vismed.VISMeetingTest;
import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.Meetings;
import testsupport.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay jobs of the VISMeeting screen, joined through MeetingManager's launcher with a peer in the room. */
@RunWith(RobolectricTestRunner.class)
public class MeetingOverlayManagerTest {
    private MeetingServer server;
    private Peer peer;
    private ActivityController<VISMeeting> controller;
    private VISMeeting screen;

    @Before
    public void join() throws Exception {
        server = Meetings.startWithSdk(Meetings.DEFAULT_DATA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingManager.getInstance().startMeetingWithOptions(host, server.baseUrl(), null, "100001", "1234", "doctor-9",
                true, true, false, false, false, 0, null, null, false);
        // The peer joins and publishes before the screen opens, because open blocks until peer-1
        // is in the screen's room list.
        peer = new Peer(server, "room-100001", "peer-1", "presenter").join().publishCamera();
        controller = VISMeetingTest.open(shadowOf(host).getNextStartedActivity(), "peer-1");
        screen = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (peer != null) peer.leave();
        Meetings.end(server);
    }

    /**
     * T is inferred from the assignment at the call site, so a wrong view type fails there with a
     * ClassCastException; a missing view fails with its resource entry name.
     */
    private <T extends View> T view(int id) {
        T v = screen.findViewById(id);
        assertNotNull("view " + screen.getResources().getResourceEntryName(id), v);
        return v;
    }

    private void click(int id) {
        // Idling the main looper runs work the click posted, so a panel it opens exists before the
        // next lookup.
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Whether a view on the screen shows text. */
    private boolean shows(String text) {
        // The decor view covers the whole activity window; dialogs have their own windows and are
        // not searched.
        return VISMeetingTest.shows(screen.getWindow().getDecorView(), text);
    }

    /** The list's row at position, laid out. */
    private static ViewGroup row(RecyclerView list, int position) {
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out first. The 4000-pixel height leaves room for every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Null when nothing is bound at that position, for example a position past the end of the
        // adapter.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : (ViewGroup) holder.itemView;
    }

    @Test
    public void chatSendsAndReceivesWithEmoji() {
        click(R.id.mu_meeting_apps);
        click(R.id.mu_app_message);
        // Sending with an empty input shows the message_is_none notice instead of sending.
        click(R.id.mu_chat_send);
        assertTrue(shows(screen.getString(R.string.message_is_none)));
        EditText input = view(R.id.mu_chat_input);
        input.setText("hello peer");
        click(R.id.mu_chat_send);
        Meetings.await("peer receiving the text", () -> !peer.received("chat").isEmpty());
        assertEquals("hello peer", peer.received("chat").get(0).body().optString("message"));
        // The input is cleared only after a send, so the wait follows the peer's receipt.
        Meetings.await("input cleared", () -> input.getText().length() == 0);

        click(R.id.mu_chat_emoji_btn);
        ViewGroup emojis = view(R.id.mu_chat_emoji_view);
        // The first emoji inserts an image span into the input. Its text goes out as the bracketed
        // token, here "[smile]".
        emojis.getChildAt(0).performClick();
        assertTrue(((Spanned) input.getText()).getSpans(0, input.length(), ImageSpan.class).length == 1);
        click(R.id.mu_chat_send);
        Meetings.await("peer receiving the emoji", () -> peer.received("chat").size() == 2);
        assertEquals("[smile]", peer.received("chat").get(1).body().optString("message"));

        peer.chat("hi [heart]", "others");
        RecyclerView list = view(R.id.mu_chat_list);
        // Three items: the two messages sent above plus the one from the peer.
        Meetings.await("the peer's message listed", () -> list.getAdapter().getItemCount() == 3);
        TextView text = row(list, 2).findViewById(R.id.msg_text);
        assertEquals("hi [heart]", text.getText().toString());
        // Incoming text keeps its "[heart]" token and gets one image span over it.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
        // The row's time_text view shows the sender's id, peer-1.
        assertEquals("peer-1", ((TextView) row(list, 2).findViewById(R.id.time_text)).getText().toString());
    }

    @Test
    public void inviteCopiesTheLinkFromTheApiBase() {
        click(R.id.mu_meeting_apps);
        click(R.id.mu_app_invite);
        click(R.id.mu_invite_copy);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        String[] lines = clipboard.getPrimaryClip().getItemAt(0).getText().toString().split("\n");
        assertEquals("100001", lines[1]);
        assertEquals(server.baseUrl() + "/100001", lines[2]);
    }

    @Test
    public void participantsListTurnsAParticipantsVideoOffAndOn() {
        click(R.id.mu_meeting_participants);
        RecyclerView list = view(R.id.mu_participants_list);
        ViewGroup peerRow = null;
        // Scans every row for the one named peer-1, since the order of participants in the list is
        // not fixed here.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ViewGroup row = row(list, i);
            if ("peer-1".equals(((TextView) row.findViewById(R.id.mu_user_name)).getText().toString())) peerRow = row;
        }
        assertNotNull("the peer's row", peerRow);
        assertNotNull(screen.getSurface(peer.cameraId));

        ImageView icon = peerRow.findViewById(R.id.mu_user_video);
        // The shadow drawable records its source resource, so the icon's state is compared by
        // resource id.
        assertEquals(R.drawable.mu_ic_user_video, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        // Switching the video off is a request to the peer, which names the camera in
        // videoDeviceId, and the peer's tile leaves the screen.
        Meetings.await("peer asked to stop its camera", () -> !peer.received("unPublishUserVideo").isEmpty());
        assertEquals(peer.cameraId, peer.received("unPublishUserVideo").get(0).body().optString("videoDeviceId"));
        assertNull(screen.getSurface(peer.cameraId));
        assertEquals(R.drawable.mu_ic_user_video_closed, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        // The wait is for the second publishUserVideo message at the peer, which the second click
        // asks for.
        Meetings.await("peer asked to publish again", () -> peer.received("publishUserVideo").size() == 2);
        Meetings.await("the peer's camera shown again", () -> screen.getSurface(peer.cameraId) != null
                && screen.getSurface(peer.cameraId).getSurface().getSurfaceViewRenderer().getFrameCount() > 0);
        assertEquals(R.drawable.mu_ic_user_video, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void networkSheetPreviewsAndSavesADeviceForTheUser() throws Exception {
        click(R.id.mu_meeting_apps);
        click(R.id.mu_app_network);
        click(R.id.mu_network_add);
        ViewGroup row = row(view(R.id.mu_network_list), 0);
        EditText number = row.findViewById(R.id.mu_rtmp_number);
        EditText name = row.findViewById(R.id.mu_rtmp_name);
        EditText key = row.findViewById(R.id.mu_rtmp_key);
        number.setText("EQ9999");
        // The Done action on the number field starts the lookup; an unknown number, such as
        // EQ9999, shows the not-found text.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Meetings.await("an unknown device reported", () -> shows(screen.getString(R.string.mu_rtmp_device_not_found)));
        number.setText("EQ1001");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A known number fills the name field from the lookup result.
        Meetings.await("the device looked up", () -> "Ward camera".equals(name.getText().toString()));
        key.setText("ward");
        key.onEditorAction(EditorInfo.IME_ACTION_DONE);
        row.findViewById(R.id.mu_rtmp_enable).performClick();

        row.findViewById(R.id.mu_rtmp_preview).performClick();
        PlayerView playerView = view(R.id.mu_network_preview_view);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        String pushUrl = "rtmp://" + server.baseUrl().replaceFirst("^https?://", "") + "/live/ward1";
        assertEquals(pushUrl, playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        // A second, empty row is added before OK, yet only one device is saved: the filled one,
        // keyed "ward".
        click(R.id.mu_network_add);
        click(R.id.mu_network_ok);
        assertEquals(1, MeetingManager.getInstance().getRtmpDevices().size());
        assertEquals("ward", MeetingManager.getInstance().getRtmpDevices().get(0).getKey());
        // Saving also changes the user's properties, which carry rtmptt- followed by the user id
        // and the key, and the peer sees that change.
        Peer.Message status = peer.await("changeUserProperties");
        assertTrue(status.body().getJSONObject("properties").toString(), status.body().getJSONObject("properties").toString()
                .contains("rtmptt-doctor-9ward"));
    }

    @Test
    public void aiPanelSendsThePromptThroughTheBridge() throws Exception {
        click(R.id.mu_meeting_apps);
        click(R.id.mu_app_ai_assistant);
        WebView page = view(R.id.mu_ai_webview);
        // Opening the panel loads the bundled asset page into the WebView.
        assertEquals("file:///android_asset/ai-assistant/index.html", shadowOf(page).getLastLoadedUrl());
        // The page's ready call makes the screen evaluate onInit with a context that includes the
        // serial 100001.
        VISMeetingTest.callJs(page, "JSAiAssistantInterface", "ready");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript()
                .startsWith("window.AiAssistantNative && AiAssistantNative.onInit(") && shadowOf(page).getLastEvaluatedJavascript().contains("100001"));

        click(R.id.mu_ai_prompt_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mu_ai_prompt_input)).setText("Summarise the case");
        dialog.findViewById(R.id.mu_ai_prompt_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The prompt goes to the page as a JSON string, escaped again inside a JavaScript string
        // literal.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript()
                .contains("onCustomPromptChanged(\"{\\\"prompt\\\":\\\"Summarise the case\\\"}\")"));
        // The prompt is also kept on the screen, as customPrompt in the AI context it builds.
        assertEquals("Summarise the case", screen.buildAiContext().getString("customPrompt"));

        // A message the page sends through the bridge reaches the peer as aiSupport, with msg and
        // userId unchanged.
        VISMeetingTest.callJs(page, "JSAiAssistantInterface", "sendAiSupport",
                "{\"action\":\"message\",\"userId\":\"doctor-9\",\"msg\":\"Summarise the case\"}");
        Peer.Message message = peer.await("aiSupport");
        assertEquals("Summarise the case", message.body().getString("msg"));
        assertEquals("doctor-9", message.body().getString("userId"));
    }
}
