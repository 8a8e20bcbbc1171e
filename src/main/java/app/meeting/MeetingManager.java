/*
 * Gives the app one entry point for a meeting client: each public method forwards to singletons
 * that hold the real state, UserSession for the local user and devices, MediaManager for captures
 * and streams, RoomSession for the room and its signalling, ChairmanMessageSender and
 * ChairmanControlCenter for chairman settings, and WhiteBoardBridge for the board. Only display
 * flags, host strings, the context and the EGL base live here. init must come first, since the
 * context is stored only on its first pass and the mic, speaker and screen-share paths read it.
 * User-property changes update UserSession, then call syncUserProperties; release tears down
 * media, room and docs.
 */
package app.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;

import info.emm.weiyicloud.Meeting;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.hd.HDMeetig;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.ControlChairmanObserver;
import info.emm.weiyicloud.listerner.JoinSuccessListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.ChairmanDataBean;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.RtmpDeviceBean;
import info.emm.weiyicloud.model.UsbDeviceBean;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.sdk.interfaces.ChairmanFuctionCenterListenner;
import info.emm.weiyicloud.sdk.interfaces.UsbConnectListenner;
import info.emm.weiyicloud.service.ScreenCaptureService;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

import app.meeting2.MeetingActivity;
import app.util.ToastUtils;
import app.audio2.AudioRouteManager;
import config.AudioConfig;
import conference.JoinResult;
import app.publish.PublishedStream;
import rtc.RemoteStream;
import rtc.Subscription;
import soltevex.Logs;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rtc.ResultCallback;
import rtc.RtcFactory;
import video.VideoStream;
import rtc.WyError;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Implementing ResultCallback<Void> lets the singleton itself serve as a fire-and-forget callback;
 * its onSuccess and onError only log.
 */
public class MeetingManager implements ResultCallback<Void> {
    private static final String LOG_TAG = "n";
    /**
     * Built lazily by getInstance and never cleared here, so release leaves the same object in
     * place with its flags as they were.
     */
    private static MeetingManager instance;
    /**
     * Static gate for the one-time device setup in init; it is set only after the RTC factory init
     * returns, so a throw earlier in that block leaves it false and a later init call runs the
     * setup again.
     */
    private static boolean initialized;
    /**
     * Created once in init and given to the RTC factory as both of its EGL contexts; getEglBase
     * returns null until init has run.
     */
    private static EglBase eglBase;
    /**
     * host is kept as given, while brokerUrl is host with ":1883" appended; getHostUrl returns the
     * first and getHost the second.
     */
    private String host;

    private String brokerUrl;
    /**
     * Stored only on init's first pass, so a later init with another context keeps the first one;
     * toasts, screen sharing and screen size all read it.
     */
    private Context context;
    private boolean cameraOn = false;
    /**
     * Kept here so publishAudio can report a denied mic through the same callback that
     * MediaManager uses for its own results.
     */
    private WyCallback<Boolean> publishAudioCallback;
    private boolean debugMode = false;

    /**
     * These display flags are only stored and read back here; none of the shown methods consults
     * them for any decision.
     */
    private boolean hasChairman = true;
    private boolean screenShareHidden = true;
    private boolean usbCaptureHidden = false;

    /**
     * Defaults to 11; setMaxVideoCount ignores zero and negative values, so the last positive
     * value stays in effect.
     */
    private int maxVideoCount = 11;
    private boolean suitedResolution = true;

    public boolean hasExtraCamera() {
        return UserSession.getInstance().hasExtraCamera();
    }

    public boolean hasExtraUsbCamera() {
        return UserSession.getInstance().hasExtraUsbCamera();
    }

    public boolean hasMainCamera() {
        return UserSession.getInstance().hasMainCamera();
    }

    public boolean isScreenActive() {
        return MediaManager.getInstance().isScreenActive();
    }

