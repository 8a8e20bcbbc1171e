/*
 * Drives the VisMedActivity meeting screen under Robolectric against a local meeting server and a
 * scripted second participant, the Peer. The tests read what the Peer is sent, which streams it
 * gets or loses, and who leaves. open has VisPlugin start the join and builds the screen from the
 * intent it recorded. join then plays the whiteboard page's initCompleted and waits for the local
 * camera's tile. Private fields are reached through field, buttons pressed through click, and
 * waits go through Meetings.await. end undoes global changes (container answer, screen-share item,
 * crash handler) and fails the test if any thread crashed.
 */
package info.emm.weiyicloud.vismed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.net.Uri;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import audio.AudioCapture;

import com.brasalio.vis_mobile.VisPlugin;
import com.google.gson.Gson;

import customdialog.CustomDialog;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.ChairmanControlBody;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.PermissionBody;
import info.emm.weiyicloud.model.PublishBody;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.service.ScreenCaptureService;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.vismed.view.MDTWebView;
import info.emm.weiyicloud.widget.WySurface;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import meetingserver.MeetingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import soltevex.ContainerDetector;

import testsupport.Meetings;
import testsupport.Peer;

import wyasr.Wyasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VisMedActivity meeting screen, each job from VisPlugin's join (sendNativeEvent "call" with
 * method "join", isMeeting false) against the meeting-server and RTC stand-ins, with a second
 * participant (testsupport.Peer, doctor-2) in the room from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class VisMedActivityTest {
    /**
     * The peer joins ROOM, room- plus the serial, i.e. room-100001; USER is the user id the join
     * sends.
     */
    static final String SERIAL = "100001", ROOM = "room-" + SERIAL, USER = "nurse-1";
    MeetingServer server;
    Peer peer;
    /**
     * open reads this when the peer joins, so a test needing another role sets it before join.
     */
    String peerRole = "presenter";
    /**
     * Filled by the crash handler open installs, which may run on any thread, hence a
     * copy-on-write list.
     */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler jvmHandler;
    ActivityController<VisMedActivity> controller;
    VisMedActivity activity;

    /**
     * The host's join (VisPlugin.sendNativeEvent "call"/"join", as the uni-app page sends it) with
     * the peer already in the room, and the started screen built to resumed.
     */
    VisMedActivity open(String serial, boolean video, boolean audio) throws Exception {
        // A new meeting server for each test, with the default data; end stops it.
        server = Meetings.start(Meetings.DEFAULT_DATA);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VisPlugin plugin = new VisPlugin();
        // Both instance fields get the same instance, built around a plain host activity.
        plugin.mUniSDKInstance = plugin.mWXSDKInstance = new UniSDKInstance(host);
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("method", "join");
        data.put("url", server.baseUrl());
        data.put("serial", serial);
        data.put("userId", USER);
        data.put("nickName", "Nurse");
        data.put("video", video);
        data.put("audio", audio);
        data.put("speaker", true);
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler(); // before WySdk.init installs the crash reporter's
        // The reply is ignored; what counts is the activity start the join records on host.
        plugin.sendNativeEvent("call", data, r -> { });
        Intent intent = shadowOf(host).getNextStartedActivity();
        // a crash on any thread fails the test (the crash reporter WySdk.init installs would end the JVM)
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        shadowOf(host).getNextStartedActivityForResult(); // the same start, also recorded there
        // The peer is in the room and publishing its camera before the screen is even built.
        peer = new Peer(server, ROOM, "doctor-2", peerRole).join().publishCamera();
        // The screen is built from exactly the intent the plug-in started.
        controller = Robolectric.buildActivity(VisMedActivity.class, intent).setup();
        return activity = controller.get();
    }

    /** Opens the screen and joins: the whiteboard page reports initCompleted as it would on load. */
    VisMedActivity join(boolean video, boolean audio) throws Exception {
        open(SERIAL, video, audio);
        // The whiteboard surface appears later, so initCompleted can only be called once it
        // exists.
        Meetings.await("the whiteboard page", () -> activity.whiteboardSurface != null);
        Object bridge = shadowOf(activity.whiteboardSurface.getWebView()).getJavascriptInterface("JSWhitePadInterface");
        // Invokes the page's bridge method just as the loaded page would.
        call(bridge, "initCompleted");
        // The local camera's tile is keyed by activity.deviceId.
        Meetings.await("the local camera's tile", () -> activity.getSurface(activity.deviceId) != null);
        return activity;
    }

    VisMedActivity join() throws Exception {
        return join(true, true);
    }

    @After
    public void end() throws Exception {
        // The screen is taken down before the server goes away.
        if (controller != null) controller.pause().stop().destroy();
        // The peer, if one was created, is ended along with the server.
        if (server != null) Meetings.end(server, peer == null ? Collections.emptyList() : Collections.singletonList(peer));
        container(null);
        // Restores the SDK's default of hiding the screen-share item, which
        // sharesTheScreenUntilStopped turns off.
        WySdk.getInstance().hideScreenShare(true);
        if (jvmHandler != null) Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // The first collected crash is thrown, ending the loop, with the crash as its cause.
        for (Throwable crash : crashes) throw new AssertionError("crashed on a thread", crash);
    }

    @Test
    public void joinPublishesCameraAndMicAsAsked() throws Exception {
        join();
        PublishBody ask = new PublishBody();
        ask.setVideoDeviceId(activity.deviceId);
        // The peer asks the screen to publish the camera under its device id.
        peer.send("publishUserVideo", USER, ask);
        // watch counts the frames the peer receives from that device; more than 3 shows a live
        // stream.
        AtomicLong frames = peer.watch(activity.deviceId);
        Meetings.await("frames of the screen's camera", () -> frames.get() > 3);
        // Audio streams are told apart by their type attribute, audio.
        Meetings.await("the screen's microphone", () -> peer.streams.stream().anyMatch(s -> "audio".equals(s.getAttributes().get("type"))));
        // The camera button is selected while the camera is on.
        assertTrue(this.<View>field("cameraButton").isSelected());
    }

    @Test
    public void joinWithCameraAndMicOffKeepsThemOff() throws Exception {
        join(false, false);
        PublishBody ask = new PublishBody();
        ask.setVideoDeviceId(activity.deviceId);
        peer.send("publishUserVideo", USER, ask);
        // Nothing is expected to happen, so the test lets 500 ms pass and then checks that nothing
        // was published.
        Meetings.settle(500);
        assertFalse(this.<View>field("cameraButton").isSelected());
        assertFalse(WySdk.getInstance().isCameraEnabled());
        assertFalse(WySdk.getInstance().hasmAudio());
        assertTrue(peer.streams.stream().noneMatch(s -> "audio".equals(s.getAttributes().get("type"))));
    }

    @Test
    public void joiningAnUnknownMeetingClosesTheScreenWithTheReason() throws Exception {
        // 999999 is a serial the server does not know.
        open("999999", true, true);
        Meetings.await("the screen closed", activity::isFinishing);
        assertEquals("加入失败(1001)", ShadowToast.getTextOfLatestToast()); // the server: no such meeting
    }

    @Test
    public void remoteVideoShowsInATile() throws Exception {
        join();
        // The peer's tile is keyed by the peer's camera id.
        Meetings.await("the peer's tile", () -> activity.getSurface(peer.cameraId) != null);
        WySurface tile = activity.getSurface(peer.cameraId);
        // The renderer's frame count shows frames being drawn, not just that the tile exists.
        Meetings.await("frames on the peer's tile", () -> tile.getSurface().getSurfaceViewRenderer().getFrameCount() > 3);
    }

    @Test
    public void layoutSwitchesBetweenSpeakerAndGrid() throws Exception {
        join();
        Meetings.await("the peer's tile", () -> activity.getSurface(peer.cameraId) != null);
        // Index 0 of surfaces is the main tile, and the rest are thumbnails.
        List<WySurface> surfaces = field("surfaces");
        ViewGroup main = field("mainVideoContainer"), grid = field("fullScreenContainer");
        assertSame(main, surfaces.get(0).getParent());
        // A thumbnail sits one level down inside thumbnailList, so the check goes to its parent's
        // parent.
        assertSame(field("thumbnailList"), surfaces.get(1).getParent().getParent());
        // The layout toggle lives in the More popup, which has to be opened first each time.
        click("bottomMoreButton");
        click("layoutToggleText");
        // In the grid both tiles hang directly off fullScreenContainer, and toggling again puts
        // the first back in the main container.
        assertSame(grid, surfaces.get(0).getParent());
        assertSame(grid, surfaces.get(1).getParent());
        click("bottomMoreButton");
        click("layoutToggleText");
        assertSame(main, surfaces.get(0).getParent());
    }

    @Test
    public void draggingAThumbnailOntoTheMainTileSwapsThem() throws Exception {
        join();
        Meetings.await("the peer's tile", () -> activity.getSurface(peer.cameraId) != null);
        List<WySurface> surfaces = field("surfaces");
        WySurface local = surfaces.get(0), thumb = surfaces.get(1);
        // Screen positions only mean something once layout has run.
        Meetings.await("the tiles laid out", () -> local.getWidth() > 0 && thumb.getWidth() > 0);
        // Both rectangles are in screen coordinates; touch converts them to the thumbnail's own.
        Rect from = rect(thumb), to = rect(local);
        long down = SystemClock.uptimeMillis();
        // All three events share one down time, so they form a single gesture.
        touch(thumb, down, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        // Idling past the long-press timeout turns the press into a drag.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        // Moving to the main tile's centre and lifting there drops the thumbnail on it.
        touch(thumb, down, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY());
        touch(thumb, down, MotionEvent.ACTION_UP, to.centerX(), to.centerY());
        // The dragged thumbnail has become index 0, the main tile.
        assertSame(thumb, surfaces.get(0));
        assertSame(field("mainVideoContainer"), thumb.getParent());
    }

    @Test
    public void inAContainerThePipButtonShowsTheFloatWindowWhoseTapReturns() throws Exception {
        // Forces the container check's answer to inside, and the overlay permission is granted up
        // front.
        container(true);
        ShadowSettings.setCanDrawOverlays(true);
        join();
        // Inside a container the PiP button shows a float window rather than system
        // picture-in-picture.
        click("pipButton");
        FloatView floatView = field("floatView");
        assertEquals(View.VISIBLE, floatView.getVisibility());
        // The float window carries the nickname sent in the join.
        assertEquals("Nurse", ((TextView) floatView.findViewById(R.id.float_user_name)).getText().toString());
        // Tapping it hides it again.
        floatView.performClick();
        assertEquals(View.GONE, floatView.getVisibility());
    }

    @Test
    public void withoutTheOverlayPermissionThePipButtonAsksForItAndShowsTheFloatWindowOnceGranted() throws Exception {
        container(true);
        join();
        click("pipButton");
        // Without the overlay permission the PiP button first shows a prompt; its confirm button
        // opens the system's overlay settings for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_simple_prompt_sure).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // No float window exists while the permission is missing.
        assertNull(this.<FloatView>field("floatView"));
        ShadowSettings.setCanDrawOverlays(true); // granted in the system's settings screen
        // The float window appears although the result is RESULT_CANCELED, so the screen decides
        // by checking the permission again, not by the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, this.<FloatView>field("floatView").getVisibility());
    }

    @Test
    public void outsideAContainerThePipButtonEntersPictureInPictureWithTheMainTile() throws Exception {
        // System picture-in-picture needs the device to report the feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // The container check answers outside.
        container(false);
        join();
        WySurface main = this.<List<WySurface>>field("surfaces").get(0);
        click("pipButton");
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true); // the system, once the window is small
        // In picture-in-picture the main tile moves into contentLayout.
        assertSame(field("contentLayout"), main.getParent());
        activity.onPictureInPictureModeChanged(false); // back to full screen
        ViewGroup mainContainer = field("mainVideoContainer");
        // The move back happens later, so the test waits for it.
        Meetings.await("the main tile back in place", () -> main.getParent() == mainContainer);
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        join();
        // The peer's chat goes to others, everyone but the peer.
        peer.chat("blood pressure 120/80", "others");
        View dot = field("chatNoticeView");
        // An unread message shows the chat dot.
        Meetings.await("the unread dot", () -> dot.getVisibility() == View.VISIBLE);
        click("bottomMoreButton");
        click("messageText");
        // Opening the chat hides the dot as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        RecyclerView list = field("messageList");
        Meetings.await("the message shown", () -> list.getChildCount() == 1);
        assertEquals("blood pressure 120/80", ((TextView) list.getChildAt(0).findViewById(R.id.msg_text)).getText().toString());
        EditText edit = field("messageEdit");
        // Surrounding spaces are trimmed before sending, and the box is cleared afterwards.
        edit.setText(" noted ");
        click("sendText");
        assertEquals("noted", peer.await("chat").body().getString("message"));
        Meetings.await("the sent message shown", () -> list.getChildCount() == 2);
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void participantListShowsTheChairmanWhoseSyncAndMuteApply() throws Exception {
        // Set before join, so the peer joins as chairman.
        peerRole = "chairman";
        join();
        // audioLevelView opens the participant list.
        click("audioLevelView");
        RecyclerView list = field("userList");
        Meetings.await("both participants listed", () -> list.getChildCount() == 2);
        // Row 0 is the local user without a role badge; row 1, the chairman, shows one.
        assertEquals("Nurse", ((TextView) list.getChildAt(0).findViewById(R.id.vis_user_name)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.vis_user_role).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.vis_user_role).getVisibility());
        // the chairman syncs everyone's layout: a grid, its camera first
        ChairmanControlBody status = new ChairmanControlBody();
        status.setIsOpen(1);
        status.setAutoAudio(1);
        status.setGlobalSynchronize(1);
        status.setLayout("grid");
        status.setUserVideos(Arrays.asList(video(peer.userId, peer.cameraId), video(USER, activity.deviceId)));
        peer.controlStatus(status);
        List<WySurface> surfaces = field("surfaces");
        // The synced order puts the peer's camera at index 0.
        Meetings.await("the chairman's layout", () -> surfaces.size() == 2 && surfaces.get(0).getDeviceId().equals(peer.cameraId));
        assertSame(field("fullScreenContainer"), surfaces.get(0).getParent());
        click("bottomMoreButton");
        // While the chairman syncs, the local toggle is refused with the chairman_limit tip, and
        // the grid stays.
        click("layoutToggleText");
        assertEquals(activity.getString(R.string.chairman_limit), this.<TextView>field("tipText").getText().toString());
        assertSame(field("fullScreenContainer"), surfaces.get(0).getParent());
        // and mutes the screen's microphone
        PermissionBody mute = new PermissionBody();
        // Permission cancel takes back the microphone, and the peer sees the audio stream removed.
        mute.setPermission("cancel");
        peer.send("audioPublishOrUnpublish", USER, mute);
        Meetings.await("the microphone unpublished", () -> peer.removed.stream().anyMatch(s -> "audio".equals(s.getAttributes().get("type"))));
        // and sends the screen out of the meeting
        peer.send("forceLeave", USER, new PermissionBody());
        Meetings.await("the screen closed", activity::isFinishing);
        Meetings.await("the peer seeing it leave", () -> peer.left.contains(USER));
    }

    @Test
    public void aDocumentOpenedByThePeerShowsOnTheWhiteboardAsTheMainTile() throws Exception {
        join();
        // The document is read straight from the server's file list for this serial, and its first
        // file is used.
        JSONObject doc = new JSONObject(get("/ClientAPI/getmeetingfile?serial=" + SERIAL)).getJSONArray("meetingfile").getJSONObject(0);
        // The peer opens that file at index 2 for everyone else.
        peer.send("openFile", "others", new Gson().fromJson(new JSONObject().put("fileid", doc.getString("fileid")).put("index", 2).toString(), Object.class));
        List<WySurface> surfaces = field("surfaces");
        Meetings.await("the whiteboard as the main tile", () -> surfaces.get(0) == activity.whiteboardSurface);
        assertSame(field("mainVideoContainer"), activity.whiteboardSurface.getParent());
        // The page is told to open the same file id through GLOBAL.phone.openFile.
        assertTrue(shadowOf(activity.whiteboardSurface.getWebView()).getLastEvaluatedJavascript()
                .startsWith("javascript:GLOBAL.phone.openFile({\"fileid\":\"" + doc.getString("fileid") + "\""));
    }

    @Test
    public void sharesTheScreenUntilStopped() throws Exception {
        WySdk.getInstance().hideScreenShare(false); // the host's choice; the SDK hides the item by default
        join();
        click("bottomMoreButton");
        click("shareButton");
        // The share button asks for screen capture with an activity for result; granting it with
        // RESULT_OK leads to the capture service being started.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // the system starts the capture's foreground service
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records a started service, so the test creates it from the recorded
        // intent and delivers one start command.
        Robolectric.buildService(ScreenCaptureService.class, service).create().startCommand(0, 1);
        // The shared screen reaches the peer as a stream of type screen.
        Meetings.await("the peer seeing the shared screen", () -> peer.streams.stream().anyMatch(s -> "screen".equals(s.getAttributes().get("type"))));
        rtc.RemoteStream screen = peer.streams.stream().filter(s -> "screen".equals(s.getAttributes().get("type"))).findFirst().get();
        TextView share = field("shareButton");
        Meetings.await("the share published", WySdk.getInstance()::hasScreen);
        click("bottomMoreButton");
        // While sharing, the button reads as end-share; pressing it again removes the stream, and
        // the peer receives endAllShare.
        assertEquals(activity.getString(R.string.vis_more_end_share), share.getText().toString());
        click("shareButton");
        Meetings.await("the share ended", () -> peer.removed.contains(screen));
        peer.await("endAllShare");
        assertEquals(activity.getString(R.string.vis_more_share_screen), share.getText().toString());
    }

    @Test
    public void thePeersSharedScreenBecomesTheMainTile() throws Exception {
        join();
        // A screen the peer publishes takes the whiteboard surface as the main tile.
        peer.publishScreen();
        List<WySurface> surfaces = field("surfaces");
        Meetings.await("the shared screen as the main tile", () -> surfaces.get(0) == activity.whiteboardSurface);
        Meetings.await("frames of the shared screen", () -> activity.whiteboardSurface.getSurface().getSurfaceViewRenderer().getFrameCount() > 3);
    }

    @Test
    public void anRtmpCameraAddedInTheSettingsDialogIsShownAndPublished() throws Exception {
        join();
        click("bottomMoreButton");
        click("rtmpCameraText");
        // The field named leftAdapter holds the camera settings dialog.
        CustomDialog dialog = field("leftAdapter");
        RecyclerView devices = (RecyclerView) dialog.getHolder().getView(R.id.vis_rtmp_camera_recyclerview);
        // Adding gives one blank row in the device list.
        dialog.getHolder().getView(R.id.vis_rtmp_camera_add).performClick();
        Meetings.await("a blank row", () -> devices.getChildCount() == 1);
        EditText number = devices.getChildAt(0).findViewById(R.id.vis_rtmp_camera_number);
        // Focus is given, the number typed and focus removed; the row's name then fills in from
        // the server.
        number.requestFocus();
        number.setText("EQ1001");
        number.clearFocus();
        EditText name = devices.getChildAt(0).findViewById(R.id.vis_rtmp_camera_name);
        Meetings.await("the device found on the server", () -> name.getText().toString().equals("Ward camera"));
        // Enabling the row and confirming adds the camera to the local user.
        devices.getChildAt(0).findViewById(R.id.vis_rtmp_camera_enable).performClick();
        dialog.getHolder().getView(R.id.vis_rtmp_camera_setting_ok).performClick();
        // rtmptt- plus USER plus ward1, i.e. rtmptt-nurse-1ward1.
        String vid = "rtmptt-" + USER + "ward1";
        Meetings.await("the camera in the local user's list", () -> WySdk.getInstance().getLocalUser().getCamerasForName().stream().anyMatch(c -> c.getVideoDeviceId().equals(vid)));
        // the participant list: the local user's second camera, switched on
        click("audioLevelView");
        RecyclerView users = field("userList");
        Meetings.await("the local user listed", () -> users.getChildCount() > 0);
        RecyclerView cameras = users.getChildAt(0).findViewById(R.id.vis_user_cameras);
        Meetings.await("the camera row", () -> cameras.getChildCount() == 1);
        assertEquals("Ward camera", ((TextView) cameras.getChildAt(0).findViewById(R.id.camera_name)).getText().toString());
        // Switching the camera on in the list gives it a tile and publishes it, so frames reach
        // both the tile and the peer.
        cameras.getChildAt(0).findViewById(R.id.camera_video).performClick();
        Meetings.await("the camera's tile", () -> activity.getSurface(vid) != null);
        WySurface tile = activity.getSurface(vid);
        Meetings.await("frames on the camera's tile", () -> tile.getSurface().getSurfaceViewRenderer().getFrameCount() > 3);
        AtomicLong frames = peer.watch(vid);
        Meetings.await("the peer receiving the camera", () -> frames.get() > 3);
    }

    @Test
    public void onTheHdmiBoxTheUsbCameraIsListedAndTheSerialAdapterCarriesThePeersClicks() throws Exception {
        ShadowBuild.setModel("I-5320"); // the box with HDMI-in, a USB camera port and a CH340 mouse adapter
        // Two rear cameras, each with the 1280x720 and 1920x1080 outputs.
        rearCameras("0", "1"); // the built-in rear camera and the USB camera
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The serial adapter is attached with its permission already granted.
        shadowOf(usb).addOrUpdateUsbDevice(ch340(), true);
        join();
        // The USB camera and the HDMI input use the device id with -USB and -HDMI appended.
        String usbCamera = activity.deviceId + "-USB", hdmi = activity.deviceId + "-HDMI";
        click("audioLevelView");
        RecyclerView users = field("userList");
        Meetings.await("the local user listed", () -> users.getChildCount() > 0);
        RecyclerView rows = users.getChildAt(0).findViewById(R.id.vis_user_cameras);
        // The USB camera is the one extra camera listed here.
        Meetings.await("the USB camera's row", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.camera_video).performClick();
        Meetings.await("the USB camera's tile", () -> activity.getSurface(usbCamera) != null);
        WySurface tile = activity.getSurface(usbCamera);
        Meetings.await("frames on the USB camera's tile", () -> tile.getSurface().getSurfaceViewRenderer().getFrameCount() > 3);
        // the peer takes control of the HDMI picture and clicks into it
        peer.send("videoControl", USER, new Gson().fromJson(new JSONObject().put("videoDeviceId", hdmi).put("type", "controlSuccess")
                .put("controlUserId", peer.userId).put("userId", USER).toString(), Object.class));
        Map<String, DeviceControlBean> controls = field("deviceControlMap");
        // With control of the HDMI picture granted to the peer, the screen opens a serial port for
        // it.
        Meetings.await("the serial port opened", () -> controls.get(hdmi).port != null);
        // The port keeps its USB connection in a private field named connection; that connection's
        // shadow exposes what is written to it.
        Field connection = controls.get(hdmi).port.getClass().getDeclaredField("connection");
        connection.setAccessible(true);
        InputStream serial = shadowOf((UsbDeviceConnection) connection.get(controls.get(hdmi).port)).getOutgoingDataStream();
        // dx 640 of a picture 1280 wide is its horizontal middle.
        peer.send("remoteVideoControl", USER, new Gson().fromJson(new JSONObject().put("type", "mouseEvent").put("videoDeviceId", hdmi)
                .put("cmd", new JSONArray()).put("mouseType", "click").put("positionType", "absolute_0").put("currentMouseCode", "0x01")
                .put("dx", 640).put("dy", 360).put("videoWidth", 1280).toString(), Object.class));
        // Two frames of 13 bytes each, one for the press and one for the release.
        byte[] frames = new byte[26];
        Meetings.await("the two frames written", () -> {
            // available does not block, so the wait polls it; an IOException fails the test.
            try { return serial.available() >= frames.length; } catch (java.io.IOException e) { throw new AssertionError(e); }
        });
        assertEquals(frames.length, serial.read(frames));
        // press then release at the picture's centre (2048, 2048 of 4096), each with its checksum
        assertEquals("57ab0004070201000800080020" + "57ab000407020000080008001f", hex(frames));
    }

    @Test
    public void theSettingsDialogNamesTheHdmiCameraAndStoresItsResolutionAndControlSwitch() throws Exception {
        ShadowBuild.setModel("I-5320");
        rearCameras("0");
        join();
        // The HDMI plug broadcast with status on adds the HDMI camera to the local user.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.action.HDMI_IN_PLUG_CHANGE").putExtra("status", "on"));
        String hdmi = activity.deviceId + "-HDMI";
        Meetings.await("the HDMI camera", () -> WySdk.getInstance().getLocalUser().getCamerasForName().stream().anyMatch(c -> c.getVideoDeviceId().equals(hdmi)));
        click("bottomMoreButton");
        click("rtmpCameraText");
        CustomDialog dialog = field("leftAdapter");
        // The HDMI section shows on this model.
        assertEquals(View.VISIBLE, dialog.getHolder().getView(R.id.vis_hdmi_camera_setting).getVisibility());
        ((EditText) dialog.getHolder().getView(R.id.vis_hdmi_camera_name)).setText("Theatre PC");
        View allow = dialog.getHolder().getView(R.id.vis_hdmi_camera_allow_control);
        // Control by others starts allowed, and the click turns it off.
        assertTrue(allow.isSelected());
        allow.performClick();
        Spinner resolution = (Spinner) dialog.getHolder().getView(R.id.vis_hdmi_camera_resolution);
        // The sizes come from the rear camera's outputs, the larger 1920x1080 ahead of 1280x720.
        assertEquals("1920x1080", resolution.getItemAtPosition(0)); // largest first
        resolution.setSelection(0);
        dialog.getHolder().getView(R.id.vis_rtmp_camera_setting_ok).performClick();
        Meetings.await("the HDMI camera renamed", () -> WySdk.getInstance().getLocalUser().getCamerasForName().stream()
                .anyMatch(c -> c.getVideoDeviceId().equals(hdmi) && "Theatre PC".equals(c.getCameraName())));
        // Confirming renames the camera and stores both choices on the screen.
        assertEquals("1920x1080", activity.getSavedResolution());
        assertFalse(activity.isControlAllowed());
    }

    @Test
    public void thePeersZoomRequestsZoomTheLocalCamera() throws Exception {
        join();
        WySurface local = activity.getSurface(activity.deviceId);
        // The baseline is the brightness of the left edge with the whole picture.
        int wide = leftEdgeLuma(local);
        peer.send("cameraCtrl", USER, cameraCtrl("zoom", 1)); // zoom in one step (x2)
        // Zooming in crops towards the brighter middle, so the left edge must gain more than 20.
        Meetings.await("the picture zoomed in", () -> leftEdgeLuma(local) > wide + 20);
        peer.send("cameraCtrl", USER, cameraCtrl("zoom", 0)); // back to the whole picture
        // Zoom 0 must come back to within 10 of the baseline.
        Meetings.await("the picture zoomed out", () -> Math.abs(leftEdgeLuma(local) - wide) < 10);
    }

    @Test
    public void thePeersPtzCameraIsSteeredFromItsTile() throws Exception {
        join();
        Meetings.await("the peer's tile", () -> activity.getSurface(peer.cameraId) != null);
        // the peer announces that its camera is a PTZ camera others may steer
        JSONObject properties = peer.properties().put("videoControlSettings", new JSONArray().put(new JSONObject()
                .put("videoDeviceId", peer.cameraId).put("usbId", "").put("type", "PTZ").put("mode", "").put("ptzId", "ptz-01")
                .put("ptzToken", "").put("snId", "").put("snPwd", "").put("allowBeikong", true).put("allowAutoBeikong", false)));
        // The peer's properties gain a videoControlSettings entry marking its camera as PTZ, with
        // ptz id ptz-01 and steering by others allowed, and are sent to others.
        peer.send("changeUserProperties", "others", new Gson().fromJson(new JSONObject().put("userId", peer.userId).put("properties", properties).toString(), Object.class));
        WySurface tile = activity.getSurface(peer.cameraId);
        // The tile takes the control type from the peer's properties.
        Meetings.await("the peer's camera steerable", () -> "PTZ".equals(tile.getUser().getControlType(peer.cameraId)));
        click("bottomMoreButton");
        click("layoutToggleText"); // in the grid a long press opens the tile's menu
        long down = SystemClock.uptimeMillis();
        Rect at = rect(tile);
        // A long press: down, an idle past the timeout, then up at the same spot.
        touch(tile, down, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        touch(tile, down, MotionEvent.ACTION_UP, at.centerX(), at.centerY());
        // The long press shows the tile's control button.
        View control = tile.findViewById(R.id.video_control_button);
        assertEquals(View.VISIBLE, control.getVisibility());
        control.performClick();
        // Opening control first sends remotePTZControl with type init.
        assertEquals("init", peer.await("remotePTZControl").body().getString("type"));
        View left = tile.findViewById(R.id.video_ptz_control_btn_left);
        down = SystemClock.uptimeMillis();
        // A 300 ms press on the left button sends left on down and stop on up, making three
        // messages counting init.
        left.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 1, 1, 0));
        Meetings.await("left, then stop", () -> peer.received("remotePTZControl").size() == 3);
        assertEquals("left", peer.received("remotePTZControl").get(1).body().getString("type"));
        assertEquals("stop", peer.received("remotePTZControl").get(2).body().getString("type"));
        // Each steering message carries the ptz id the peer announced.
        assertEquals("ptz-01", peer.received("remotePTZControl").get(1).body().getString("ptzId"));
    }

    @Test
    public void theAiAssistantPanelTranscribesTheLocalSpeech() throws Exception {
        join();
        // Transcription needs the published microphone.
        Meetings.await("the microphone published", WySdk.getInstance()::hasmAudio);
        click("bottomMoreButton");
        click("aiAssistantLabel");
        View panel = activity.findViewById(R.id.mu_ai_panel);
        // The panel's parent is the view that is shown or hidden.
        assertEquals(View.VISIBLE, ((View) panel.getParent()).getVisibility());
        WebView page = activity.findViewById(R.id.mu_ai_webview);
        Object bridge = shadowOf(page).getJavascriptInterface("JSAiAssistantInterface");
        // the page, once loaded, asks for the meeting and starts the transcription
        call(bridge, "ready");
        // onInit hands the meeting to the page, and its script contains the serial.
        Meetings.await("the meeting handed to the page", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("AiAssistantNative.onInit("));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(SERIAL));
        call(bridge, "startAsr");
        AudioCapture asr = field("aiAsrEngine");
        Meetings.await("the ASR session open", asr::isCapturing);
        // Wyasr.audioBytes counts the audio the ASR server has received.
        Meetings.await("the microphone's audio going to it", () -> Wyasr.audioBytes() > 0);
        Wyasr.serverResult("blood pressure is normal"); // the ASR server's text
        Meetings.await("the text on the panel", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("blood pressure is normal"));
        // The text also reaches the peer as an aiSupport message.
        assertEquals("blood pressure is normal", peer.await("aiSupport").body().getString("msg"));
        call(bridge, "stopAsr");
        // stopAsr closes the session.
        Meetings.await("the ASR session closed", () -> !asr.isCapturing());
    }

    @Test
    public void theAssistantAndAPeersAsrSessionShareTheMicrophone() throws Exception {
        join();
        Meetings.await("the microphone published", WySdk.getInstance()::hasmAudio);
        click("bottomMoreButton");
        click("aiAssistantLabel");
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.mu_ai_webview)).getJavascriptInterface("JSAiAssistantInterface");
        AudioCapture asr = field("aiAsrEngine");
        call(bridge, "startAsr");
        Meetings.await("the ASR session open", asr::isCapturing);
        // The peer starts its own session on this screen's microphone, and the engine's session id
        // then names the peer.
        peer.send("mdtAsr", USER, asrAction("start"));
        Meetings.await("the peer's session", () -> peer.userId.equals(asr.getSessionId()));
        Meetings.settle(500);
        call(bridge, "stopAsr"); // the assistant ends, the peer's session goes on
        Meetings.settle(300);
        // Capture stays on while the peer's session runs.
        assertTrue(asr.isCapturing());
        call(bridge, "startAsr");
        Meetings.settle(500);
        peer.send("mdtAsr", USER, asrAction("stop")); // the peer's session ends, the assistant goes on
        // A stop from the peer clears the session id, while the restarted assistant keeps
        // capturing.
        Meetings.await("the peer's session closed", () -> asr.getSessionId() == null);
        Meetings.settle(300);
        assertTrue(asr.isCapturing());
        // a microphone whose reads fail sends nothing
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        try {
            // The first 100 ms let audio already under way arrive, and after that the count must
            // not grow.
            Meetings.settle(100);
            long sent = Wyasr.audioBytes();
            Meetings.settle(300);
            assertEquals(sent, Wyasr.audioBytes());
        } finally {
            // Restores normal reads for later tests, even when an assertion fails.
            ShadowAudioRecord.clearSource();
        }
    }

    /**
     * The mdtAsr body: the peer's user id as asrUserId, and the action start or stop.
     */
    Object asrAction(String action) throws Exception {
        return new Gson().fromJson(new JSONObject().put("asrUserId", peer.userId).put("action", action).toString(), Object.class);
    }

    @Test
    public void theMdtPageGetsSyncedDataAndRetriesAFailedLoadThreeTimes() throws Exception {
        join();
        MDTWebView mdt = activity.findViewById(R.id.vis_mdt);
        // The text holds quotes, backslashes, an escaped newline, a real newline and a lone
        // trailing backslash, each needing escaping inside the script.
        String data = "{\"note\":\"say \\\"ok\\\"\\n\"}\n\\";
        peer.send("syncMdt", USER, new Gson().fromJson(new JSONObject().put("data", data).toString(), Object.class));
        String prefix = "javascript:GLOBAL.phone.syncMdt(";
        Meetings.await("the data handed to the page", () -> String.valueOf(shadowOf(mdt).getLastEvaluatedJavascript()).startsWith(prefix));
        String script = shadowOf(mdt).getLastEvaluatedJavascript();
        // Strips the call prefix and the two characters after the argument, then parses the
        // argument as a JSON string, which must give back the sent text exactly.
        assertEquals(data, new JSONTokener(script.substring(prefix.length(), script.length() - 2)).nextValue());

        // A main-frame GET of the page's own address, the request a failed page load reports.
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(mdt.getUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError unreachable = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "unreachable"; }
        };
        WebViewClient client = shadowOf(mdt).getWebViewClient();
        // Five failed loads in a row, each error followed by the page finishing, as a WebView
        // reports them.
        for (int load = 0; load < 5; load++) {
            client.onReceivedError(mdt, page, unreachable);
            client.onPageFinished(mdt, mdt.getUrl());
        }
        // Only three reloads happen, so retries stop after three.
        assertEquals(3, shadowOf(mdt).getReloadInvocations());
    }

    @Test
    public void aDroppedAsrSessionReconnectsThreeTimesThenTellsTheFailure() throws Exception {
        join();
        Meetings.await("the microphone published", WySdk.getInstance()::hasmAudio);
        click("bottomMoreButton");
        click("aiAssistantLabel");
        call(shadowOf((WebView) activity.findViewById(R.id.mu_ai_webview)).getJavascriptInterface("JSAiAssistantInterface"), "startAsr");
        AudioCapture asr = field("aiAsrEngine");
        Meetings.await("the ASR session open", asr::isCapturing);
        for (int drop = 1; drop <= 3; drop++) {
            // Each of the first three drops stops capture at once, and a reconnect reopens it.
            Wyasr.serverDropped();
            assertFalse(asr.isCapturing());
            Meetings.await("the ASR session reopened", asr::isCapturing);
        }
        // The fourth drop is not retried: capture stays off, and the failure tip shows.
        Wyasr.serverDropped();
        Meetings.settle(500);
        assertFalse(asr.isCapturing());
        assertEquals("语音转写失败", this.<TextView>field("tipText").getText().toString());
    }

    @Test
    public void leavingClosesTheScreenAndTheMeeting() throws Exception {
        join();
        click("exitButton");
        CustomDialog confirm = field("confirmDialog");
        // The exit button opens a confirmation, and item2 is the leave choice.
        confirm.getHolder().getView(R.id.dialog_simple_item2).performClick();
        assertTrue(activity.isFinishing());
        Meetings.await("the peer seeing the screen leave", () -> peer.left.contains(USER));
        // Every stream the peer received from USER has been removed.
        assertTrue(peer.removed.containsAll(peer.streams.stream().filter(s -> USER.equals(s.getOrigin())).collect(Collectors.toList())));
    }

    /** The screen's field name (most are private). */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        // Reads a field declared by VisMedActivity itself from the current activity; the cast is
        // unchecked, so a wrong T fails at the caller.
        Field f = VisMedActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    /** Clicks the screen's view held in field name (popups' views included). */
    void click(String name) throws Exception {
        this.<View>field(name).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS); // popups' delayed deselects
    }

    /** Sends one touch event at (x, y) on the screen to view. */
    static void touch(View view, long downTime, int action, float x, float y) {
        // Coordinates come in screen terms and are shifted by the view's on-screen position into
        // its own, which dispatchTouchEvent expects.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x - at[0], y - at[1], 0));
    }

    /**
     * The view's bounds in screen coordinates.
     */
    static Rect rect(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    /**
     * getMethod only finds public methods, inherited ones included.
     */
    static void call(Object bridge, String method) throws Exception {
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    /**
     * A plain GET to the meeting server with Meetings.TIMEOUT_MS for both connect and read, read
     * fully as UTF-8.
     */
    String get(String path) throws Exception {
        java.net.URLConnection c = new URL(server.baseUrl() + path).openConnection();
        c.setConnectTimeout((int) Meetings.TIMEOUT_MS);
        c.setReadTimeout((int) Meetings.TIMEOUT_MS);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * One entry of the chairman's user video list.
     */
    static UserVideosBean video(String userId, String deviceId) {
        UserVideosBean video = new UserVideosBean();
        video.setType("video");
        video.setUserId(userId);
        video.setVideoDeviceId(deviceId);
        return video;
    }

    /**
     * The cameraCtrl body, e.g. type zoom with value 1.
     */
    static Object cameraCtrl(String type, int value) throws Exception {
        return new Gson().fromJson(new JSONObject().put("type", type).put("value", value).toString(), Object.class);
    }

    /** The brightness of the left edge of the tile's next frame (the camera's grey bars get brighter inwards). */
    static int leftEdgeLuma(WySurface tile) {
        Bitmap[] frame = new Bitmap[1];
        // The listener is called with a frame bitmap at full scale, and the one-element array
        // carries it out of the lambda.
        tile.getSurface().getSurfaceViewRenderer().addFrameListener(b -> frame[0] = b, 1f);
        Meetings.await("a frame", () -> frame[0] != null);
        // Starts at 255, the brightest, and keeps the minimum over every fourth row of column 0.
        int luma = 255;
        for (int y = 0; y < frame[0].getHeight(); y += 4) { // the darkest row: the moving band is bright
            int c = frame[0].getPixel(0, y);
            // Luma uses the weights 0.299, 0.587 and 0.114 in integer thousandths: pure white
            // gives (76245 + 149685 + 29070) / 1000 = 255.
            luma = Math.min(luma, (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        return luma;
    }

    /** Plays the container check's answer (it reads /proc/self/cgroup once and keeps it). */
    static void container(Boolean inside) throws Exception {
        // containerCache is static, so the answer set here holds for every later check until end
        // sets it to null.
        Field f = ContainerDetector.class.getDeclaredField("containerCache");
        f.setAccessible(true);
        f.set(null, inside);
    }

    /** Rear cameras with 1280x720 and 1920x1080 outputs. */
    static void rearCameras(String... ids) {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        for (String id : ids) {
            // Each id gets back-facing characteristics with the two output sizes.
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080)).build());
            shadowOf(cameras).addCamera(id, c);
        }
    }

    /** A CH340 serial adapter (WCH 0x1A86:0x7523) with one bulk OUT endpoint. */
    static UsbDevice ch340() {
        // Interface 0 has class 0xFF, vendor-specific by the USB class codes, and holds the
        // endpoint below.
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 1, 2);
        // Address 0x02 has bit 7 clear, so by USB rules it is OUT endpoint 2, using bulk transfers
        // and 32-byte packets.
        serial.setEndpoints(new Parcelable[]{new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{serial});
        // Vendor 0x1A86, product 0x7523, with a serial reader stub that answers 1.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, "WCH", "USB Serial", "2.64",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // For a byte, %02x prints the unsigned value as two lower-case digits, so the byte 0xAB
        // gives ab.
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
