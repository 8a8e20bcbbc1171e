/*
 * Runs one large-screen meeting from launch to leave. onCreate reads the extras, wires the buttons
 * and asks WySdk to check the meeting. onMeetingFound then sets up TURN, the local user and the
 * panels, and the video wall's success callback starts joinRoom, whose success leads to onJoined
 * publishing the local media and opening the cameras recorded during the join. The SDK's observer
 * callbacks are moved to the UI thread with runOnUiThread and forwarded to the
 * SurfaceLayoutManager, MeetingUserPanel and ChatPanel singletons, which onDestroy releases. The
 * leaving flag makes leave run once and lets late callbacks drop out.
 */
package info.emm.weiyicloud.hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import app.meeting.MeetingManager;
import app.util.ToastUtils;
import conference.JoinResult;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.ChairmanDataBean;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.PermissionBody;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.model.WyMeetingResponse;
import info.emm.weiyicloud.sdk.interfaces.ChairmanFuctionCenterListenner;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;
import rtc.ResultCallback;
import rtc.WyError;
import soltevex.DialogUtil;

/**
 * The HD (large-screen) meeting: the video wall of SurfaceLayoutManager, the participant list of
 * MeetingUserPanel and the ChatPanel. It looks the meeting up, creates the local user, waits for
 * the whiteboard page, then joins the room with the local camera and microphone.
 */
