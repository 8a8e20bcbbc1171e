package info.emm.weiyicloud.vismed;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.meeting.MeetingManager;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import adapter.BaseListAdapter;

import audioroute.AudioRouteManager;

import audio.AudioCapture;

import app.util.ToastUtils;

import listener.ChannelListener;
import listener.SurfaceMenuListener;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.model.WyMeetingResponse;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dialog.CustomDialog;

import media.MediaType2;
import media.ResultCallback;
import media.WyError;

import stream.Subscription;

import soltevex.DialogUtil;
import soltevex.OverlayPermissionHelper;

import net.dalralia.TrustAllHttpClient;

import thumbnail.ThumbnailAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;

public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver,
        ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener,
        AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {

    private static final String logTag = VisMedActivity.class.getSimpleName();
    private WyMeetingBean meetingBean;
    private boolean checkPassword = true;

    private boolean audioEnabled3 = false;
    private boolean active = false;
    private List<WySurface> surfaces = new ArrayList<>();
    private int layoutMode2 = 0;

    WySurface whiteboardSurface;

    private boolean popShow;
    private boolean bottomLayoutIsShow = false;
    BaseListAdapter<RemoteUser> remoteUserList;


    private int cameraIndex = 0;
    private int selectedIndex;
    RelativeLayout bottomBar;
    private ImageView expandIcon;

    private LinearLayout toolbarLayout;
    private LinearLayout contentLayout3;
    private RecyclerView thumbnailList;

    private ThumbnailAdapter thumbnailAdapter;
    private RelativeLayout fullScreenContainer;
    private FloatView floatView;
    private RelativeLayout contentLayout;
    private RelativeLayout mainVideoContainer;
    private ViewGroup floatContainer;
    private TextView hintView;
    private TextView titleView;
    private WySurface draggedSurface;
    private ViewGroup originalParent;
    private ViewGroup.LayoutParams originalLayoutParams;
    private LinearLayout bottomLayout;
    private View overlayView;


    private ImageView cameraIcon;
    private ImageView handIcon;
    private ImageView horizontalIndicator;
    private ImageView verticalIndicator;
    private ImageView horizontalPrevArrow;
    private ImageView horizontalNextArrow;
    private ImageView verticalPrevArrow;
    private ImageView verticalNextArrow;
    private boolean isFullscreen = false;
    private boolean clipChildrenDisabled;
    private int originalZOrder;
    private int dragTargetIndex;
    private int originalIndex;


    String deviceId;

    public int[] cameraResolution = new int[]{1280, 720, 30};
    public int[] streamSize = new int[]{1280, 720, 30};

    private String channel;
    private String appId;
    String localUserId;
    private String appKey;

    private Runnable pendingRunnable;
    private OrientationEventListener orientationListener;
    private int orientationLock;
    private Handler mainHandler;
    private PopupWindow lastPopup;
    private CustomDialog confirmDialog;
    CustomDialog leftAdapter;
    private int sceneType;
    private String localUserName;
    private String operationRoomId;
    private String backupSerial;
    private int connectionType;
    private View chatNoticeView;
    ImageView aiAssistantButton;
    private TextView aiAssistantLabel;
    private ImageView exitButton;

    private final View.OnLayoutChangeListener layoutChangeListener = (v, l, t, r, b, ol, ot, or, ob) -> {
        contentLayout.setVisibility(View.VISIBLE);
        applyLayoutParams();
    };

    private void sendRelativeYTouch(DeviceControlBean bean, UsbSerialPort port, float scale,
                                    int action, int absY, byte touchId, int height) {
        // 计算 Y 轴的增量
        float targetY = absY * scale / height;
        float relative_y = targetY - bean.relativeY;
        int step = 0;
        if (relative_y >= 0) {
            relative_y = relative_y + bean.lastRelativeY;
            step = (int) Math.floor(relative_y);
        } else {
            relative_y = relative_y + bean.lastRelativeY;
            step = (int) Math.ceil(relative_y);
        }
        bean.lastRelativeY = (float) (relative_y - step);
        bean.relativeY = targetY;
        if (step == 0) {
            return; // 没有足够的移动来触发动作
        }
        Log.d("UsbRemoteTouch", "relative_y absY=" + absY + " step=" + step + " relativeY=" + bean.relativeY + " carry=" + bean.lastRelativeY);

        sendRelativeMove(port, 0, step, touchId);
    }

    private void refreshUserAudio(RemoteUser remoteUser) {
        remoteUserList.notifyDataSetChanged();
        if (audioEnabled3) {
            Subscription subscription = remoteUser.getAudioSubscription();
            if (subscription != null) {
                subscription.enable(MediaType2.AUDIO, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                    }

                    @Override
                    public void onError(WyError error) {

                    }
                });
            }
        }
    }

    private boolean checkOverlayPermission(boolean back) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            awaitingOverlayPermission = true;
            pendingBackExit = back;
            OverlayPermissionHelper.requestOverlayPermission(this, 117);

            return false;
        }
        return handleBackPressed(back);
    }

    private boolean awaitingOverlayPermission;
    private boolean pendingBackExit;

    private boolean handleBackPressed(boolean back) {
        if (hasScreenShare()) {
            return false;
        }

        if (lastPopup != null && lastPopup.isShowing()) {
            lastPopup.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
        }
        if (leftAdapter != null) {
            leftAdapter.dismiss();
        }
        showFloatWindow();
        if (floatView != null && floatView.getVisibility() == View.VISIBLE) {
            if (back) moveTaskToBack(true); // 使用moveTaskToBack来实现返回桌面效果
            return true;
        } else {
            showTip(getString(R.string.pls_apply_window_premission));
            return false;
        }
    }

    private void setAllAudioSubscriptions(boolean subscribe) {
        for (RemoteUser remoteUser : remoteUserList.getData()) {
            Subscription subscription = remoteUser.getAudioSubscription();
            if (subscription != null) {
                if (subscribe) {
                    subscription.enable(MediaType2.AUDIO, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onError(WyError error) {
                        }
                    });
                } else {
                    subscription.disable(MediaType2.AUDIO, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onError(WyError error) {
                        }
                    });
                }
            }
        }
    }

    private void stopScreenShare2() {
        boolean hasScreenStream = WySdk.getInstance().hasScreen();
        WySdk.getInstance().stopScreen();
        if (hasScreenStream) {
            WySdk.getInstance().sendEndAllShare();
        }
        updateShareButton();
    }

    // 构建传给AI助手的上下文
    private JSONObject buildAiContext() {
        JSONObject jsonObject = new JSONObject();
        try {
            String roomId = resolveSerial();
            String serial = !TextUtils.isEmpty(backupSerial) ? backupSerial : (meetingBean != null ? meetingBean.getSerial() : "");

            jsonObject.put("roomId", roomId != null ? roomId : "");
            jsonObject.put("serial", serial != null ? serial : "");
            jsonObject.put("operationRoomId", operationRoomId != null ? operationRoomId : "");
            Log.i("AiScene", "VisMed buildAiAssistantContext operationRoomId=" + operationRoomId + " roomId=" + roomId + " serial=" + serial + " sceneType=" + sceneType + " conType=" + connectionType);

            jsonObject.put("userId", localUserId != null ? localUserId : "");
            jsonObject.put("nickName", localUserName != null ? localUserName : "");

            jsonObject.put("title", getUserLevel(WySdk.getInstance().getLocalUser()));

            // apiBase 统一以 /n1/api 结尾
            String apiUrl = WySdk.getInstance().getApiUrl();
            apiUrl = apiUrl == null ? "" : apiUrl;
            if (apiUrl.endsWith("/")) {
                apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
            }
            if (!apiUrl.endsWith("/n1/api")) {
                apiUrl = apiUrl + "/n1/api";
            }
            jsonObject.put("apiBase", apiUrl);

            // sceneType 未知时取 0
            int fileOperationMode = sceneType < 0 ? 0 : sceneType;
            jsonObject.put("sceneType", fileOperationMode);
            jsonObject.put("conType", connectionType);
            jsonObject.put("aiTreatment", 1);
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            jsonObject.put("landscape", isLandscape);

            JSONArray participants = new JSONArray();
            if (remoteUserList != null) {
                for (RemoteUser remoteUser : remoteUserList.getData()) {
                    if (remoteUser == null || TextUtils.isEmpty(remoteUser.getUserId())) {
                        continue;
                    }
                    JSONObject participant = new JSONObject();
                    participant.put("userId", remoteUser.getUserId());
                    participant.put("name", !TextUtils.isEmpty(remoteUser.getNickName()) ? remoteUser.getNickName() : getUserDisplayName(remoteUser));
                    participant.put("dept", getUserLevel(remoteUser));

                    participants.put(participant);
                }
            }

            // 自己不在列表中时补上
            boolean containsSelf = false;
            for (int i = 0; i < participants.length(); i++) {
                JSONObject item = participants.getJSONObject(i);
                if (TextUtils.equals(item.optString("userId"), localUserId)) {
                    containsSelf = true;
                    break;
                }
            }
            if (!containsSelf) {
                JSONObject selfParticipant = new JSONObject();
                selfParticipant.put("userId", localUserId != null ? localUserId : "");
                selfParticipant.put("name", localUserName != null ? localUserName : "");
                selfParticipant.put("dept", getUserLevel(WySdk.getInstance().getLocalUser()));
                participants.put(selfParticipant);
            }

            jsonObject.put("participants", participants);

        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    private void restoreSurface(WySurface surface) {
        isFullscreen = false;
        contentLayout.setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) surface.getParent();
        if (parent != null) parent.removeView(surface);
        surface.setAllowPanAtMinZoom(false);

        surface.setZOrder(originalZOrder);
        if (originalParent != null) {
            originalParent.addView(surface, originalLayoutParams);
        }


        applyWishResolution(surface, originalIndex);
        showHiddenSurfaces();
        removeLayoutListener();
        restoreOrientation();
        applyLayoutParams();
    }

    private void loadMeeting(String userId, String meetingId) {
        WySdk.getInstance().checkMeeting(this, userId, meetingId, new WyCallback<WyMeetingResponse>() {

            @Override
            public void onSuccess(WyMeetingResponse meetingResponse) {

                meetingBean = meetingResponse.getMeeting();

                if (channel == null) {
                    if (WySdk.getInstance().setHasChirman() && meetingBean.getUserid().equals(localUserId)) {
                        channel = "chairman";
                    } else {
                        channel = "presenter";
                    }
                }

                if (!TextUtils.isEmpty(meetingBean.getConfuserpwd()) && checkPassword) {
                    CustomDialog dialog = DialogUtil.showEditPrompt(VisMedActivity.this, true, "", getString(R.string.pls_enter_passwæord), "密码");
                    dialog.setCancelable(false);
                    confirmDialog = dialog;
                    DialogUtil.setListener(new DialogUtil.DialogListener() {
                        @Override
                        public void onNegativeClick(View view, EditText editText) {
                            dialog.dismiss();
                            finish();
                        }

                        @Override
                        public void onPositiveClick(View view, EditText editText) {
                            String password = editText.getText().toString().trim();
                            if (meetingBean.getConfuserpwd().equals(password)) {
                                dialog.dismiss();
                                refreshMeetingInfo(meetingResponse);
                            } else {
                                ToastUtils.showToastHidingKeyboard(getString(R.string.pwd_error), editText);
                            }
                        }
                    });
                } else {
                    refreshMeetingInfo(meetingResponse);
                }
            }

            @Override
            public void onFailed(final WyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(error.message);
                        finish();
                    }
                });
            }
        });
    }

    private void queryMeetingScene(String roomId, String userId, String url) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("roomId", roomId);
            jsonObject.put("userId", userId);
            jsonObject.put("operationRoomId", operationRoomId != null ? operationRoomId : "");
            Log.i("AiScene", "VisMed queryMeetingScene operationRoomId=" + operationRoomId + " roomId=" + roomId + " userId=" + userId);
            boolean isHttps = url.regionMatches(true, 0, "https://", 0, 8);
            if (isHttps && TrustAllHttpClient.sslContext == null) {
                TrustAllHttpClient.trustAllCertificates();
            }
            String responseBody = TrustAllHttpClient.sendJsonRequest(url, "POST", jsonObject.toString(), isHttps);
            if (TextUtils.isEmpty(responseBody)) {
                return;
            }
            JSONObject responseJson = new JSONObject(responseBody);
            JSONObject data = responseJson.optJSONObject("data");
            if (data == null) {
                return;
            }
            // 兼容 sceneType/type 两个字段名
            int sceneType = data.optInt(data.has("type") ? "type" : "sceneType", -1);
            int conType = this.connectionType;
            JSONObject conInfo = data.optJSONObject("conInfo");
            if (conInfo != null && conInfo.has("conType")) {
                conType = conInfo.optInt("conType", conType);
            }
            final int finalSceneType = sceneType;
            final int finalConType = conType;
            runOnUiThread(() -> onSceneUpdated(finalSceneType, finalConType));
        } catch (Exception e) {
            Log.w(logTag, "queryMeetingScene for AI button failed", e);
        }
    }

    private void enableClipChildren() {
        if (clipChildrenDisabled) return;
        clipChildrenDisabled = true;
        if (thumbnailList != null) {
            thumbnailList.setClipChildren(false);
            thumbnailList.setClipToPadding(false);
        }
        if (contentLayout3 != null) contentLayout3.setClipChildren(false);
        if (fullScreenContainer != null) fullScreenContainer.setClipChildren(false);
        if (bottomLayout != null) bottomLayout.setClipChildren(false);
    }

    private void swapMainSurface(int thumbIndex) {
        if (thumbIndex < 1 || thumbIndex >= surfaces.size()) return;
        if (floatView != null && floatView.getVisibility() == View.VISIBLE) {
            floatContainer.removeAllViews();
        }

        surfaces.get(0).resetScale();

        mainVideoContainer.removeView(surfaces.get(0));

        ViewGroup parentThumb = (ViewGroup) surfaces.get(thumbIndex).getParent();
        if (parentThumb != null) {
            parentThumb.removeView(surfaces.get(thumbIndex));
        }

        surfaces.get(0).setZOrder(1);
        surfaces.get(thumbIndex).setZOrder(0);

        Collections.swap(surfaces, 0, thumbIndex);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainVideoContainer.addView(surfaces.get(0), params);
        thumbnailAdapter.notifyItemChanged(thumbIndex - 1);
        applyWishResolution(surfaces.get(0), -1);
        applyWishResolution(surfaces.get(thumbIndex), 2);
        updateMarkButton();
        refreshPreview();
    }

    private void insertMainSurface(int index) {
        int whiteboardIndex = -1;
        for (int i = 0; i < surfaces.size(); i++) {
            if (surfaces.get(i).getViewType() == 2) {
                whiteboardIndex = i;
                break;
            }
        }

        if (whiteboardIndex > -1) {
            if (whiteboardIndex == index) return;
            removeSurface(whiteboardIndex);
        }

        surfaces.add(index, whiteboardSurface);
        addSurface(index);
        refreshPreview();
    }

    private void onShareScreenChanged(RemoteUser targetUser) {
        if (targetUser != null && !MeetingManager.getInstance().isLocalUser(targetUser.getUserId())) {
            stopScreenShare();
        }
        if (targetUser != null && targetUser.getNickName() != null) {
            showTip(getString(R.string.share_the_screen, targetUser.getNickName()));
        }
    }

    // 截取主视图一帧，2.5 秒内未回调则按超时处理
    private void captureScreenshot(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        WySurface mainSurface = surfaces.isEmpty() ? null : surfaces.get(0);
        if (mainSurface == null) {
            sendResult(filePath, false, null, "无主视图画面");
            return;
        }
        if (mainSurface.isVideoDisabledMaskVisible()) {
            Bitmap maskBitmap = mainSurface.captureVideoDisabledMaskBitmap(0.5f);
            handleScreenshot(filePath, maskBitmap);
            return;
        }

        if (mainSurface.getSurface() == null || mainSurface.getSurface().getSurfaceViewRenderer() == null) {
            sendResult(filePath, false, null, "无主视图画面");
            return;
        }

        SurfaceViewRenderer renderer = mainSurface.getSurface().getSurfaceViewRenderer();
        EglRenderer.FrameListener[] tempListeners = new EglRenderer.FrameListener[1];

        tempListeners[0] = bitmap -> postScreenshot(filePath, bitmap);
        try {
            renderer.addFrameListener(tempListeners[0], 0.5f);
        } catch (Exception e) {
            sendResult(filePath, false, null, "截图失败");
            return;
        }
        pendingRunnable = () -> onScreenshotTimeout(renderer, tempListeners, filePath);
        mainHandler.postDelayed(pendingRunnable, 2500L);
    }


    // AI截图桥接
    private void onScreenshotReady(String filePath, Bitmap bitmap) {
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        handleScreenshot(filePath, bitmap);
    }

    private void postScreenshot(String filePath, Bitmap bitmap) {
        runOnUiThread(() -> onScreenshotReady(filePath, bitmap));
    }

    private void uploadFileAsync(String filePath, String callbackParam, String processId, String fileType) {
        if (TextUtils.isEmpty(filePath)) return;
        final String safeFileName = buildDocxFileName(callbackParam);// 生成文件名
        final String safeMime = TextUtils.isEmpty(fileType) ? "application/octet-stream" : fileType;
        final String safeProcessId = processId == null ? "" : processId;
        new Thread(() -> saveAiAssistantFile(safeProcessId, safeFileName, safeMime, filePath)).start();
    }

    private boolean isSwappableSurface(View target) {
        if (layoutMode2 != 0 || isFullscreen) {
            return false;
        }
        if (!(target instanceof WySurface) || surfaces.isEmpty()) {
            return false;
        }
        return surfaces.indexOf(target) > 0;
    }

    private void disableOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }


    private int clampToScreenHeight(int rawTop) {
        int floatHeight = floatView == null ? 0 : Math.max(floatView.getHeight(), floatView.getMeasuredHeight());
        int safeHeight = Math.max(0, WySdk.getInstance().getScreenHeight() - floatHeight);
        int safeTop = Math.max(0, rawTop);
        return Math.min(safeTop, safeHeight);
    }

    private void updateAiButtonVisibility() {
        if (aiAssistantLabel == null) {
            return;
        }
        aiAssistantLabel.setVisibility(isAiSceneActive() ? View.GONE : View.VISIBLE);
    }

    private void onMenuClick(View view) {
        returnToMeeting();
    }

    private void onToggleRotation(View view) {
        toggleFullOrientation();
    }

    private void onAiButtonClick(View view) {
        aiAssistantButton.performClick();
    }

    private void updateNavigationVisibility() {
        if (layoutMode2 == 1) {
            horizontalPrevArrow.setVisibility(View.GONE);
            horizontalNextArrow.setVisibility(View.GONE);
            verticalPrevArrow.setVisibility(View.GONE);
            verticalNextArrow.setVisibility(View.GONE);
            horizontalIndicator.setVisibility(View.GONE);
            verticalIndicator.setVisibility(View.GONE);
            updateThumbnailVisibility();
            return;
        }
        horizontalPrevArrow.setVisibility(View.GONE);
        horizontalNextArrow.setVisibility(View.GONE);
        verticalPrevArrow.setVisibility(View.GONE);
        verticalNextArrow.setVisibility(View.GONE);
        if (surfaces.size() <= 1) {
            horizontalIndicator.setVisibility(View.GONE);
            verticalIndicator.setVisibility(View.GONE);
            return;
        }
        if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
            horizontalIndicator.setVisibility(View.GONE);
            verticalIndicator.setVisibility(View.VISIBLE);
            if (surfaces.size() > 5) {
                verticalPrevArrow.setVisibility(View.VISIBLE);
                verticalNextArrow.setVisibility(View.VISIBLE);
            }
        } else {
            horizontalIndicator.setVisibility(View.VISIBLE);
            verticalIndicator.setVisibility(View.GONE);
            if (surfaces.size() > 5) {
                horizontalPrevArrow.setVisibility(View.VISIBLE);
                horizontalNextArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    private void clearDragState() {
        if (dragTargetIndex >= 0 && dragTargetIndex < surfaces.size()) {
            WySurface surface = surfaces.get(dragTargetIndex);
            if (surface != draggedSurface) {
                surface.clearDragVisualState();
            }
        }
    }

    // 设备转到被强制的方向后，恢复自由旋转
    private void enableOrientationSensor(int lockMode) {
        disableOrientationListener();
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN || orientationLock == 0 || !isFullscreen) {
                    return;
                }
                boolean nearPortrait = orientation >= 315 || orientation <= 45 || (orientation >= 135 && orientation <= 225);
                boolean reached = lockMode == 1 ? nearPortrait : !nearPortrait;
                if (reached) {
                    orientationLock = 0;
                    setRequestedOrientation(13);
                    disableOrientationListener();
                }
            }
        };
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationLock = 0;
            setRequestedOrientation(13);
            disableOrientationListener();
        }
    }

    private void updateAiButtonIcon(boolean recording) {
        if (aiAssistantLabel == null) {
            return;
        }
        aiAssistantLabel.setCompoundDrawablesWithIntrinsicBounds(0,
                recording ? R.drawable.vis_ic_ai_assistant_recording : R.drawable.vis_ic_ai_assistant, 0, 0);
    }

    private void toggleFullOrientation() {
        if (!isFullscreen) {
            return;
        }
        boolean portrait = isPortraitOrientation();
        int lockMode = portrait ? 2 : 1;
        disableOrientationListener();
        orientationLock = lockMode;
        setRequestedOrientation(portrait ? 0 : 1);
        updateOrientationIcon();
        if (isAutoRotateEnabled()) {
            enableOrientationSensor(lockMode);
        }
    }

}
