package info.emm.weiyicloud.vismed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import audio.AudioCapture;

import app.aiassistant.AiAssistantOverlay;

import adapter.BaseListAdapter;

import audioroute.AudioRouteManager;

import chat.MessageAdapter;

import callback.ChannelListener;
import callback.SurfaceMenuListener;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;

import media.AudioPlayer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import soltevex.DialogUtil;

import cleanup.ResourceCleaner;

public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {
    String localUserId;
    String deviceId;
    private String localUserName;
    private AudioCapture aiAsrEngine;
    private String appKey;
    public int[] localStreamResolution = new int[]{1280, 720, 30}; // 本地推流分辨率
    public int[] cameraResolution = new int[]{1280, 720, 30}; // 摄像头推流分辨率
    public int[] streamSize = new int[]{1280, 720, 30}; // 分辨率（宽 * 高）
    private boolean cameraEnabled = false;
    private boolean audioEnabled2 = false; // 音频开关
    private boolean audioEnabled3 = false; // 静音开关
    private boolean asrEnabled = false;
    private boolean audioEnabled4 = true;
    private boolean freeMark = false;
    private int cameraIndex = 0;
    private String channel;
    private String appId;
    private boolean checkPassword = true;
    private String backupSerial;
    private String operationRoomId;
    private String deviceLabelA;
    private String interactCache = "";
    private TextView infoText;
    private boolean active = false;
    private RelativeLayout bottomBar2;
    private boolean inPipMode; // 画中画标记
    RelativeLayout bottomBar;
    private RelativeLayout contentLayout2;
    private RecyclerView messageList;
    private TextView statusText;
    private OrientationEventListener rotationListener;
    private WindowManager windowManager;
    private FloatView floatView;
    WySurface whiteboardSurface; // 演示窗口
    private TextView userCountText;
    private View chatPanelView;
    private LinearLayout toolbarLayout;
    private View overlayView;
    private RelativeLayout tipLayout;
    private MessageAdapter messageAdapter;
    BaseListAdapter<RemoteUser> remoteUserList;
    private PopupWindow floatPopup;
    private PopupWindow messagePopup;
    PopupWindow morePopup;
    private View chatNoticeView;
    private ImageView audioButton2;
    private BroadcastReceiver broadcastReceiver;
    private LinearLayout contentLayout3;
    private RelativeLayout contentLayout;
    private BroadcastReceiver connectivityReceiver;
    private List<WySurface> surfaces = new ArrayList<>();
    private int lastRotation;
    private String shareOwnerId;
    private boolean meetingEnded;
    private Handler mainHandler;
    AudioPlayer audioPipeline;
    private int firstVisible;
    private BroadcastReceiver hdmiReceiver;
    private BroadcastReceiver aiOverlayReceiver;
    private Runnable hideSplashTask;
    ImageView aiAssistantButton;
    private boolean awaitingFilePick;
    private boolean usbPermissionPending;
    private ImageView bottomMoreIndicator;
    private String activityId;
    private String activityTime;
    private String avatarUrl;
    private boolean cameraReady;
    private Runnable refreshTask;
    private Runnable orientationTask;
    private boolean restoringMeeting;
    private AiAssistantOverlay aiOverlay;
    ConcurrentHashMap<String, DeviceControlBean> deviceControlMap;
    private String connectionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        // The ORIENTATION extra defaults to portrait, and portrait is promoted to sensor
        // landscape, so this screen never starts in fixed portrait. getExtras() must not be null
        // here.
        int screenOrientation = getIntent().getExtras().getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == screenOrientation) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // 横屏初始化模式
        } else {
            this.setRequestedOrientation(screenOrientation);
        }
        setContentView(R.layout.activity_vis_med);

        Bundle bundle = getIntent().getExtras();
        localUserId = bundle.getString("USERID");
        localUserName = bundle.getString("NICKNAME");
        deviceId = bundle.getString("DEVICEID");
        backupSerial = bundle.getString("serial");
        operationRoomId = bundle.getString("operationRoomId");
        android.util.Log.i("AiScene","VisMed enter operationRoomId=" + operationRoomId + " serial=" + backupSerial);
        deviceLabelA = bundle.getString("SIG");
        channel = bundle.getString("role");
        appId = bundle.getString("PROPERTY");
        checkPassword = bundle.getBoolean("CHECKPWD");
        cameraEnabled = bundle.getBoolean("HASVIDEO");
        audioEnabled2 = bundle.getBoolean("OPENAUDIO");
        audioEnabled3 = bundle.getBoolean("MUTEAUDIO");
        asrEnabled = bundle.getBoolean("SHOWMDT");
        active = bundle.getBoolean("SHOWMDTLIST");
        cameraIndex = bundle.getInt("CAMERAINDEX");
        appKey = bundle.getString("MEETINGNAME");
        connectionName = bundle.getString("CONNAME");
        audioEnabled4 = bundle.getBoolean("ISMEETING");
        // 活动ID + 开始时间
        if (bundle.containsKey("ACTIVITYID")) {
            activityId = bundle.getString("ACTIVITYID");
            activityTime = bundle.getString("ACTIVITYTIME");
        }
        freeMark = bundle.getBoolean("FREEMARK", false);
        avatarUrl = bundle.getString("AVATAR_URL");

        // This overwrites the AVATAR_URL extra read on the line above, so the intent value is
        // never used.
        avatarUrl = "https://media.example:555/api/files/logo/avatar.png";

        // A missing user id falls back to the Android id, and a missing device id is the user id
        // followed by the Android id. The name falls back to brand_model.
        if (TextUtils.isEmpty(localUserId)) localUserId = DialogUtil.getAndroidId(this);
        if (TextUtils.isEmpty(deviceId)) deviceId = localUserId +DialogUtil.getAndroidId(this);
        if (TextUtils.isEmpty(localUserName)) localUserName = Build.BRAND + "_" + Build.MODEL;
        if (Build.MODEL.equals("Vuzix M400") || Build.MODEL.equals("Vuzix M4000")) {
        }

        setResolution(getSavedResolution());
        initViews();

        loadMeeting(backupSerial, deviceLabelA);
        WySdk.getInstance().setLocalInformation(backupSerial, localUserId);
        AudioRouteManager.getInstance().init();
        AudioRouteManager.getInstance().setEventListener(this);
        // mainHandler and hideSplashTask must already be set by initViews, which runs earlier;
        // otherwise this throws.
        mainHandler.postDelayed(hideSplashTask, 3000L);

        WySdk.getInstance().setMeetingActivity(this);
        aiAsrEngine = new AudioCapture();
        // The ASR recorder is set up for 16000 Hz and 1 channel.
        aiAsrEngine.setupRecorder(16000, 1);
        audioPipeline = new AudioPlayer.Builder(this).build();
        rotationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                // Rotation changes are ignored in PiP, where the layout is owned by
                // onPictureInPictureModeChanged.
                if (inPipMode) return;
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // The listener fires on every sensor tick, so layout work runs only when the
                // display rotation actually changes.
                if (lastRotation != rotation) {
                    lastRotation = rotation;
                    int toolbarWidth = 0;
                    // At ROTATION_90 the inset of width firstVisible goes on the toolbar's left
                    // margin. At ROTATION_270 it moves to the overlay width and the toolbar's
                    // right margin. Other rotations leave both as they were.
                    if (rotation == Surface.ROTATION_90) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                        layoutParams.width = 0;
                        overlayView.setLayoutParams(layoutParams);
                        layoutParams = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
                        layoutParams.leftMargin = firstVisible;
                        layoutParams.rightMargin = 0;
                        toolbarLayout.setLayoutParams(layoutParams);
                    } else if (rotation == Surface.ROTATION_270) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                        layoutParams.width = firstVisible;
                        overlayView.setLayoutParams(layoutParams);
                        layoutParams = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = firstVisible;
                        toolbarLayout.setLayoutParams(layoutParams);
                    }

                    toolbarWidth = overlayView.getLayoutParams().width;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipLayout.getLayoutParams();
                    // The tip and info text are kept clear of the overlay plus the bottom bar; for
                    // example, an overlay of 80 px and a bar of 120 px gives a right margin of 200
                    // px.
                    layoutParams.rightMargin = toolbarWidth + bottomBar.getWidth();
                    tipLayout.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) infoText.getLayoutParams();
                    layoutParams.rightMargin = toolbarWidth + bottomBar.getWidth();
                    infoText.setLayoutParams(layoutParams);
                    // Popups are moved only when there is an inset, which means firstVisible is
                    // not 0.
                    if (floatPopup.isShowing() && firstVisible != 0) {
                        floatPopup.update(toolbarWidth + bottomBar.getWidth(), 0, floatPopup.getWidth(), floatPopup.getHeight());
                    }

                    if (messagePopup.isShowing() && firstVisible != 0) {
                        messagePopup.update(toolbarWidth + bottomBar.getWidth(), 0, messagePopup.getWidth(), messagePopup.getHeight());
                    }

                    if (morePopup.isShowing() && firstVisible != 0) {
                        // The "more" popup sits 6 dp to the right of that edge and 14 dp above
                        // contentLayout2.
                        morePopup.update(toolbarWidth + bottomBar.getWidth() + dpToPx(6.0F), (int) contentLayout2.getY() + dpToPx(-14.0F), morePopup.getWidth(), morePopup.getHeight());

                    }
                }
            }
        };

        if (rotationListener.canDetectOrientation()) {
            rotationListener.enable();
        }
    }

    @Override
    public void onMessageBeanReceived(MessageBean messageBean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For message type 302 the chat indicators are shown only while the message popup
                // is closed. All messages are still added and scrolled to.
                if (messageBean.getMsgType() == 302) {
                    if (!VisMedActivity.this.messagePopup.isShowing()) {
                        VisMedActivity.this.chatPanelView.setVisibility(View.VISIBLE);
                        VisMedActivity.this.chatNoticeView.setVisibility(View.VISIBLE);
                    }
                }
                VisMedActivity.this.messageAdapter.addMessage(messageBean);
                VisMedActivity.this.messageList.scrollToPosition(VisMedActivity.this.messageAdapter.getItemCount() - 1);
            }
        });
    }

    @Override
    public void onMessageReceived(String fromUserId, String type, String message) {
    }

    @Override
    public void onVideoAttachSuccuess(WySurface wySurface, WyStreamBean wyStreamBean) {
        runOnUiThread(() -> {
            refreshListView();
        });
    }

    @Override
    public void onVideoStreamBeforeJoined(RemoteUser remoteUser, String s2) {

    }

    @Override
    public void onVideoStreamAdded(RemoteUser remoteUser, String s2) {
        runOnUiThread(() -> {
            subscribeRemoteVideo(remoteUser, s2);
        });
    }

    @Override
    public void onVideoStreamRemoved(WyStreamBean stream) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String userId = stream.getUserId();
                boolean hasUser = false;
                // Streams whose device id starts with "rtmptt" are players, and their surfaces are
                // kept.
                boolean isPlayer = stream.getDeviceId().startsWith("rtmptt");
                if (stream.hasSurface() && !isPlayer) {
                    for (RemoteUser rmu : remoteUserList.getItems()) {
                        if (rmu.getUserId().equals(userId)) {
                            List<CameraBean> cameraBeans = rmu.getCamerasForName();
                            if (cameraBeans != null) {
                                for (CameraBean camera : cameraBeans) {
                                    if (stream.getDeviceId().equals(camera.getVideoDeviceId())) {
                                        hasUser = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // If the user no longer lists this camera, its surface is removed. Otherwise
                    // the surface stays in place and only its rendering stops.
                    if (!hasUser) {
                        removeSurfaceByDevice(stream.getDeviceId());
                        stream.setHasSurface(false);
                    } else {
                        for (WySurface surface : surfaces) {
                            if (surface.getDeviceId().equals(stream.getDeviceId())) {
                                surface.stopRender();
                                break;
                            }
                        }
                    }
                }

                remoteUserList.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if it was registered, and is then nulled so this
        // cannot run twice.
        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (aiOverlayReceiver != null) {
            unregisterReceiver(aiOverlayReceiver);
            aiOverlayReceiver = null;
        }

        // Only started device controls own an open port, and each port is closed once and then
        // nulled.
        for (DeviceControlBean deviceControlBean : deviceControlMap.values()) {
            if (deviceControlBean.started) {
                if (deviceControlBean.port != null) {
                    try {
                        deviceControlBean.port.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    deviceControlBean.port = null;
                }
            }
        }
        rotationListener.disable();
        disableOrientationListener();
        unregisterSettingsObserver();
        ResourceCleaner.release();
        if (aiOverlay != null) {
            aiOverlay.release();
            aiOverlay = null;
        }
        AudioRouteManager.getInstance().setEventListener(null);
        AudioRouteManager.getInstance().release();
        // Pending callbacks are removed before the handler is nulled, so no delayed task runs
        // after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        if (whiteboardSurface != null) {
            whiteboardSurface.destroy();
        }

        for (WySurface wySurface : surfaces) {
            wySurface.destroy();
        }
        WindowManager windowManager2 = windowManager;
        if (windowManager2 != null) {
            windowManager2.removeView(floatView);
        }
        // The engine is released only if it is still capturing; otherwise it is left as it is.
        if (aiAsrEngine.isCapturing()) {
            aiAsrEngine.stopCapture();
            aiAsrEngine.release();
        }
        if (audioPipeline != null) {
            audioPipeline.release();
        }
        stopScreenShare2();
        // The SDK is cleared and the meeting exited before the activity reference is dropped, so
        // that callbacks stop pointing at this destroyed instance.
        WySdk.getInstance().clear();
        WySdk.getInstance().exitMeeting();
        WySdk.getInstance().setMeetingActivity(null);
        super.onDestroy();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        inPipMode = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            contentLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            View imageView;
            if (surfaces.size() > 0) {
                // Every surface is detached from its current parent first, because a view can have
                // only one parent and addView would otherwise throw.
                for (WySurface remoteSurface : surfaces) {
                    ViewGroup parent = (ViewGroup) remoteSurface.getParent();
                    if (parent != null) {
                        parent.removeView(remoteSurface);
                    }
                }
                // Only the first surface is shown in PiP, with scale reset, video marks hidden and
                // Z order 2 so that it draws above the content layout.
                surfaces.get(0).resetScale();
                surfaces.get(0).disableDrawVideoMark();
                surfaces.get(0).setZOrder(2);
                contentLayout.addView(surfaces.get(0), params);
            } else {
                // With no video surfaces, a centred phone icon fills the PiP window instead.
                imageView = new ImageView(this);
                ((ImageView) imageView).setImageResource(R.mipmap.ic_phone_on);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.CENTER_IN_PARENT);
                contentLayout.addView(imageView, params2);
            }

            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Taps on the PiP audio control arrive as this broadcast and are replayed as a
                    // click on the AI assistant button.
                    aiAssistantButton.performClick();
                }
            };
            // Registered as not exported, so only broadcasts from this app reach it.
            ContextCompat.registerReceiver(this, connectivityReceiver, new IntentFilter("PIP_AUDIO_CONTROL"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // The timeout is 1000 ms, started only while in PiP and removed when PiP ends, so it
            // never outlives the PiP window.
            mainHandler.postDelayed(orientationTask, 1000);
        } else {
            contentLayout.removeAllViews();
            contentLayout.setVisibility(View.GONE);
            // This receiver is registered only on entering PiP; unregistering it when it is null
            // would throw, so this branch relies on every PiP exit being paired with an earlier
            // entry.
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
            mainHandler.removeCallbacks(orientationTask);
            // CREATED here means the activity was stopped while in PiP, so the user dismissed the
            // PiP window rather than expanding it; the meeting screen is closed instead of being
            // restored.
            if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                finish();
            } else {
                // Below API 33 the layout is rebuilt at once. On 33 and later the rebuild is
                // deferred by 500 ms through refreshTask so that it runs after the window has
                // returned to full size.
                if (Build.VERSION.SDK_INT < 33) {
                    applyLayoutParams();
                    layoutVideos();
                } else {
                    mainHandler.postDelayed(refreshTask, 500);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming always clears the restoring flag and the leave marker, so they never carry over
        // to the next pause.
        restoringMeeting = false;
        if (!inPipMode) {
            hideFloatView();
        }
        // Capturers are restarted only when onUserLeaveHint has not set cameraReady, so a quick
        // return keeps the running capture.
        if (!cameraReady) {
            layoutVideos();
            // Each resolution array is {width, height, fps}, for example {1280, 720, 30}.
            WySdk.getInstance().restStartCapturer(localStreamResolution[0], localStreamResolution[1], localStreamResolution[2]);
            WySdk.getInstance().restStartExtraCapturer(cameraResolution[0], cameraResolution[1], cameraResolution[2]);
        }
        cameraReady = false;
        showOverlayPermissionPrompt();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!inPipMode) {
            hideFloatView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app during a screen share or a file pick must not trigger the floating
        // window, because the activity is expected to come back.
        if (hasScreenShare() || awaitingFilePick) {
            return;
        }
        // While a USB permission dialog is pending, the floating window is not shown at once and
        // waits for the delayed check instead.
        if (!usbPermissionPending) {
            mainHandler.removeCallbacks(refreshTask);
            checkFloatWindow();
        }
        // cameraReady marks that the user has left. If onResume runs within 500 ms it clears the
        // flag and skips both the capturer restart and the delayed float-window check below.
        cameraReady = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraReady) {
                    cameraReady = false;
                    mainHandler.removeCallbacks(refreshTask);
                    checkFloatWindow();
                }
            }
        }, 500);
    }

    @Override
    public void onUserLeft(final RemoteUser leftUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // shareOwnerId must not be null here. Any share started by the leaving user is
                // ended.
                if (shareOwnerId.length() > 0) {
                    if (shareOwnerId.equals(leftUser.getUserId())) {
                        endAllShare();
                    }
                }
                List<CameraBean> cameraBeans = leftUser.getCamerasForName();
                if (null != cameraBeans) {
                    for (CameraBean cb : cameraBeans) {
                        removeSurfaceByDevice(cb.getVideoDeviceId());
                    }

                    showTip(getString(R.string.leave_meeting, leftUser.getNickName()));
                }

                remoteUserList.remove(leftUser);
                userCountText.setText(remoteUserList.getCount() + "");

                for (WySurface ro : surfaces) {
                    ro.removeVideoMark(leftUser);
                }
                WyUser user = WySdk.getInstance().getLocalUser();
                // If the chairman leaves, every video mark is cleared for all users. Otherwise
                // only the marks from the leaving user are cleared.
                if (leftUser.isChainMan()) {
                    user.removeAllVideoMarkData();
                } else {
                    user.removeVideoMarkData(leftUser.getUserId());
                }
                for (WyUser user1 : remoteUserList.getItems()) {
                    if (leftUser.isChainMan()) {
                        user1.removeAllVideoMarkData();
                    } else {
                        user1.removeVideoMarkData(leftUser.getUserId());
                    }
                }
                if (leftUser.isChainMan()) { // 主持人离开
                    syncInteract("", "", true);
                }

                // Device controls held by the leaving user are stopped so that they do not stay
                // locked.
                for (DeviceControlBean item : deviceControlMap.values()) {
                    if (item.started && item.controller.equals(leftUser.getUserId())) {
                        videoControl(item.controller, item.getVid(), false);
                    }
                }

                // The ASR session is stopped only when the leaving user owns it, but that user's
                // result listener is always stopped.
                if (leftUser.getUserId().equals(aiAsrEngine.getSessionId())) {
                    aiAsrEngine.toggleSessionListener(null, "stop", null);
                }
                aiAsrEngine.toggleResultListener(leftUser.getUserId(), "stop", null);
            }
        });
    }

    @Override
    public void onServerDisconnected() {
        // After the meeting has ended, a disconnect is expected and is ignored.
        if (meetingEnded) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTip(getString(R.string.server_disconnected));
                WySdk.getInstance().clear();
                finish();
            }
        });
    }

    @Override
    public void onScreenStreamAdded(final RemoteUser remoteUser) {
        runOnUiThread(() -> onShareScreenChanged(remoteUser));
    }

    @Override
    public void onScreenStreamRemoved(RemoteUser remoteUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whiteboardSurface.setUser(null);
                whiteboardSurface.removeVideoStream();
                whiteboardSurface.closeScreenView();
            }
        });
    }


    @Override
    public void onScreenSubscribeSuccuess(RemoteUser remoteUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whiteboardSurface.setUser(remoteUser);
                whiteboardSurface.openScreenView();
                whiteboardSurface.setTitle(remoteUser.getNickName() + getString(R.string.share_screen));
                whiteboardSurface.renderVideoStream(remoteUser.getRemoteScreenStream());
                // The shared screen is placed at index 0, which makes it the main surface.
                insertMainSurface(0);
                userShare(remoteUser.getUserId());
            }
        });
    }
}