public class HdMeetingActivity extends AppCompatActivity implements WyObserver, StreamObserver, MessageObserver,
        ChairmanFuctionCenterListenner, MeetingUserPanel.RaiseHandListener, SurfaceLayoutManager.WhiteboardVisibilityListener {

    /**
     * Extra keys shared by launch and onCreate; a value put under one key is read back only under
     * the same key.
     */
    private static final String SITE_URL = "SITE_URL", NICKNAME = "NICKNAME", MEETING_NUMBER = "MEETING_NUMBER", PASSWORD = "PASSWORD";
    /**
     * Refresh period of the tile statistics; the first refresh runs this long after onJoined.
     */
    private static final long STATS_PERIOD_MS = 2000;

    /**
     * Bound to the main looper, so statsTask runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String siteUrl, nickname, meetingNumber, password, userId, deviceId;
    private WyMeetingBean meetingBean;
    private TextView titleText;
    private View handButton, pageBar;
    /**
     * Set true by leave or onDestroy and never reset. joinRoom, onJoined and onServerDisconnected
     * return early once it is set, so a join that completes after the user left does not publish
     * media, and leave's cleanup runs only once.
     */
    private boolean leaving;
    /** Remote cameras (device id, owner) the room held when we joined, opened once the join succeeds. */
    private final Map<String, RemoteUser> camerasAtJoin = new LinkedHashMap<>();

    /**
     * Reposts itself every STATS_PERIOD_MS, so the one posting from onJoined yields a refresh
     * every 2000 ms until leave or onDestroy removes it.
     */
    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            SurfaceLayoutManager.getInstance().refreshStats();
            handler.postDelayed(this, STATS_PERIOD_MS);
        }
    };

    /**
     * Same order as MeetingManager.launchHdMeeting.
     */
    public static void launch(Activity activity, String siteUrl, String nickname, String meetingNumber, String password) {
        Intent intent = new Intent(activity, HDMeetig.class);
        // onCreate reads these back; a missing nickname is replaced there, while the other values
        // are passed on as given.
        intent.putExtra(SITE_URL, siteUrl);
        intent.putExtra(NICKNAME, nickname);
        intent.putExtra(MEETING_NUMBER, meetingNumber);
        intent.putExtra(PASSWORD, password);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_activity_meeting);
        Intent intent = getIntent();
        siteUrl = intent.getStringExtra(SITE_URL);
        nickname = intent.getStringExtra(NICKNAME);
        meetingNumber = intent.getStringExtra(MEETING_NUMBER);
        password = intent.getStringExtra(PASSWORD);
        // As VisMedActivity: the Android id is the user id, and the device id adds it once more.
        userId = DialogUtil.getAndroidId(this);
        deviceId = userId + DialogUtil.getAndroidId(this);
        // An empty or absent nickname falls back to brand and model joined by an underscore, for
        // example brand A and model B give A_B.
        if (TextUtils.isEmpty(nickname)) nickname = android.os.Build.BRAND + "_" + android.os.Build.MODEL;

        titleText = findViewById(R.id.hd_meeting_title);
        handButton = findViewById(R.id.hd_meeting_hand);
        pageBar = findViewById(R.id.hd_meeting_page_bar);
        findViewById(R.id.hd_meeting_leave).setOnClickListener(v -> leave());
        // Toggles the wall between mode 0 and mode 1; while another chairman's layout sync is
        // active, only a toast is shown and the mode stays.
        findViewById(R.id.hd_meeting_layout).setOnClickListener(v -> {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                ToastUtils.showToast(getString(R.string.chairman_limit));
            } else {
                SurfaceLayoutManager manager = SurfaceLayoutManager.getInstance();
                manager.setLayoutMode(manager.getLayoutMode() == 0 ? 1 : 0);
            }
        });
        // The hand button is marked selected only after the server accepts the request; both
        // callbacks post to the UI thread before touching views.
        handButton.setOnClickListener(v -> WySdk.getInstance().raiseHand(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                runOnUiThread(() -> handButton.setSelected(true));
            }

            @Override
            public void onError(WyError error) {
                runOnUiThread(() -> ToastUtils.showToast(error.message));
            }
        }));
        findViewById(R.id.hd_meeting_page_prev).setOnClickListener(v -> SurfaceLayoutManager.getInstance().previousPage());
        findViewById(R.id.hd_meeting_page_next).setOnClickListener(v -> SurfaceLayoutManager.getInstance().nextPage());

        // The SDK is initialized with the site URL before checkMeeting, and this activity stays
        // registered with it until leave or onDestroy passes null.
        WySdk.getInstance().init(getApplicationContext(), siteUrl);
        WySdk.getInstance().setMeetingActivity(this);
        // Success continues in onMeetingFound; failure shows the error and leaves.
        WySdk.getInstance().checkMeeting(this, meetingNumber, password, new WyCallback<WyMeetingResponse>() {
            @Override
            public void onSuccess(WyMeetingResponse response) {
                runOnUiThread(() -> onMeetingFound(response));
            }

            @Override
            public void onFailed(WyError error) {
                runOnUiThread(() -> fail(error));
            }
        });
    }

    /**
     * Runs once the meeting is known and prepares everything the join needs, while the join itself
     * waits for the video wall's callback.
     */
    private void onMeetingFound(WyMeetingResponse response) {
        meetingBean = response.getMeeting();
        titleText.setText(meetingBean.getMeetingname());
        if (!TextUtils.isEmpty(response.getTurnUrls())) {
            // Only the first of the comma-separated TURN URLs is used, as in VisMedActivity.
            WySdk.getInstance().initTurn(response.getTurnUrls().split(",")[0], response.getTurnUsername(), response.getTurnCredential());
        }
        // Chairman only when setHasChirman() returns true and this device's user id equals the
        // meeting's userid; otherwise presenter. setHasChirman() is always called, and the ids are
        // compared only when it returns true.
        String role = WySdk.getInstance().setHasChirman() && userId.equals(meetingBean.getUserid()) ? "chairman" : "presenter";
        WySdk.getInstance().creatLocalUser(true, nickname, deviceId, userId, role, "Android");

        // Joining waits for this callback; the room server is the response's media server, or the
        // site URL when that is empty.
        SurfaceLayoutManager.getInstance().init(this, (RelativeLayout) findViewById(R.id.hd_meeting_surfaces), userId, deviceId, new WyCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // Reported from the whiteboard page's JavaScript thread.
                runOnUiThread(() -> joinRoom(TextUtils.isEmpty(response.getMediaServer()) ? siteUrl : response.getMediaServer()));
            }

            @Override
            public void onFailed(WyError error) {
                runOnUiThread(() -> fail(error));
            }
        });
        SurfaceLayoutManager.getInstance().setListener(this);
        MeetingUserPanel.getInstance().setup(this, (ViewGroup) findViewById(R.id.hd_meeting_users), (TextView) findViewById(R.id.hd_meeting_user_count), userId, deviceId);
        MeetingUserPanel.getInstance().setRaiseHandListener(this);
        ChatPanel.getInstance().initView(this, (ViewGroup) findViewById(R.id.hd_meeting_chat));
    }

    /**
     * The observers are registered before joinRoom so that events raised during the join, such as
     * cameras already in the room, reach this activity. A join requested after leaving is dropped.
     */
    private void joinRoom(String serverUrl) {
        if (leaving) return;
        WySdk.getInstance().setWyObserver(this);
        WySdk.getInstance().setStreamObserver(this);
        WySdk.getInstance().setMessageObserver(this);
        WySdk.getInstance().setChairmanFunctionCenterListenner(this);
        WySdk.getInstance().joinRoom(serverUrl, meetingBean.getRoomid(), new WyCallback<JoinResult>() {
            @Override
            public void onSuccess(JoinResult data) {
                runOnUiThread(() -> onJoined());
            }

            @Override
            public void onFailed(WyError error) {
                runOnUiThread(() -> fail(error));
            }
        });
    }

    /**
     * Local camera and microphone first, then the remote cameras until the wall is full, unless a
     * chairman's layout sync decides what is shown.
     */
    private void onJoined() {
        if (leaving) return;
        LocalUser localUser = WySdk.getInstance().getLocalUser();
        SurfaceLayoutManager manager = SurfaceLayoutManager.getInstance();
        // The local camera is created at 1280x720 and 30 fps only when the local user has a main
        // camera; the microphone is published either way.
        if (localUser.hasMainCamera()) {
            WySdk.getInstance().creatLocalVideoStream(deviceId, 1280, 720, 30);
            WySurface surface = manager.addSurface(localUser, deviceId);
            // addSurface can return null, in which case the local stream exists but is not
            // attached to a tile.
            if (surface != null) {
                MeetingManager.getInstance().attachSurface(deviceId, surface);
            }
        }
        WySdk.getInstance().publishAudio();
        // While another chairman's sync is active, the recorded cameras are not opened here.
        if (!WySdk.getInstance().isOtherChaimanSync()) {
            for (Map.Entry<String, RemoteUser> camera : camerasAtJoin.entrySet()) {
                RemoteUser user = camera.getValue();
                WyStreamBean stream = user.getRemoteVideoMap().get(camera.getKey());
                // Skipped: the local user's own cameras, cameras whose stream is no longer in the
                // owner's map, and streams already on a tile.
                if (user.getUserId().equals(userId) || stream == null || stream.hasSurface()) continue;
                WySurface surface = manager.addSurface(user, stream.getDeviceId());
                // A null surface stops the loop, so cameras later in join order stay unopened;
                // entries come in the order onVideoStreamBeforeJoined recorded them.
                if (surface == null) break;
                // Video is subscribed only when the remote stream has arrived; the owner is still
                // asked to publish and the stream is marked as shown, so it is not added twice.
                if (stream.getRemoteStream() != null) {
                    WySdk.getInstance().subscribeVideo(surface, stream);
                }
                WySdk.getInstance().publishUserVideo(user.getUserId(), stream.getDeviceId());
                stream.setHasSurface(true);
            }
        }
        // The recorded cameras serve only this first pass and are dropped whether or not they were
        // opened.
        camerasAtJoin.clear();
        MeetingUserPanel.getInstance().updateChairmanButton();
        MeetingUserPanel.getInstance().refreshList();
        // Starts the statistics loop; leave and onDestroy stop it.
        handler.postDelayed(statsTask, STATS_PERIOD_MS);
    }

    /**
     * Every failure path ends the meeting: the message is shown, then leave runs.
     */
    private void fail(WyError error) {
        ToastUtils.showToast(error.message);
        leave();
    }

    /**
     * Runs its cleanup at most once: the SDK is cleared and detached from this activity before
     * finish, and onDestroy later skips that step because leaving is set.
     */
    private void leave() {
        if (leaving) return;
        leaving = true;
        handler.removeCallbacks(statsTask);
        WySdk.getInstance().clear();
        WySdk.getInstance().setMeetingActivity(null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the search box or the chat input, then the meeting.
        if (meetingBean != null && MeetingUserPanel.getInstance().hasSearchFocus()) {
            MeetingUserPanel.getInstance().clearSearchFocus();
        } else if (meetingBean != null && ChatPanel.getInstance().isEditFocused()) {
            ChatPanel.getInstance().clearFocus();
        } else {
            // The panels are set up only in onMeetingFound, so before the meeting is found the
            // meetingBean checks fail and back leaves at once.
            leave();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the stats task again covers a destroy that did not go through leave.
        handler.removeCallbacks(statsTask);
        if (!leaving) {
            // Destroyed without leaving first (the task was closed): leave the meeting now.
            leaving = true;
            WySdk.getInstance().clear();
            WySdk.getInstance().setMeetingActivity(null);
        }
        // The singletons the panels share are released on every destroy, whichever way the meeting
        // ended.
        SurfaceLayoutManager.getInstance().releaseInstance();
        MeetingUserPanel.getInstance().releaseInstance();
        ChatPanel.getInstance().release();
        MeetingDialogManager.release();
        super.onDestroy();
    }

    // ---- WyObserver ----

    @Override
    public void joined(RemoteUser user) {
        // Participants already in the room at join arrive here; later ones come through
        // updateUserInfo.
        runOnUiThread(() -> MeetingUserPanel.getInstance().addUser(user));
    }

    @Override
    public void updateUserInfo(String joinType, RemoteUser user) {
        runOnUiThread(() -> {
            // Participants who join after us arrive only here, with the type "join".
            if ("join".equals(joinType)) {
                MeetingUserPanel.getInstance().addUser(user);
            }
            // Each update, not only a join, passes the user to removeStaleStreams and refreshes
            // the chairman button and the list.
            SurfaceLayoutManager.getInstance().removeStaleStreams(user);
            MeetingUserPanel.getInstance().updateChairmanButton();
            MeetingUserPanel.getInstance().refreshList();
        });
    }

    @Override
    public void onUserLeft(RemoteUser user) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().removeUser(user));
    }

    @Override
    public void sameJoin() {
        // Leaves without a toast, unlike fail.
        runOnUiThread(this::leave);
    }

    @Override
    public void onServerDisconnected() {
        // Checked before posting so a disconnect after leaving shows no toast; fail's own leave
        // call is guarded as well.
        if (leaving) return;
        runOnUiThread(() -> fail(new WyError(getString(R.string.hd_server_disconnected))));
    }

    // ---- StreamObserver ----

    @Override
    public void onScreenSubscribeSuccuess(RemoteUser user) {
        runOnUiThread(() -> SurfaceLayoutManager.getInstance().showScreenShare(user));
    }

    @Override
    public void onAudioSubscribeSuccuess(RemoteUser user) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().updateAudioState(user));
    }

    @Override
    public void onAudioStreamAdded(RemoteUser user) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().updateAudioState(user));
    }

    @Override
    public void onVideoStreamAdded(RemoteUser user, String deviceId) {
        runOnUiThread(() -> SurfaceLayoutManager.getInstance().onStreamAdded(user, deviceId));
    }

    @Override
    public void onScreenStreamAdded(RemoteUser user) {}

    @Override
    public void onVideoStreamBeforeJoined(RemoteUser user, String deviceId) {
        // Keyed by device id in arrival order; a second report for the same device replaces its
        // owner. Read once in onJoined.
        runOnUiThread(() -> camerasAtJoin.put(deviceId, user));
    }

    @Override
    public void onAudioStreamRemoved(RemoteUser user) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().updateAudioState(user));
    }

    @Override
    public void onVideoStreamRemoved(WyStreamBean stream) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().removeVideoStream(stream));
    }

    @Override
    public void onScreenStreamRemoved(RemoteUser user) {
        runOnUiThread(() -> SurfaceLayoutManager.getInstance().stopScreenShare(user.getUserId()));
    }

    @Override
    public void onVideoAttachSuccuess(WySurface surface, WyStreamBean stream) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().onVideoSurfaceUpdated(surface, stream));
    }

    // ---- MessageObserver ----

    @Override
    public void onMessageBeanReceived(MessageBean messageBean) {
        runOnUiThread(() -> ChatPanel.getInstance().addMessage(messageBean));
    }

    @Override
    public void changeMyRole(String role) {
        runOnUiThread(() -> {
            MeetingUserPanel.getInstance().updateChairmanButton();
            MeetingUserPanel.getInstance().refreshList();
            SurfaceLayoutManager.getInstance().updateModifyVisibility();
        });
    }

    /**
     * A participant asks for (or gives up) one of the local cameras, as in VisMedActivity: the
     * camera is published while anyone watches it.
     */
    @Override
    public void publishVideo(boolean enable, String deviceId, String userId) {
        runOnUiThread(() -> {
            if (enable) {
                // The watcher is recorded before publishing; a disable only removes the watcher
                // and makes no unpublish call here.
                WySdk.getInstance().watchSelfAdd(deviceId, userId);
                WySdk.getInstance().publishVideo(deviceId);
            } else {
                WySdk.getInstance().watchSelfRemove(deviceId, userId);
            }
        });
    }

    @Override
    public void applySpeaker(String type, RemoteUser user, PermissionBody body) {}

    @Override
    public void forceLeave() {
        runOnUiThread(this::leave);
    }

    @Override
    public void onMessageReceived(String method, String nickName, String message) {}

    @Override
    public void pauseVideo(String deviceId, boolean pause) {
        runOnUiThread(() -> {
            // pauseCamera toggles, so it runs only when the state differs.
            if (pause != WySdk.getInstance().isCameraPaused(deviceId)) {
                WySdk.getInstance().pauseCamera(deviceId);
                WySurface surface = SurfaceLayoutManager.getInstance().findSurface(deviceId);
                // A camera without a tile on the wall gets only the SDK state change.
                if (surface != null) surface.setVideoPauseStatus(pause);
            }
        });
    }

    @Override
    public void aiAsr(String streamId, String url, String flag) {}

    @Override
    public void syncMdt(String streamId) {}

    @Override
    public void mdtAsr(String streamId, String result) {}

    @Override
    public void userShare(String userId) {}

    @Override
    public void endAllShare() {}

    @Override
    public void startInteract(String streamId, String toUserId) {}

    @Override
    public void syncInteract(String streamId, String toUserId, boolean flag) {}

    @Override
    public void cancelAllVideoRemark(String streamId, String toUserId) {}

    @Override
    public void clearAllVideoMark(String streamId) {}

    @Override
    public void videoMark(String streamId, String toUserId, String markId, String x, String y) {}

    /**
     * Reopens the whiteboard's file when it is the one that changed.
     */
    @Override
    public void refreshFile(String fileId, String type) {
        runOnUiThread(() -> {
            // A null file id never matches; the id compared is the last one parsed from the
            // whiteboard's openFile signal, null when that signal was not valid JSON of the
            // expected shape.
            if (fileId != null && fileId.equals(MeetingDialogManager.getInstance().getCurrentFileId())) {
                SurfaceLayoutManager.getInstance().refreshData();
            }
        });
    }

    /**
     * The page applies the file itself (through the whiteboard bridge); the tile is shown.
     */
    @Override
    public void openFile(int page, String fileId, boolean noticeAll, int step, String currentTime, String playStatus,
                         String controlType, String domId, String mediaType) {
        runOnUiThread(() -> SurfaceLayoutManager.getInstance().setWhiteboardVisible(true));
    }

    @Override
    public void openWhitePaid(int index, int total, boolean download) {
        // Passes the page index, page count and canModify's answer to the wall.
        runOnUiThread(() -> SurfaceLayoutManager.getInstance().openWhiteboardPage(index, total, WySdk.getInstance().canModify()));
    }

    @Override
    public void removeAllRtmpMosic() {}

    // ---- ChairmanFuctionCenterListenner: raised hands reach the chairman ----

    @Override
    public void updaChairmanState(ChairmanDataBean chairmanDataBean) {
        // Raised-hand and chairman changes only update MeetingUserPanel; the activity keeps no
        // copy.
        runOnUiThread(() -> MeetingUserPanel.getInstance().updateChairmanButton());
    }

    @Override
    public void applyRaiseHand(String userId) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().addRaisedHand(userId));
    }

    @Override
    public void ignoreRaiseHand(String userId) {
        runOnUiThread(() -> MeetingUserPanel.getInstance().removeRaisedHand(userId));
    }

    // ---- MeetingUserPanel.RaiseHandListener: the local user's own hand ----

    @Override
    public void cancelRaiseHand() {
        // Clears the local hand marker set after a successful raiseHand.
        handButton.setSelected(false);
    }

    @Override
    public void synRaiseHand(boolean raise) {
        handButton.setSelected(raise);
    }

    // ---- SurfaceLayoutManager.WhiteboardVisibilityListener ----

    @Override
    public void onVisibilityChanged(boolean visible) {
        // The previous and next page buttons are shown only while the whiteboard tile is visible.
        pageBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
