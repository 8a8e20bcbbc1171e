package info.emm.weiyicloud.vismed;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.LevelListDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.aiassistant.AiAssistantOverlay;
import list.BaseListAdapter;
import app.meeting.MeetingManager;
import route.AudioRouteManager;
import surface.ChannelListener;
import surface.SurfaceMenuListener;
import surface.SurfaceTouchListener;
import audio.AudioCapture;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.PermissionBody;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.webrtc.RendererCommon;

public class VisMedActivity extends AppCompatActivity implements
        WyObserver,
        MessageObserver,
        StreamObserver,
        ChairmanControlListenner,
        ChannelListener,
        SurfaceMenuListener,
        CameraCtrlObserver,
        ConnectionListener,
        VideoControlObserver,
        AudioRouteManager.EventListener,
        AudioCapture.AsrSessionListener,
        AudioCapture.AsrResultListener {

    String deviceId;
    private String appKey;
    private int cameraSlot;
    String localUserId;
    private String meetingId;
    private String nickName;

    /**
     * Tries the decor view size first, then display metrics, then the configuration in dp, and
     * only then the orientation flag. Each source is used only when both its dimensions are
     * positive, because the decor view measures 0x0 until its first layout. A square size in any
     * source counts as landscape.
     */
    private boolean isPortraitOrientation() {
        View decor = getWindow() != null ? getWindow().getDecorView() : null;
        if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
            return decor.getHeight() > decor.getWidth();
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.widthPixels > 0 && dm.heightPixels > 0) {
            return dm.heightPixels > dm.widthPixels;
        }
        Configuration config = getResources().getConfiguration();
        if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
            return config.screenHeightDp > config.screenWidthDp;
        }
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private boolean isPipSupported() {
        // Picture-in-picture exists only from API 26 (O). Below that this returns false without
        // asking AppOpsManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        AppOpsManager manager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // The user can turn PiP off per app in system settings, so the feature flag alone is not
        // enough. Only MODE_ALLOWED counts as supported.
        return manager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                getApplicationInfo().uid, getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    private boolean hasPipSystemFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    protected int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel instead of truncating. For example, 10dp at
        // density 1.5 gives 15.0 + 0.5 = 15.5, which becomes 15 px, and 11dp gives 16.5 + 0.5 = 17
        // px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public int[] localStreamResolution = {1280, 720, 30};
    public int[] cameraResolution = {1280, 720, 30};
    public int[] streamSize = {1280, 720, 30};
    private String interactDeviceId = "";
    private boolean backExitConfirmPending;
    private boolean backExitDialogVisible;
    private boolean awaitingOverlayPermission;
    private boolean pendingBackExit;
    private boolean awaitingFloatingPermission;
    private boolean audioEnabled = true;
    private boolean active = false;
    private boolean videoEnabled = true;

    WySurface whiteboardSurface;
    private LinearLayout contentRoot;

    // surface 集合
    private List<WySurface> surfaces = new ArrayList<>();
    private int layoutMode2 = 0;
    private boolean isFullscreen = false;
    private boolean freeMark = false;

    SurfaceTouchListener.SurfaceTouchCallback touchListener;

    BaseListAdapter<RemoteUser> remoteUserList;

    public WySurface createSurface(int type, int id, WyUser user, String streamId) {

        WySurface surface = new WySurface(this, type);
        surface.setBackgroundResource(R.drawable.vis_surface_tile_bg);
        surface.setPadding(1, 1, 1, 1);
        // Only view types 0, 1 and 4 get a surface. Any other type returns null before anything is
        // registered.
        if (type == 0 || type == 1 || type == 4) {

            surface.setDeviceBean(deviceId);
            surface.setVideoDeviceId(streamId);
            surface.setUser(user);
            surface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);


            // Only the local user's own camera stream is mirrored. The cast assumes that a stream
            // id equal to this device's id always belongs to a LocalUser.
            if (streamId.equals(deviceId) && ((LocalUser) user).isCameraEnabled())
                surface.setMirror(true);

            // Starts the tile in the pause state recorded for this stream's camera. If no camera
            // matches, the tile keeps its default state.
            List<CameraBean> cameraBeans = user.getCamerasForName();
            if (cameraBeans != null) {
                for (CameraBean bean : cameraBeans) {
                    if (bean.getVideoDeviceId().equals(streamId)) {
                        surface.setVideoPauseStatus(bean.isPaused());
                        break;
                    }
                }
            }


        } else {
            return null;
        }

        // The lookup depends on WySurface equality. If an equal surface is already listed, the
        // fresh one is released and the existing one is returned, so listeners and layout are not
        // set up twice.
        int index = surfaces.indexOf(surface);
        if (index >= 0) {
            surface.release();
            surface = surfaces.get(index);
            return surface;
        }

        surface.setMarkToolListener(this);
        surface.setOnTouchListener(new SurfaceTouchListener(this, touchListener));
        surface.setSurfaceMenuListener(this);

        // Inserting at id requires 0 <= id <= surfaces.size(). Later surfaces shift right, so the
        // list order is the on-screen order used by addSurface.
        surfaces.add(id, surface);
        addSurface(id);
        refreshPreview();
        return surface;
    }

    public List<String> listRearCameraSizes(Context context) {
        List<String> sizes = new ArrayList<>();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            // Only the first camera that reports back facing is read. Cameras with a null
            // LENS_FACING are skipped.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);

                    // A back camera with no SurfaceTexture output sizes yields an empty list
                    // rather than an error.
                    if (outputSizes != null) {
                        for (Size size : outputSizes) {
                            sizes.add(size.getWidth() + "x" + size.getHeight());
                        }
                    }
                    break; // 只取第一个后置摄像头
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // 降序排序
        Collections.sort(sizes, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int area1 = resolutionArea(s1);
                int area2 = resolutionArea(s2);
                return Integer.compare(area2, area1); // 降序
            }
        });

        return sizes;
    }

    /* ===================== AI ASR ===================== */

    private AudioCapture aiAsrEngine;
    private TextView interactButton;
    private Map<String, String> extraParams = new HashMap<>();
    private AiAssistantOverlay aiOverlay;
    private BroadcastReceiver aiOverlayReceiver;

    @Override
    public void aiAsr(String type, String mode, String arg) {

        // Events in "message" mode only go to the overlay and never toggle the ASR result
        // listener.
        if (mode != null && mode.equals("message")) {

            if (aiOverlay != null) {
                aiOverlay.sendEvent(type, mode, arg);
            }

            return;
        }

        if (aiAsrEngine != null) {
            aiAsrEngine.toggleResultListener(type, mode, this);
        }
        if (aiOverlay != null) {
            aiOverlay.sendEvent(type, mode, arg);
        }
    }

    @Override
    public void mdtAsr(String arg, String value) {
        aiAsrEngine.toggleSessionListener(arg, value, this);
    }

    @Override
    public void sendAiAudioText(String stype, String args, String type) {
        MeetingManager.getInstance().sendAiAudioText(stype, args, type);
    }

    @Override
    public void onAiTextPublished(String text) {
        MeetingManager.getInstance().publishAiText(text);
        if (aiOverlay != null) {
            aiOverlay.sendBoolean(text, true);
        }
    }

    @Override
    public void cacheAsrText(String type, String text) {
        // One cached text per type. A new result for the same type replaces the previous one.
        extraParams.put(type, text);
    }

    @Override
    public String getCachedAsrText(String type) {
        return extraParams.get(type);
    }

    @Override
    public void onAiPanelRefresh() {

        // Can be called from the ASR thread, so the view is touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Mark mode is cleared only when the interact button is selected.
                if (interactButton != null && interactButton.isSelected()) {
                    clearRemarkMode();
                    updateMarkButton();
                }
            }
        });

    }


    /* ===================== View members ===================== */

    private TextView hintView;
    private ImageView bottomMoreButton;
    private ImageView expandIcon;
    private ImageView shrinkIcon;
    private ImageView menuIcon;
    private RelativeLayout contentLayout;
    private LinearLayout toolbarLayout;
    private boolean connected;

    /* ===================== Audio routing ===================== */

    private TextView audioListIcon;

    @Override
    public void updateAudioOutputIcon(int mode) {

        // Index 1 of getCompoundDrawables() is the top drawable. It must be a LevelListDrawable
        // whose levels 0, 1 and 2 match the handset, speaker and Bluetooth entries.
        LevelListDrawable drawable =
                (LevelListDrawable) audioListIcon.getCompoundDrawables()[1];
        TextView text = (TextView) audioListIcon;

        switch (mode) {
            // Modes 1 and 2 share the handset icon. Mode 0 is speaker and mode 3 is Bluetooth.
            case 1:
            case 2:
                drawable.setLevel(0);
                text.setText(R.string.vis_more_audio_output_hh);
                break;
            case 0:
                drawable.setLevel(1);
                text.setText(R.string.vis_more_audio_output_speaker);
                break;
            case 3:
                drawable.setLevel(2);
                text.setText(R.string.vis_more_audio_output_ble);
                break;
            // An unknown mode leaves both the icon and the label as they were.
            default:
                break;
        }
    }

    private String currentRoomId;

    @Override
    public void onVideoUnpublished(WyUser user, String streamId) {
        // While another chairman's sync is active, this device may not unpublish. The tip is shown
        // and nothing changes.
        if (WySdk.getInstance().isOtherChaimanSync()) {
            showTip(getString(R.string.chairman_limit));
            return;
        }
        if (user.getUserId().equals(localUserId)) {
            removeSurfaceByDevice(streamId);
            MeetingManager.getInstance().removeLocalVideo(streamId);
        } else {
            // Remote surfaces are keyed by the stream bean's device id, not by the stream id, so
            // the bean has to be looked up first.
            WyStreamBean bean = ((RemoteUser) user).getRemoteVideoMap().get(streamId);
            removeSurfaceByDevice(bean.getDeviceId());
            WySdk.getInstance().unPublishUserVideo(bean);
            bean.setHasSurface(false);
        }

        remoteUserList.notifyDataSetChanged();
    }

    private int exposureLevel;
    private String shareOwnerId;

    void applyWishResolution(WySurface surface, int resolutionType) {

        // Wish resolution is applied only when the SDK allows resolution adaptation, and only to
        // remote surfaces of view type 0.
        if (!WySdk.getInstance().isSuitedResolution()) {
            return;
        }

        if (surface.getViewType() != 0) {
            return;
        }
        if (surface.isLocal()) {
            return;
        }
        surface.setWishResolutionType(resolutionType);

    }

    @Override
    public void applySpeaker(String type, RemoteUser user, PermissionBody permissionBody) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type.equals("applyChairman")) {

                    if ("apply".equals(permissionBody.getPermission())) {

                    } else {

                    }

                } else if (type.equals("applySpeaker")) {

                    if ("apply".equals(permissionBody.getPermission())) {

                    } else if ("cancel".equals(permissionBody.getPermission())) {

                    }
                }
            }
        });

    }

    @Override
    public void cancelRaiseHand() {

    }

    private boolean awaitingFilePick;

    @Override
    public void clearAllVideoMark(String type) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Clears the marks on screen first, then the stored mark data of remote users and
                // of the local user. This keeps redrawn tiles from showing old marks.
                for (WySurface surface : surfaces) {
                    surface.clearAllVideoMark(type);
                }

                for (WyUser user : remoteUserList.getData()) {
                    user.removeAllVideoMarkData();
                }

                WySdk.getInstance().getLocalUser().removeAllVideoMarkData();

            }
        });

    }

    @Override
    public void endAllShare() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareOwnerId = "";
                focusFirstShare();
                updateShareButton();
            }
        });
    }

    @Override
    public void cancelControl(String type, String userId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WySurface surface : surfaces) {
                    WyUser user = surface.getUser();
                    // Here type is compared to the user id and userId to the device id. The loop
                    // stops at the first matching surface whether or not it was being controlled.
                    if (user != null && user.getUserId().equals(type) && surface.getDeviceId().equals(userId)) {
                        if (surface.isVideoControlled()) {
                            surface.stopControl();
                        }
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void cancelAllVideoRemark(String type, String args) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for (WySurface surface : surfaces) {
                    surface.cancelAllVideoMark(type, args);
                }
                WyUser user = WySdk.getInstance().getLocalUser();
                // An empty args string clears every mark. Otherwise marks identified by args are
                // kept and the rest are removed.
                if (args.length() > 0) {
                    user.removeAllVideoMarkDataExclude(args);
                } else {
                    user.removeAllVideoMarkData();
                }

                for (WyUser u : remoteUserList.getData()) {

                    if (args.length() > 0) {
                        u.removeAllVideoMarkDataExclude(args);
                    } else {
                        u.removeAllVideoMarkData();
                    }

                }

            }
        });
    }

    private boolean inPipMode;

    @Override
    public void finish() {
        // Brings the launcher forward before finishing. When this activity is the task root, the
        // whole task is removed so it does not stay in recents.
        VisMedActivity.bringLauncherToFront(this);
        if (isTaskRoot()) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
        // The IM side is told the meeting has ended after finishing starts, in both branches.
        if (WySdk.getInstance().getImCallBack() != null) {
            WySdk.getInstance().getImCallBack().exitMeeting();
        }
    }

    @Override
    public void forceLeave() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTip(getString(R.string.force_leave));
                // Local SDK state is cleared before leaving the meeting. connected is set before
                // finish() runs.
                WySdk.getInstance().clear();
                WySdk.getInstance().exitMeeting();
                connected = true;
                finish();
            }
        });
    }

    @Override
    public void onAudioSubscribeSuccuess(RemoteUser user) {
        runOnUiThread(() -> refreshUserAudio(user));

    }

    @Override
    public void onAudioStreamAdded(RemoteUser user) {
        runOnUiThread(() -> refreshUserList());

    }

    @Override
    public void onAudioStreamRemoved(RemoteUser user) {
        runOnUiThread(() -> reloadUserList());

    }

    @Override
    public WySurface getSurface(String deviceId) {
        // The literal "whiteboard" selects the whiteboard surface, which is not kept in the
        // surfaces list.
        if (deviceId.equals("whiteboard"))
            return whiteboardSurface;
        for (WySurface surface : surfaces) {
            if (surface.getDeviceId().equals(deviceId))
                return surface;
        }
        return null;
    }

    @Override
    public void joined(RemoteUser user) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addRemoteUser(user);
                remoteUserList.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAsrFailure(String arg) {
        showTip("语音转写失败");
    }

    @Override
    public void onAsrError(String arg) {
        showTip("语音转写失败");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String model = android.os.Build.MODEL;
        if (!model.equals("Vuzix M400") && !model.equals("Vuzix M4000")) {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration configuration = newBase.getResources().getConfiguration();
        // Pins fontScale to 1.0 so the system font size setting cannot enlarge text and break the
        // fixed meeting layouts.
        configuration.fontScale = 1.0f; // keep the font scale fixed
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    public WySurface createSurfaceIfRoom(WyUser user, String deviceId) {
        // The cap is the smaller of 10 and the SDK's maximum video surface count. The new surface
        // is appended at index surfaces.size().
        if (surfaces.size() > Math.min(10,WySdk.getInstance().getMaxVideoSurface())) {
            showTip(getResources().getString(R.string.exceed_the_limit));
            return null;
        }
        final WySurface surface = createSurface(0, surfaces.size(), user, deviceId);
        if (surface == null)
            return null;
        return surface;
    }

    @Override
    public void lockCameraFocus(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().lockCameraFocus(enable);
            }
        });
    }

    @Override
    public void lockCameraExposure(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().lockCameraExposure(enable);
                // Unlocking exposure resets the stored exposure level to 0, so a later lock starts
                // from neutral.
                if(!enable){
                    exposureLevel = 0;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 117 returns from the overlay permission screen. Its result code is ignored, and
        // the permission is checked again with canDrawOverlays. Before API 23 (M), overlays need
        // no grant.
        if (requestCode == 117) {
            if (awaitingOverlayPermission) {
                awaitingOverlayPermission = false;
                // The pending exit choice is read before the flags are cleared, so a second result
                // cannot repeat the exit.
                boolean saveAndExit = pendingBackExit;
                pendingBackExit = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                    handleBackPressed(saveAndExit);
                }
            } else if (awaitingFloatingPermission) {
                awaitingFloatingPermission = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                    showTip(getString(R.string.floating_permission_enabled_tip));
                }
            }
            return;
        } else if (requestCode == 41217) {
            awaitingFilePick = false;
            if (resultCode == RESULT_OK && data != null) {
                loadPickedImage(data.getData());
            } else {
                String roomId = currentRoomId;
                currentRoomId = null;
                if (!TextUtils.isEmpty(roomId)) {
                    sendResult(roomId, false, null, "cancel");
                }
            }
            return;
        }
        // All other requests, including screen capture 115, continue only on RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 115) {
            // The capture size follows the local stream resolution, 1280x720 by default.
            WySdk.getInstance().startScreen(data, localStreamResolution[0], localStreamResolution[1], this::resetOverlayOnUi);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key is swallowed. Leaving goes through handleBackPressed instead.
        return;
    }
    @Override
    public void changeMyRole(String role) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        View decor = getWindow() != null ? getWindow().getDecorView() : null;
        boolean showing = aiOverlay != null && aiOverlay.isShowing();
        Log.i("VisMedAISize", "activity.onConfigurationChanged pip=" + inPipMode + " aiShowing=" + showing
                + " dm=" + dm.widthPixels + "x" + dm.heightPixels + " dens=" + dm.density
                + " swDp=" + newConfig.smallestScreenWidthDp
                + " screenDp=" + newConfig.screenWidthDp + "x" + newConfig.screenHeightDp
                + " orient=" + newConfig.orientation
                + " decor=" + (decor != null ? decor.getWidth() + "x" + decor.getHeight() : "null")
                + " contentChild0=" + (contentRoot != null
                ? contentRoot.getWidth() + "x" + contentRoot.getHeight() : "null"));
        // In PiP the window is only a thumbnail, so re-laying out the meeting would use the tiny
        // size. Everything after this point is skipped.
        if (inPipMode) {
            Log.i("VisMedAISize", "activity.onConfigurationChanged skip: PIP");
            return;
        }
        if (WySdk.getInstance().hasScreen()) {
            // The screen capture size is updated for the new orientation before the layout params
            // are applied.
            WySdk.getInstance().updateScreenCaptureForDisplayOrientation();
        }
        applyLayoutParams();
        if (isFullscreen) {
            // Posted so that resetLayout runs after the view has been measured at the new size.
            contentLayout.post(this::resetLayout);
            updateOrientationIcon();
        }
        // Only an overlay that is showing is told about the change. A hidden one is just logged.
        if (aiOverlay != null && aiOverlay.isShowing()) {
            aiOverlay.onConfigurationChanged();
        } else {
            Log.i("VisMedAISize", "activity.onConfigurationChanged AI not notified overlayNull=" + (aiOverlay == null)
                    + " showing=" + (aiOverlay != null && aiOverlay.isShowing()));
        }
    }
}