    public boolean isAudioPublished() {
        return MediaManager.getInstance().isAudioPublished();
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isCameraEnabled() {
        return MediaManager.getInstance().isCameraEnabled();
    }

    public boolean isChairman() {
        return UserSession.getInstance().isChainMan();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * When this user is chairman the state comes from ChairmanMessageSender, otherwise from
     * ChairmanControlCenter; isManualSynchronize picks its source the same way.
     */
    public boolean isGlobalSynchronize() {
        if (isChairman()) {
            return ChairmanMessageSender.getInstance().isGlobalSynchronize();
        } else {
            return ChairmanControlCenter.getInstance().isGlobalSynchronize();
        }
    }

    public boolean isScreenShareHidden() {
        return screenShareHidden;
    }

    public boolean isUsbCaptureHidden() {
        return usbCaptureHidden;
    }

    public boolean isManualSynchronize() {
        if (isChairman()) {
            return ChairmanMessageSender.getInstance().isManualSynchronize();
        } else {
            return ChairmanControlCenter.getInstance().isManualSynchronize();
        }
    }

    public boolean isSpeaker() {
        return UserSession.getInstance().isSpeaker();
    }

    public boolean isSuitedResolution() {
        return suitedResolution;
    }

    private MeetingManager() {

    }

    /**
     * The outer check avoids locking once the instance exists; the inner check stops two threads
     * that both saw null from each building one.
     */
    public static MeetingManager getInstance() {
        if (instance == null) {
            synchronized (MeetingManager.class) {
                if (instance == null) {
                    instance = new MeetingManager();
                }
            }
        }
        return instance;
    }

    public void requestClear() {
        // checkPermission returns true when the user lacks permission, after showing a toast, so
        // clearing needs chairman or speaker rights while redo and undo below have no such check.
        if (checkPermission()) return;
        WhiteBoardBridge.getInstance().requestClear();
    }

    public void requestRedo() {
        WhiteBoardBridge.getInstance().requestRedo();
    }

    public void requestUndo() {
        WhiteBoardBridge.getInstance().requestUndo();
    }

    public String getCurrentCameraName() {
        return MediaManager.getInstance().describeCaptures();
    }

    public List<RtmpDeviceBean> getRtmpDevices() {
        return MediaManager.getInstance().getRtmpDevices();
    }

    public List<UsbDeviceBean> getUsbDevices() {
        return MediaManager.getInstance().getUsbDevices();
    }

    public void refreshDevices() {
        MediaManager.getInstance().reloadRtmpDevices();
    }

    public String getMainDeviceId() {
        return UserSession.getInstance().getMainDeviceId();
    }

    public void openCamera() {
        // Only the flag changes and the room is told through syncUserProperties; no capture is
        // created or published on this path.
        UserSession.getInstance().setHasCamera(true);
        RoomSession.getInstance().syncUserProperties();
    }

    public void publishAudio() {
        // The mic toggle is allowed for the chairman, or when ChairmanControlCenter allows audio.
        // Otherwise the toast is shown and the connect callback gets the same message as its
        // failure.
        boolean isChairmanControl = isChairman() || ChairmanControlCenter.getInstance().canUseAudio();
        if (!isChairmanControl) {
            ToastUtils.showToast(context.getString(R.string.chairman_setting_not_allow_audio));
            if (publishAudioCallback != null) {
                publishAudioCallback.onFailed(new WyError(context.getString(R.string.chairman_setting_not_allow_audio)));
            }
            return;
        }
        // Reached only after the gate above passes; the outcome of the restart is reported by
        // MediaManager, not here.
        MediaManager.getInstance().restartAudio();
    }

    public String getUsbDeviceName(UsbDevice usbDevice) {
        return UserSession.getInstance().buildDeviceKey(usbDevice);
    }

    public String getStreamDeviceId(RemoteStream remoteStream) {
        // Returns null if either the stream or its attribute map is null; otherwise it is whatever
        // the "name" attribute holds, which may itself be null.
        if (remoteStream == null || remoteStream.getAttributes() == null) {
            return null;
        }
        return remoteStream.getAttributes().get("name");
    }

    public void requestChairman() {
        RoomSession.getInstance().requestChairman();
    }

    public void changeCaptureSize(int width, int height) {
        MediaManager.getInstance().onCaptureSizeChanged(width, height);
    }

    public void panTiltCamera(int mode, int pan, int tilt) {
        MediaManager.getInstance().panTiltCamera(mode, pan, tilt);
    }

    public void setUserVideos(int i, List<UserVideosBean> userVideosBeanList) {
        ChairmanMessageSender.getInstance().sendUserVideos(i, userVideosBeanList);
    }

    public void openWhiteBoard(int boardType, boolean restore) {
        WhiteBoardBridge.getInstance().openWhiteBoard(boardType, restore);
    }

    public void launchHdMeeting(Activity activity, String siteUrl, String nickname, String meetingNumber, String password) {
        HDMeetig.launch(activity, siteUrl, nickname, meetingNumber, password);
    }

    public void launchMeeting(Activity activity, String siteUrl, String nickname, String meetingNumber, String password, String avatarUrl) {
        // Meeting.start takes the meeting number before the nickname, the reverse of this method's
        // parameters, so the order is swapped here on purpose.
        Meeting.start(activity, siteUrl, meetingNumber, nickname, password, avatarUrl);
    }

    public void startMeetingWithOptions(Activity activity, String host, String meetingNumber, String nickname, String password, String avatarUrl, boolean audioOnly, boolean muteMic, boolean muteSpeaker, boolean screenShare, boolean isChairman, int role, String brokerUrl, String clientId, boolean viewerMode) {
        MeetingActivity.startMeetingWithOptions(activity, host, meetingNumber, nickname, password, avatarUrl, audioOnly, muteMic, muteSpeaker, screenShare, isChairman, role, brokerUrl, clientId, viewerMode);
    }

    public void startMeetingWithOptionsEx(Activity activity, String host, String meetingNumber, String nickname, String password, String avatarUrl, boolean audioOnly, boolean muteMic, boolean muteSpeaker, boolean screenShare, boolean isChairman, int role, String brokerUrl, String clientId, boolean viewerMode, boolean autoMute, String avatarPath) {
        // The Ex variant passes a fixed false between isChairman and role; all other arguments go
        // through in the caller's order.
        MeetingActivity.startMeetingWithOptionsEx(activity, host, meetingNumber, nickname, password, avatarUrl, audioOnly, muteMic, muteSpeaker, screenShare, isChairman, false, role, brokerUrl, clientId, viewerMode, autoMute, avatarPath);
    }

    public void startMeetingWithFlag(Activity activity, String host, String nickname, String password, boolean audioOnly) {
        MeetingActivity.startMeetingWithFlag(activity, host, nickname, password, audioOnly);
    }

    public void startMeeting(Activity activity, String meetingNumber, String host, String nickname, String avatarUrl) {
        MeetingActivity.startMeeting(activity, meetingNumber, host, nickname, avatarUrl);
    }

    public void startUsbMonitor(Context context, UsbConnectListenner usbConnectListenner,
                                int width, int height, int camNumber) {
        MediaManager.getInstance().startUsbMonitor(context, usbConnectListenner, width, height, camNumber);
    }

    public void init(Context context, String host, boolean localCamera) {
        this.host = host;
        // For example, a host of "h" gives a broker URL of "h:1883"; both fields are set on every
        // call, even after the first.
        this.brokerUrl = host + ":1883";
        if (!initialized) {
            this.context = context;
            // The context reaches MediaManager and the audio route manager before any RTC object
            // exists, so both have it when the factory starts.
            MediaManager.getInstance().attachContext(context);
            AudioRouteManager.getInstance().init(context);
            eglBase = EglBase.create();
            // Vuzix M400/M4000 record unprocessed audio without hardware echo cancelling and noise suppression
            boolean usedByVuzix = Build.MODEL.equals("Vuzix M400") || Build.MODEL.equals("Vuzix M4000");
            // Every other device keeps hardware echo cancelling and noise suppression on and uses
            // the builder's default audio source.
            JavaAudioDeviceModule.Builder builder = usedByVuzix ?
                    JavaAudioDeviceModule.builder(context)
                            .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                            .setUseHardwareAcousticEchoCanceler(false)
                            .setUseHardwareNoiseSuppressor(false) :
                    JavaAudioDeviceModule.builder(context)
                            .setUseHardwareAcousticEchoCanceler(true)
                            .setUseHardwareNoiseSuppressor(true);
            // The audio device module must exist before the factory init, which receives it
            // together with the shared EGL context.
            AudioDeviceModule adm = builder.createAudioDeviceModule();
            RtcFactory.getInstance()
                    .setContext(context)
                    .setEglContexts(eglBase.getEglBaseContext(), eglBase.getEglBaseContext())
                    .setAudioDeviceModule(adm)
                    .init();
            initialized = true;
            // Logging is set up with enabled false, so LogHelper writes to Logs; the handler is
            // bound to the main looper of the stored context.
            LogHelper.setup(false, this.context, new Handler(this.context.getMainLooper()));
            AudioConfig.getInstance().setEnabled(false);
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);
        }
    }

    public void pageLeft(ValueCallback<String> valueCallback) {
        WhiteBoardBridge.getInstance().pageLeft(valueCallback);
    }

    public void setWebView(WebView webView) {
        WhiteBoardBridge.getInstance().setWebView(webView);
    }

    public void setCameraCtrlObserver(CameraCtrlObserver cameraCtrlObserver) {
        RoomSession.getInstance().setCameraCtrlObserver(cameraCtrlObserver);
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        // The same listener goes to both RoomSession and MediaManager, so connection events from
        // either side reach one place.
        RoomSession.getInstance().setConnectionListener(connectionListener);
        MediaManager.getInstance().setConnectionListener(connectionListener);
    }

    public void setControlChairmanObserver(ControlChairmanObserver controlChairmanObserver) {
        RoomSession.getInstance().setControlChairmanObserver(controlChairmanObserver);
    }

    public void addJoinSuccessListener(JoinSuccessListener joinSuccessListener) {
        RoomSession.getInstance().addJoinSuccessListener(joinSuccessListener);
    }

    public void setMessageObserver(MessageObserver messageObserver) {
        RoomSession.getInstance().setMessageObserver(messageObserver);
    }

    public void setStreamObserver(StreamObserver streamObserver) {
        RoomSession.getInstance().setStreamObserver(streamObserver);
    }

    public void setVideoControlObserver(VideoControlObserver videoControlObserver) {
        RoomSession.getInstance().setVideoControlObserver(videoControlObserver);
    }

    /**
     * The same callback is kept here for the mic-denied failure and is also handed to
     * MediaManager.
     */
    public void setPublishAudioCallback(WyCallback<Boolean> wyCallback) {
        this.publishAudioCallback = wyCallback;
        MediaManager.getInstance().setPublishAudioCallback(wyCallback);
    }

    public void setObserver(WyObserver wyObserver) {
        RoomSession.getInstance().setObserver(wyObserver);
    }

    public void setChairmanData(ChairmanDataBean chairmanDataBean) {
        ChairmanMessageSender.getInstance().updateChairmanState(chairmanDataBean);
    }

    public void setControlListener(ChairmanControlListenner chairmanControlListenner) {
        ChairmanControlCenter.getInstance().setListener(chairmanControlListenner);
    }

    public void setListener(ChairmanFuctionCenterListenner chairmanFuctionCenterListenner) {
        ChairmanMessageSender.getInstance().setListener(chairmanFuctionCenterListenner);
    }

    public void subscribeAudio(RemoteUser remoteUser) {
        RoomSession.getInstance().subscribeAudioLater(remoteUser);
    }

    /**
     * Both unpublish methods are synchronized on this manager, so calls made through it run one at
     * a time; unpublishStream always passes false for the second flag.
     */
    public synchronized void unpublishStream(WyStreamBean wyStreamBean) {
        unpublishVideo(wyStreamBean, false);
    }

    public synchronized void unpublishVideo(WyStreamBean wyStreamBean, boolean b) {
        RoomSession.getInstance().unpublishVideo(wyStreamBean, b);
    }

    public void subscribeVideo(WySurface wySurface, WyStreamBean wyStreamBean) {
        RoomSession.getInstance().subscribeVideo(wySurface, wyStreamBean);
    }

    public void setPaintSize(Integer paintSize) {
        WhiteBoardBridge.getInstance().setPaintSize(paintSize);
    }

    public void sendAiMessage(String content) {
        RoomSession.getInstance().sendAiMessage(content);
    }

    public void createCameraCapture(String name, int width, int height, int camNumber) {
        MediaManager.getInstance().createCameraCapture(name, width, height, camNumber);
    }

    public void openFile(String name, int page, boolean isLocal, int role,
                         String fileInfo, String url, String token,
                         String meetingNumber, String title) {
        WhiteBoardBridge.getInstance().openFile(name, page, isLocal, role,
                fileInfo, url, token, meetingNumber, title);
    }

    public void attachSurface(String name, WySurface wySurface) {
        MediaManager.getInstance().attachSurface(name, wySurface);
    }

    public void sendAiSignal(String type, String name) {
        RoomSession.getInstance().sendAiSignal(type, name);
    }

    public void joinRoom(String username, String password, WyCallback<JoinResult> wyCallback) {
        RoomSession.getInstance().joinRoom(username, password, wyCallback);
    }

    public void sendAiAction(String action, String active, String code) {
        RoomSession.getInstance().sendAiAction(action, active, code);
    }

    public void sendPtzControl(String token, String command, String senderId, String target) {
        // When command names this user, the PTZ command goes straight out through WySdk using the
        // local user's PTZ id for senderId, and nothing is sent if that id is null or empty; any
        // other command is relayed through RoomSession.
        if (isSelf(command)) {
            String ptzToken = UserSession.getInstance().getUser().getPtzId(senderId);
            if (ptzToken != null && !ptzToken.isEmpty()) {
                WySdk.getInstance().sendPTZCommand(token, ptzToken, target, null);
            }
        } else {
            RoomSession.getInstance().sendPtzControl(token, command, senderId, target);
        }
    }

    public void sendNotificationAsync(String notification, ResultCallback<Void> callback) {
        RoomSession.getInstance().sendNotificationAsync(notification, callback);
    }

    public void refreshFile(String fileId, boolean isPublic, boolean isScreenShare) {
        WhiteBoardBridge.getInstance().refreshFile(fileId, isPublic, isScreenShare);
    }

    @Override
    public void onSuccess(Void unused) {
        // Both callback methods only log; a failed notification sent with this manager as its
        // callback is never retried.
        Logs.logDebug(LOG_TAG, "sendSucess: ");
    }

    public void updateRtmpDevices(List<RtmpDeviceBean> rtmpImageBeans) {
        MediaManager.getInstance().updateRtmpDevices(rtmpImageBeans);
    }

    public void updateDeviceControls(Map<String, DeviceControlBean> videoDeviceMap) {
        UserSession.getInstance().updateDeviceControls(videoDeviceMap);
        // Device controls are stored first so the property sync that follows carries them.
        RoomSession.getInstance().syncUserProperties();
    }

    public void raiseHand(ResultCallback<Void> resultCallback) {
        RoomSession.getInstance().raiseHand(resultCallback);
    }

    @Override
    public void onError(WyError wyError) {
        Logs.logInfo(LOG_TAG, "sendError: " + wyError.message);
    }

    public void updateResolution(Subscription subscription, Subscription.ResolutionUpdate resolutionUpdate, ResultCallback<Void> voidResultCallback) {
        // The resolution update runs on the background executor, so this method returns at once
        // and voidResultCallback is called from that thread, not the caller's.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                subscription.updateResolution(resolutionUpdate, voidResultCallback);
            }
        });
    }

    public void setScreenShareHidden(boolean b) {
        this.screenShareHidden = b;
    }

    public void updateExtraCamera(boolean enabled, int width, int height, int fps) {
        // Order matters: the flag and the RTMP device list are refreshed, the old extra-camera
        // capture is released, and only then, if enabled, a new one is built with the given
        // format. Calling again with a new format therefore replaces the capture, and disabling
        // leaves it released.
        UserSession.getInstance().setHasExtraCamera(enabled);
        MediaManager.getInstance().reloadRtmpDevices();
        MediaManager.getInstance().releaseCapture(UserSession.getInstance().getExtraCameraId());
        if (enabled) {
            MediaManager.getInstance().createAlternateCameraCapture(UserSession.getInstance().getExtraCameraId(), width, height, fps);
        }
    }

    public void applyAudioPermission(boolean allowed, String reason) {
        RoomSession.getInstance().applyAudioPermission(allowed, reason);
    }

    public void sendVideoControl(boolean enabled, String token, String command) {
        RoomSession.getInstance().sendVideoControl(enabled, token, command);
    }

    public void initUser(boolean isChairman, String nickName, String role, String avatar, String orgName, String password) {
        UserSession.getInstance().initUser(isChairman, nickName, role, avatar, orgName, password);
    }

    public void initUserWithProperty(boolean isChairman, String nickName, String role, String avatar, String orgName, String password, String extra) {
        UserSession.getInstance().initUserWithProperty(isChairman, nickName, role, avatar, orgName, password, extra);
    }

    public void setPermissions(boolean enabled, boolean flag) {
        ChairmanMessageSender.getInstance().sendFeedback(enabled, flag);
    }

    public void sendMouseEvent(String[] targetIds, String broadcasterId, String type, String key, String text, int offsetX, int offsetY, int deviceHeight) {
        RoomSession.getInstance().sendMouseEvent(targetIds, broadcasterId, type, key, text, offsetX, offsetY, deviceHeight);
    }

    public void sendMouseEvent(String[] targetIds, String broadcasterId, String type, String key, String text, int offsetX, int offsetY, int deviceHeight, String codecId, String fps) {
        RoomSession.getInstance().sendMouseEvent(targetIds, broadcasterId, type, key, text, offsetX, offsetY, deviceHeight, codecId, fps);
    }

    public boolean setZoomLevel(float level) {
        return MediaManager.getInstance().setZoomLevel(level);
    }

    public boolean exposureCamera(int mode) {
        return MediaManager.getInstance().setExposure(mode);
    }

    public boolean focusCamera(int x1, int y1, int x2, int y2) {
        return MediaManager.getInstance().focusCamera(x1, y1, x2, y2);
    }

    public int[] computeSuitedResolution(RemoteStream remoteStream, int index) {
        return RoomSession.getInstance().computeSuitedResolution(remoteStream, index);
    }

    public void onPreviewReady() {
        MediaManager.getInstance().onPreviewReady();
    }

    /**
     * Returns the "userId" attribute, or null under the same conditions as getStreamDeviceId.
     */
    public String getStreamUserId(RemoteStream remoteStream) {
        if (remoteStream == null || remoteStream.getAttributes() == null) {
            return null;
        }
        return remoteStream.getAttributes().get("userId");
    }

    public void requestSpeaker() {
        // canUseSpeaker is true for the chairman, or when ChairmanControlCenter allows video. The speaker
        // request only goes out then.
        boolean isChairmanControl = canUseSpeaker();
        if (isChairmanControl) {
            RoomSession.getInstance().requestSpeaker();
        } else {
            ToastUtils.showToast(context.getString(R.string.chairman_setting_not_allow_speaker));
        }
    }

    public void setFocusDistance(float focus) {
        MediaManager.getInstance().setFocusDistance(focus);
    }

    public void setPaintType(int type) {
        WhiteBoardBridge.getInstance().setPaintType(type);
    }

    public void setExtraCameraFormat(int width, int height, int fps) {
        MediaManager.getInstance().setExtraCameraFormat(width, height, fps);
    }

    public void startScreenShare(Intent data, int resultCode, int mediaProjection, Runnable callback) {
        // Publishing and the callback are handed to the capture service as a deferred action
        // rather than run on this thread.
        ScreenCaptureService.start(context, () -> startScreenPublishAndRun(data, resultCode, mediaProjection, callback));
    }

    /**
     * Static so the deferred action holds no reference to this manager; callback runs only after
     * startScreenPublish returns and may be null.
     */
    private static void startScreenPublishAndRun(Intent data, int resultCode, int mediaProjection, Runnable callback) {
        MediaManager.getInstance().startScreenPublish(data, resultCode, mediaProjection);
        if (callback != null) {
            callback.run();
        }
    }

    public void pageRight(ValueCallback<String> valueCallback) {
        WhiteBoardBridge.getInstance().pageRight(valueCallback);
    }

    public void removeJoinSuccessListener(JoinSuccessListener joinSuccessListener) {
        RoomSession.getInstance().removeJoinSuccessListener(joinSuccessListener);
    }

    public void setAudioLevelCallback(WyCallback<Integer> wyCallback) {
        MediaManager.getInstance().setAudioLevelCallback(wyCallback);
    }

    public void ignoreRaiseHand(String userId) {
        ChairmanMessageSender.getInstance().ignoreRaiseHand(userId);
    }

    public void sendFeedback(String request, String value) {
        try {
            // Sends an object of the form {"controlName": request, "data": value}; if building it
            // throws a JSONException, the trace is printed and nothing is sent.
            RoomSession.getInstance().sendFeedback(new JSONObject().put("controlName", request).put("data", value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setServerInfo(String address, String user, String password) {
        // A null or empty address leaves all three ServerConfig fields unchanged, including user
        // and password.
        if (address != null && address.length() > 0) {
            ServerConfig.address = address;
            ServerConfig.user = user;
            ServerConfig.password = password;
        }
    }

    public void sendMessage(String content, ResultCallback<MessageBean> callback) {
        // A forbidden user gets an error on the callback and the message never reaches
        // RoomSession, so callback must be non-null in that case.
        if (UserSession.getInstance().isMessageForbidden()) {
            callback.onError(new WyError("send error!"));
            return;
        }
        RoomSession.getInstance().sendChatMessage(content, callback);
    }

    public void setVideoList(List<UserVideosBean> userVideosBeanList) {
        ChairmanMessageSender.getInstance().sendUserVideoList(userVideosBeanList);
    }

    public void setUsbCaptureHidden(boolean enabled) {
        this.usbCaptureHidden = enabled;
    }

    public void updateExtraUsbCamera(boolean enabled, int width, int height, int fps) {
        // Mirrors updateExtraCamera for the extra USB camera, but it uses removeCapture on the old
        // capture and builds its replacement with createStereoCapture.
        UserSession.getInstance().setHasExtraUsbCamera(enabled);
        MediaManager.getInstance().reloadRtmpDevices();
        MediaManager.getInstance().removeCapture(UserSession.getInstance().getExtraUsbCameraId());
        if (enabled) {
            MediaManager.getInstance().createStereoCapture(UserSession.getInstance().getExtraUsbCameraId(), width, height, fps);
        }
    }

    public void applySpeakerPermission(boolean allowed, String reason) {
        RoomSession.getInstance().applySpeakerPermission(allowed, reason);
    }

    public void endAllShare() {
        RoomSession.getInstance().cancelAllShare();
    }

    public void setLayoutMode(int mode) {
        ChairmanMessageSender.getInstance().sendLayoutStatus(mode);
    }

    public void adjustCaptureParams(int width, int height, int fps) {
        MediaManager.getInstance().adjustCaptureParams(width, height, fps);
    }

    public void switchCameraWithCallback(WyCallback<Boolean> wyCallback) {
        // Only installs a handler on MediaManager: a finished switch becomes onSuccess with the
        // switch result, and an error becomes onFailed with its message wrapped in a WyError. A
        // null callback still installs a handler, which then ignores both events.
        MediaManager.getInstance().setCameraSwitchHandler(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                if (wyCallback != null) wyCallback.onSuccess(b);
            }

            @Override
            public void onCameraSwitchError(String s) {
                if (wyCallback != null) {
                    WyError error = new WyError(s);
                    wyCallback.onFailed(error);
                }
            }
        });
    }

    public void forceLeave(String userId) {
        RoomSession.getInstance().forceLeave(userId);
    }

    public void initRemoteVideo(String msg, String attrs) {
        RoomSession.getInstance().initRemoteVideo(msg, attrs);
    }

    public void sendMdtAsr(String meetingNumber, String userId, String audioPath) {
        RoomSession.getInstance().sendMdtAsr(meetingNumber, userId, audioPath);
    }

    public void setEditable(boolean flag) {
        // Only turning editing on is gated by permission; turning it off always goes through.
        if (flag && checkPermission()) return;
        WhiteBoardBridge.getInstance().setEditable(flag);
    }

    /**
     * The return value is inverted: true means permission is missing and a toast was shown, so
     * callers return early on true.
     */
    private boolean checkPermission() {
        if (!hasPermission()) {
            ToastUtils.showResourceToast(R.string.pls_apply_for_the_permission_first);
            return true;
        }
        return false;
    }

    /**
     * Same test as the mic gate in publishAudio.
     */
    public boolean canUseAudio() {
        return isChairman() || ChairmanControlCenter.getInstance().canUseAudio();
    }

    public void requestOverlayPermission() {
        MediaManager.getInstance().requestOverlayPermission();
    }

    public VideoStream findStream(String streamName) {
        return RoomSession.getInstance().findStream(streamName);
    }

    public void setAntiBandMode(int mode) {
        MediaManager.getInstance().setAntiBandMode(mode);
    }

    public void lockCameraExposure(boolean lock) {
        MediaManager.getInstance().lockCameraExposure(lock);
    }

    public boolean canUseSpeaker() {
        // Same shape as canUseAudio, but it asks ChairmanControlCenter about the speaker right
        // instead of audio.
        return isChairman() || ChairmanControlCenter.getInstance().canUseSpeaker();
    }

    public static EglBase getEglBase() {
        return eglBase;
    }

    public void stopScreenStream() {
        MediaManager.getInstance().stopScreenStream();
    }

    public void setMaxVideoCount(int maxVideoCount) {
        // For example, setMaxVideoCount(0) or setMaxVideoCount(-3) returns early and
        // getMaxVideoCount keeps returning the previous value, 11 by default.
        if (maxVideoCount <= 0) {
            return;
        }
        this.maxVideoCount = maxVideoCount;
    }

    public void lockCameraFocus(boolean lock) {
        MediaManager.getInstance().lockCameraFocus(lock);
    }

    /**
     * Permission means being chairman or being speaker, through isSpeaker.
     */
    public boolean hasPermission() {
        return isChairman() || isSpeaker();
    }

    public boolean isSurfaceAttached(String name) {
        return MediaManager.getInstance().isSurfaceAttached(name);
    }

    public void switchCameraWithoutCallback() {
        // Installs a handler whose callback is null, so later switch results are dropped.
        switchCameraWithCallback(null);
    }

    public void refresh() {
        RoomSession.getInstance().refresh();
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    public boolean isCameraPaused(String name) {
        return MediaManager.getInstance().isPaused(name);
    }

    public void unpublishAudio() {
        MediaManager.getInstance().stopAudioPublish();
    }

    public void setPaintColor(String color) {
        WhiteBoardBridge.getInstance().setPaintColor(color);
    }

    public void setAutoAudio(boolean audioAllowed) {
        ChairmanControlCenter.getInstance().setAutoAudio(audioAllowed);
    }

    public void setAutoSpeaker(boolean videoAllowed) {
        ChairmanControlCenter.getInstance().setAutoSpeaker(videoAllowed);
    }

    public void updateScreenOrientation() {
        MediaManager.getInstance().updateScreenOrientation();
    }

    public void closeCamera() {
        // The main device's stream is unpublished before the flag is cleared and the capture
        // stopped, and the room sync comes last so it reports a state where the camera is already
        // gone.
        String localUserId = UserSession.getInstance().getMainDeviceId();
        unpublishCapture(localUserId);
        UserSession.getInstance().setHasCamera(false);
        MediaManager.getInstance().setAttached(localUserId, false);
        MediaManager.getInstance().stopCaptureManager(localUserId);
        RoomSession.getInstance().syncUserProperties();
    }

    public void stopCapture(String name) {
        MediaManager.getInstance().stopCapture(name);
    }

    public void leaveRoom() {
        RoomSession.getInstance().leaveRoom();
    }

    public void detachSurface(String name) {
        MediaManager.getInstance().detachSurface(name);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public VideoSession getVideoSession(String name) {
        return MediaManager.getInstance().getCapture(name);
    }

    public void disableCamera() {
        // The disabled flag is synced to the room before the capture is suspended; enableCamera
        // below reverses the order and resumes capture before announcing it.
        UserSession.getInstance().setCameraEnabled(false);
        RoomSession.getInstance().syncUserProperties();
        MediaManager.getInstance().suspendCapture();
    }

    public void setHasChairman(boolean enabled) {
        this.hasChairman = enabled;
    }

    public PublishedStream getCaptureStream(String name) {
        return MediaManager.getInstance().getCaptureStream(name);
    }

    public void enableCamera() {
        MediaManager.getInstance().resumeCapture();
        UserSession.getInstance().setCameraEnabled(true);
        RoomSession.getInstance().syncUserProperties();
    }

    public void setRemarkEnabled(boolean enabled) {
        UserSession.getInstance().setHasRemarkFunc(enabled);
        RoomSession.getInstance().syncUserProperties();
    }

    /**
     * Streams are released before the room session and the docs; the chairman control state
     * received in the meeting is dropped with it.
     */
    public void release() {
        // Fields held by this manager, such as cameraOn, maxVideoCount and the initialized gate,
        // are not reset here.
        MediaManager.getInstance().releaseAll();
        RoomSession.release();
        MeetingDocs.getInstance().release();
        ChairmanControlCenter.getInstance().updateState(null);
    }

    public void setCameraLight(boolean on) {
        MediaManager.getInstance().setCameraLight(on);
    }

    public boolean isSelf(String name) {
        return UserSession.getInstance().isSelf(name);
    }

    public String getHost() {
        return brokerUrl;
    }

    public void setSuitedResolution(boolean enabled) {
        this.suitedResolution = enabled;
    }

    public boolean isLocalDevice(String userId) {
        return UserSession.getInstance().isLocalDevice(userId);
    }

    public String getHostUrl() {
        return host;
    }

    /**
     * The pause flag mirrors isCameraPaused after the toggle, and it is synced to the room.
     */
    public void toggleCameraPause(String captureName) {
        MediaManager.getInstance().togglePause(captureName);
        // The pause state is read back from MediaManager after the toggle instead of being flipped
        // locally, so UserSession stores what the capture actually reports.
        UserSession.getInstance().setCameraPause(captureName, isCameraPaused(captureName));
        RoomSession.getInstance().syncUserProperties();
    }

    public Context getContext() {
        return context;
    }

    public void publishVideo(String captureName) {
        MediaManager.getInstance().publishVideo(captureName);
    }

    public String getChairmanProperties() {
        // Returns an empty string, not null, when there is no chairman; getChairman is called
        // twice, once for the test and once for the value.
        return RoomSession.getInstance().getChairman() != null ? RoomSession.getInstance().getChairman().getProperties() : "";
    }

    public void applyChairmanRole(String userId) {
        RoomSession.getInstance().applyChairmanRole(userId);
    }

    public String getExtraCameraId() {
        return UserSession.getInstance().getExtraCameraId();
    }

    public void setExtraCameraName(String cameraName) {
        UserSession.getInstance().setExtraCameraName(cameraName);
        MediaManager.getInstance().reloadRtmpDevices();
    }

    public LocalUser getLocalUser() {
        return UserSession.getInstance().getUser();
    }

    public void unpublishCapture(String streamPath) {
        MediaManager.getInstance().unpublishCapture(streamPath);
    }

    public int getMaxVideoCount() {
        return maxVideoCount;
    }

    public int getScreenHeight() {
        // Both screen-size getters use the context stored by init and fail with a
        // NullPointerException if init has not run.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public String getNickName() {
        return UserSession.getInstance().getNickName();
    }

    public boolean hasCamera() {
        return MediaManager.getInstance().hasCamera();
    }

    public boolean hasChairmanControl() {
        // Differs from hasChairman below: this asks ChairmanControlCenter whether it holds a
        // control body, while hasChairman returns the flag set by setHasChairman.
        return ChairmanControlCenter.getInstance().hasControlBody();
    }

    public boolean hasChairman() {
        return hasChairman;
    }

    public void disableAllAudio() {
        // Mutes every participant through RoomSession; the local audio publish state in
        // MediaManager is not touched here.
        RoomSession.getInstance().muteAll();
    }

    public void publishUserVideo(String userId, String deviceId) {
        RoomSession.getInstance().publishUserVideo(userId, deviceId);
    }

    public void cancelSpeaker() {
        // Gives up the presenter role through RoomSession; isSpeaker and so hasPermission follow
        // whatever UserSession reports afterwards.
        RoomSession.getInstance().cancelPresenterRole();
    }

    /**
     * The chairman's own setting: raise-hand requests are taken only while it allows them.
     */
    public boolean isRaiseHandEnabled() {
        return ChairmanMessageSender.getInstance().isAutoRaiseHand();
    }

    /**
     * True for the local devices: their stream is the outbound one, never a subscription.
     */
    public boolean isStreamStopped(String deviceId) {
        return isLocalDevice(deviceId);
    }

    /**
     * True when this client is publishing a screen share and userId is the local user.
     */
    public boolean isSharingScreen(String userId) {
        return MediaManager.getInstance().isScreenActive() && isSelf(userId);
    }

    /**
     * Applies the capture format to the extra (HDMI) camera.
     */
    public void applyCameraResolution(int width, int height, int fps) {
        setExtraCameraFormat(width, height, fps);
    }
}
