package info.emm.weiyicloud.vismed;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.RecentTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import app.aiassistant.AiAssistantOverlay;
import app.util.ToastUtils;

import audio.AudioCapture;

import audio.AudioRouteManager;

import listener.ChannelListener;
import listener.SurfaceMenuListener;

import dialog.CustomDialog;

import soltevex.ContainerDetector;
import soltevex.DialogUtil;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * 可视化会议参会端主界面。
 *
 * <p>包括 WySurface 视频画面布局、全屏与方向控制、悬浮窗、AI 助手叠加层以及会议场景查询。
 */
public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {

    /** LogCat 使用的日志 TAG。 */
    private static final String TAG;

    /** AI 助手叠加层。 */
    private AiAssistantOverlay aiOverlay;
    /** 视频容器，全屏聚焦时置于最前。 */
    private RelativeLayout contentLayout;
    /** 全屏时显示的方向旋转按钮。 */
    private ImageView fullscreenOrientButton;
    /** 等待图片选择结果的请求 ID。 */
    private String currentRoomId;
    private OrientationEventListener orientationListener;
    /** 系统自动旋转开关的观察者。 */
    private ContentObserver settingsObserver;
    /** 当前锁定的方向。 */
    private int orientationLock;
    /** 悬浮窗权限申请对话框。 */
    private CustomDialog overlayPermissionDialog;
    private View ptzPanel;
    /** 工具栏主布局。 */
    private LinearLayout toolbarLayout;
    RelativeLayout bottomBar;
    private LinearLayout bottomLayout;
    ImageView aiAssistantButton;
    private ImageView cameraButton;
    private ImageView audioButton;
    private TextView hintView;
    private RelativeLayout topBar;
    private ImageView expandIcon;
    /** 当前用户 ID，查询会议场景时使用。 */
    String localUserId;
    private String roomId;
    String deviceId;
    private String roomName;
    private TextView roomCodeText;
    private BroadcastReceiver broadcastReceiver;
    private String operationRoomId;
    /** 全屏容器。 */
    private RelativeLayout fullScreenContainer;
    private String userName;
    private ImageView cameraIcon;
    private ImageView shareButton;
    private String serialNumber;
    private TextView userCountText;
    private String meetingTitle;
    /** 悬浮窗所用的 WindowManager。 */
    private WindowManager windowManager;
    /** 悬浮窗布局参数。 */
    private WindowManager.LayoutParams floatParams;
    /** 悬浮窗视图。 */
    private FloatView floatView;
    /** 悬浮窗内的视频容器。 */
    private ViewGroup floatContainer;
    /** 是否正在返回会议界面。 */
    private boolean restoringMeeting;
    public int[] streamSize = {1280, 720, 30};
    public int[] subStreamSize = {1280, 720, 30};
    private boolean active = false;
    private boolean initialized = false;
    private boolean audioEnabled = true;
    private boolean destroyed = false;
    private int layoutMode = 0;
    /** 会议中的视频画面。 */
    private List<WySurface> surfaces = new ArrayList<>();
    /** 是否处于全屏模式。 */
    private boolean isFullscreen = false;
    /** 会议额外参数。 */
    private Map<String, String> extraParams = new HashMap<>();
    private final View.OnLayoutChangeListener layoutChangeListener;
    /** 进入全屏前的原始方向。 */
    private int originalOrientation;
    /** 全屏聚焦时被隐藏的视频画面，退出全屏时恢复。 */
    private final List<WySurface> hiddenSurfaces;
    private int sceneType;
    private int connectionType;
    private boolean leavingMeeting;
    private boolean stopped;
    /** 是否待检查悬浮窗权限。 */
    private boolean pendingOverlayPermissionCheck;
    /** 是否正在申请悬浮窗权限。 */
    private boolean requestingOverlayPermission;
    /** 会议所在任务的 ID。 */
    private int meetingTaskId;
    private Handler mainHandler;

    /**
     * 在没有悬浮窗权限时弹出对话框，引导用户去系统设置中授权。
     */
    private void promptOverlayPermissionIfNeeded() {
        // This is a one-shot check. The flag is cleared before any test, so the dialog appears at
        // most once per request, even when permission is still missing.
        if (!this.pendingOverlayPermissionCheck) {
            return;
        }

        this.pendingOverlayPermissionCheck = false;
        // The prompt is skipped while leaving or finishing, and below API 23, where overlays need
        // no runtime grant.
        if (!this.leavingMeeting && !this.isFinishing() && Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            this.requestingOverlayPermission = true;
            CustomDialog dialog = this.overlayPermissionDialog = DialogUtil.showDialog(this, true,
                    this.getString(R.string.floating_permission_message_background),
                    this.getString(R.string.permission_apply), "");
            DialogUtil.setOnDialogClickListener(new DialogUtil.OnDialogClickListener() {
                @Override
                public void onNegativeClick(View view, EditText text) {
                    // The requesting flag is cleared only on cancel. After the settings screen, it
                    // stays set until the result for request 117 is handled.
                    VisMedActivity.this.requestingOverlayPermission = false;
                    dialog.dismiss();
                }

                @Override
                public void onPositiveClick(View view, EditText text) {
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + VisMedActivity.this.getPackageName()));
                    // FLAG_ACTIVITY_NEW_TASK is added to launch the system settings screen.
                    intent.addFlags(268435456);
                    VisMedActivity.this.startActivityForResult(intent, 117);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Returns false only when the task could not be brought back and no restart succeeded. The
     * caller then falls back to the float window.
     */
    private boolean restoreMeetingTask() {
        // 优先通过 taskId 把会议任务拉回前台。
        int taskId = this.meetingTaskId;
        // A taskId of 0 or less means none was recorded, so the current task is used instead.
        if (taskId <= 0) {
            taskId = this.getTaskId();
        }

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return this.restartMeetingActivity();
        }

        List<AppTask> tasks = am.getAppTasks();
        if (tasks != null) {
            Iterator iterator = tasks.iterator();
            while (iterator.hasNext()) {
                AppTask task = (AppTask) iterator.next();
                RecentTaskInfo info = task.getTaskInfo();
                if (info != null && this.isTaskMatch(info, taskId)) {
                    try {
                        // Only the first matching task is tried. If moveToFront throws, the loop
                        // breaks and the direct moveTaskToFront call below is tried.
                        task.moveToFront();
                        return true;
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Unable to restore meeting task " + taskId, e);
                    }

                    break;
                }
            }
        }

        try {
            // This fallback also runs when no AppTask matched. Any RuntimeException here leads to
            // restarting the activity.
            am.moveTaskToFront(taskId, 0);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "moveTaskToFront failed for " + taskId, e);
            return this.restartMeetingActivity();
        }
    }

    private void returnToMeeting() {
        // This guard stops re-entry, for example from repeated taps on the float window while a
        // restore is in progress.
        if (this.restoringMeeting) {
            return;
        }

        this.restoringMeeting = true;
        this.hideFloatView();
        // The IM callback runs first, but its failure does not stop the task restore below.
        if (WySdk.getInstance().getImCallBack() != null) {
            try {
                WySdk.getInstance().getImCallBack().backToMeeting();
            } catch (RuntimeException e) {
                Log.w(TAG, "IM callback failed to restore meeting", e);
            }
        }

        // On failure the restoring flag is reset and the float window is shown again, so the
        // meeting is never left without a way back.
        if (!this.restoreMeetingTask()) {
            this.restoringMeeting = false;
            this.showFloatWindow();
        }
    }

    private void queryMeetingScene() {
        String serial = this.resolveSerial();
        String userId = this.localUserId;
        // Nothing is queried unless both serial and user ID are non-empty, so sceneType keeps its
        // previous value.
        if (!TextUtils.isEmpty(serial) && !TextUtils.isEmpty(userId)) {
            String apiUrl = WySdk.getInstance().getApiUrl();
            if (!TextUtils.isEmpty(apiUrl)) {
                if (apiUrl.endsWith("/")) {
                    apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
                }

                if (!apiUrl.endsWith("/n1/api")) {
                    apiUrl = apiUrl + "/n1/api";
                }

                apiUrl = apiUrl + "/ClientAPI/queryMeetingScene";
                // 在后台线程池中发起查询。
                String finalApiUrl = apiUrl;
                // The network call runs on the shared AsyncTask pool to keep it off the main
                // thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.fetchMeetingScene(serial, userId, finalApiUrl));
            }
        }
    }

    /**
     * 全屏时把当前选中的 WySurface 提到其他画面之上，并隐藏其他画面。
     */
    private void focusMainSurface() {
        if (isFullscreen) {
            if (null != this.contentLayout) {
                WySurface surface = findSurfaceInFocus();
                if (null == surface) {
                    return;
                }

                // The list is rebuilt on each focus. Surfaces that were already INVISIBLE are
                // still recorded, once each, so all of them are shown again when fullscreen exits.
                this.hiddenSurfaces.clear();
                Iterator iterator = this.surfaces.iterator();

                // The outer loop always runs exactly once and ends at the break.
                while (true) {
                    WySurface other;
                    while (iterator.hasNext()) {
                        other = (WySurface) iterator.next();
                        if (other != surface) {
                            // The value 4 is View.INVISIBLE. Surfaces are hidden rather than
                            // removed (GONE), which keeps their layout slots.
                            if (other.getVisibility() != 4) {
                                this.hiddenSurfaces.add(other);
                                other.setVisibility(4);
                            } else if (!this.hiddenSurfaces.contains(other)) {
                                this.hiddenSurfaces.add(other);
                            }

                            // All other surfaces go below, and the focused one goes above. Each
                            // WySurface draws its video in its own surface layer, which view order
                            // alone does not control.
                            other.setZOrder(-1);
                        }
                    }

                    surface.setZOrder(2);
                    this.contentLayout.bringToFront();
                    // The orientation button is raised after the content layout, otherwise
                    // bringToFront on the container would cover it.
                    if (null != this.fullscreenOrientButton && this.fullscreenOrientButton.getVisibility() == View.VISIBLE) {
                        this.fullscreenOrientButton.bringToFront();
                    }
                    break;
                }
            }
        }
    }

    /**
     * 注册系统自动旋转开关的观察者；全屏中开启自动旋转时改为跟随传感器方向。
     */
    private void registerRotationObserver() {
        // The observer is registered at most once. Pair it with unregisterSettingsObserver, which
        // restoreOrientation calls.
        if (null == this.settingsObserver) {
            this.settingsObserver = new ContentObserver(this.mainHandler) {
                @Override
                public void onChange(boolean isSelf) {
                    if (VisMedActivity.this.isFullscreen) {
                        if (VisMedActivity.this.isAutoRotateEnabled()) {
                            int orientation = VisMedActivity.this.getRequestedOrientation();
                            // Only a locked landscape (0) or portrait (1) request is switched.
                            // Request 13 (FULL_USER) then follows the sensor within what the user
                            // allows.
                            if (orientation == 0 || orientation == 1) {
                                VisMedActivity.this.disableOrientationListener();
                                VisMedActivity.this.orientationLock = 0;
                                VisMedActivity.this.setRequestedOrientation(13);
                            }
                        }
                    }
                }
            };
            this.getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this.settingsObserver);
        }
    }

    private boolean tryEnterPictureInPicture() {
        // Picture-in-picture is refused during screen sharing. Inside a container, the overlay
        // permission check stands in for PiP support.
        if (this.hasScreenShare()) {
            return false;
        } else if (ContainerDetector.isRunningInContainer()) {
            return this.checkOverlayPermission(true);
        } else {
            // The PiP feature and support checks are only evaluated on API 26 and above, where
            // enterPictureInPictureMode exists.
            return Build.VERSION.SDK_INT >= 26 && this.hasPipSystemFeature() && this.isPipSupported() && this.enterPipMode();
        }
    }

    /**
     * 重置当前选中 WySurface 的缩放。
     */
    private void resetSurfaceScale() {
        WySurface surface = this.findSurfaceInFocus();
        if (null != surface) {
            surface.resetScale();
        }
    }

    /**
     * 恢复 Activity 原始方向（退出全屏时调用）。
     *
     * <p>停用方向监听、注销自动旋转设置观察者，再恢复为原始方向。
     */
    private void restoreOrientation() {
        // The listener is stopped before the orientation is restored, so a late sensor event
        // cannot override the original orientation.
        this.disableOrientationListener();
        this.orientationLock = 0;
        this.unregisterSettingsObserver();
        this.setRequestedOrientation(this.originalOrientation);
    }

    /**
     * 恢复全屏前被隐藏的 WySurface 列表。
     *
     * <p>遍历 {@link #hiddenSurfaces}，将每个画面恢复为可见，并清空列表。
     */
    private void showHiddenSurfaces() {
        Iterator iterator = this.hiddenSurfaces.iterator();

        while (iterator.hasNext()) {
            WySurface surface = (WySurface) iterator.next();
            surface.setVisibility(View.VISIBLE);
        }

        this.hiddenSurfaces.clear();
    }

    /**
     * 通过 {@link android.view.View#post(Runnable)} 调度一次视频容器刷新。
     */
    private void scheduleOverlayRefresh() {
        if (null != this.fullScreenContainer) {
            // The refresh is posted so it runs after the current layout pass, when the container
            // has its new size.
            this.fullScreenContainer.post(() -> this.updateVideoContainer());
        }
    }

    /**
     * 请求屏幕录制权限。
     *
     * <p>API 21 以下提示版本过低；否则通过
     * {@link MediaProjectionManager#createScreenCaptureIntent()} 发起授权请求。
     */
    private void requestScreenCapture() {
        // MediaProjection exists only from API 21.
        if (Build.VERSION.SDK_INT < 21) {
            ToastUtils.showToast(this.getString(R.string.android_version_low));
        } else {
            MediaProjectionManager manager = (MediaProjectionManager) this.getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent intent = manager.createScreenCaptureIntent();
            this.startActivityForResult(intent, 115);
        }
    }

    /**
     * 判断当前场景是否为 sceneType=8 且 conType=4 的组合。
     */
    private boolean isAiSceneActive() {
        // Scene 8 with connection type 4 is the combination that onSceneUpdated uses to hide the
        // AI overlay.
        return 8 == this.sceneType && 4 == this.connectionType;
    }

    /**
     * 展示 AI 助手叠加层，必要时先创建。
     */
    private void showAiAssistantOverlay() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration cfg = getResources().getConfiguration();
        View decor = getWindow() != null ? getWindow().getDecorView() : null;
        Log.i("VisMedAISize", "showAiAssistantOverlay overlayNull=" + (aiOverlay == null)
                + " dm=" + dm.widthPixels + "x" + dm.heightPixels + " dens=" + dm.density + " swDp=" + cfg.smallestScreenWidthDp + " screenDp=" + cfg.screenWidthDp + "x" + cfg.screenHeightDp + " orient=" + cfg.orientation
                + " decor=" + (decor != null ? decor.getWidth() + "x" + decor.getHeight() : "null") + " layout=" + (toolbarLayout != null ? toolbarLayout.getWidth() + "x" + toolbarLayout.getHeight() : "null") + " pkg=" + getPackageName());
        // The overlay is created lazily through setupSceneView. If creation still fails, only a
        // warning is logged.
        if (null == this.aiOverlay) {
            this.setupSceneView();
        }
        if (null != this.aiOverlay) {
            this.aiOverlay.show();
        } else {
            Log.w("VisMedAISize", "showAiAssistantOverlay failed: overlay still null");
        }
    }
    /**
     * 显示悬浮窗（小窗口模式）。
     *
     * <p>初次调用时创建悬浮窗视图并添加到 {@link android.view.WindowManager}，
     * 没有悬浮窗权限时直接返回；之后把位置限制在屏幕内并设为可见。
     */
    private void showFloatWindow() {
        if (null == this.windowManager) {
            // Without overlay permission nothing is created and windowManager stays null. A later
            // call therefore retries creation instead of touching a half-built window.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                return;
            }

            this.windowManager = (WindowManager) WySdk.getInstance().getApplication().getSystemService("window");
            this.floatParams = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= 26) {
                // TYPE_APPLICATION_OVERLAY is required on API 26 and above, where the older phone
                // window type is rejected for overlays.
                this.floatParams.type = 2038;
            } else {
                // Below API 26 the legacy TYPE_PHONE window type is used, which also needs the
                // overlay permission checked above.
                this.floatParams.type = 2002;
            }

            int dp120 = this.dpToPx(120.0F);
            int dp150 = this.dpToPx(150.0F);
            this.floatParams.width = dp120;
            this.floatParams.height = dp150;
            // The flags combine FLAG_NOT_FOCUSABLE, FLAG_NOT_TOUCH_MODAL and
            // FLAG_SHOW_WHEN_LOCKED. The small window never takes key focus, and touches outside
            // it still reach the app underneath.
            this.floatParams.flags = 524328;
            this.floatParams.format = -2;
            // Gravity START|TOP makes x and y offsets from the top-left corner, which is what
            // clampX and clampToScreenHeight assume.
            this.floatParams.gravity = 8388659;
            this.floatView = (FloatView) LayoutInflater.from(this).inflate(R.layout.vis_float_view, (ViewGroup) null);
            // MeasureSpec.EXACTLY at 120x150 dp measures the view before it is added, so its size
            // is known when the initial position is clamped.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(dp120, 1073741824);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(dp150, 1073741824);
            this.floatView.measure(widthSpec, heightSpec);
            // Passing the full screen width relies on clampX to pull the window back inside the
            // right edge. The starting y is half the screen height, clamped in the same way.
            this.floatParams.x = this.clampX(WySdk.getInstance().getScreenWidth());
            this.floatParams.y = this.clampToScreenHeight(WySdk.getInstance().getScreenHeight() / 2);
            this.floatContainer = (ViewGroup) this.floatView.findViewById(R.id.weiyi_surface);
            this.floatView.setOnClickListener(v -> this.onFloatViewClick(v));
            this.floatView.setOnMicClickListener(v -> this.onFloatMicClick(v));
            this.floatView.setMicEnabled(WySdk.getInstance().hasmAudio());
            this.floatView.setOnTouchListener(new View.OnTouchListener() {
                // The drag threshold uses the system touch slop, so small finger jitter still
                // counts as a click.
                private final int touchSlop = ViewConfiguration.get(VisMedActivity.this).getScaledTouchSlop();
                private float downX;
                private float downY;
                private int startX;
                private int startY;
                private boolean dragging;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    float dx;
                    float dy;
                    switch(action) {
                        case 0:
                            this.downX = event.getRawX();
                            this.downY = event.getRawY();
                            // The start position is re-clamped on every ACTION_DOWN. A drag then
                            // begins from an on-screen point even if the stored position went out
                            // of range, for example after rotation.
                            this.startX = VisMedActivity.this.clampX(VisMedActivity.this.floatParams.x);
                            this.startY = VisMedActivity.this.clampToScreenHeight(VisMedActivity.this.floatParams.y);
                            this.dragging = false;
                            return true;
                        case 1:
                            // A click is only forwarded when no drag happened, so moving the
                            // window never opens the meeting.
                            if (!this.dragging) {
                                v.performClick();
                            }

                            this.dragging = false;
                            return true;
                        case 2:
                            dx = event.getRawX() - this.downX;
                            dy = event.getRawY() - this.downY;
                            // Squared distances are compared to avoid a square root. With a slop
                            // of 8 px, a move of (6, 6) gives 72 < 64? no, 72 > 64, so it becomes
                            // a drag.
                            if (!this.dragging && dx * dx + dy * dy > (float)(this.touchSlop * this.touchSlop)) {
                                this.dragging = true;
                            }

                            if (this.dragging) {
                                int newX = VisMedActivity.this.clampX(this.startX + Math.round(dx));
                                int newY = VisMedActivity.this.clampToScreenHeight(this.startY + Math.round(dy));
                                // When clamping yields the same position, updateViewLayout is
                                // skipped, saving a window relayout for every move event pinned at
                                // an edge.
                                if (newX == VisMedActivity.this.floatParams.x && newY == VisMedActivity.this.floatParams.y) {
                                    return true;
                                }

                                VisMedActivity.this.floatParams.x = newX;
                                VisMedActivity.this.floatParams.y = newY;
                                VisMedActivity.this.windowManager.updateViewLayout(v, VisMedActivity.this.floatParams);
                            }

                            return true;
                        // ACTION_CANCEL only clears the drag flag. No click is fired, because the
                        // gesture was taken away.
                        case 3:
                            this.dragging = false;
                            return true;
                        default:
                            return true;
                    }
                }
            });
            this.windowManager.addView(this.floatView, this.floatParams);
        }

        // The position is re-clamped on every show, because the screen size may have changed since
        // the window was last placed.
        int clampedX = this.clampX(this.floatParams.x);
        int clampedY = this.clampToScreenHeight(this.floatParams.y);
        if (clampedX != this.floatParams.x || clampedY != this.floatParams.y) {
            this.floatParams.x = clampedX;
            this.floatParams.y = clampedY;
            this.windowManager.updateViewLayout(this.floatView, this.floatParams);
        }

        this.floatView.setVisibility(View.VISIBLE);
        // The task ID is recorded while the float window is shown, so returnToMeeting can later
        // bring this exact task back to the front.
        this.meetingTaskId = this.getTaskId();
        this.refreshPreview();
    }

    /**
     * 显示方向旋转按钮，并注册 Layout 监听器。
     */
    private void showOverlayImage() {
        if (null != this.fullscreenOrientButton) {
            this.updateOrientationIcon();
            this.fullscreenOrientButton.setVisibility(View.VISIBLE);
            this.fullscreenOrientButton.bringToFront();
            View decor = this.getWindow() != null ? this.getWindow().getDecorView() : null;
            if (decor != null) {
                // The listener is removed before adding it, so repeated calls never register it
                // twice.
                decor.removeOnLayoutChangeListener(this.layoutChangeListener);
                decor.addOnLayoutChangeListener(this.layoutChangeListener);
            }
        }
    }

    /**
     * 计算两个矩形的重叠比例（以第一个矩形面积为基准）。
     *
     * @param rect1 第一个矩形。
     * @param rect2 第二个矩形。
     * @return 重叠比例（0~1）；无重叠返回 0。
     */
    private static float computeOverlapRatio(Rect rect1, Rect rect2) {
        // An empty rectangle on either side yields 0, which also prevents division by a zero area.
        if (rect1.isEmpty()) {
            return 0.0F;
        } else if (rect2.isEmpty()) {
            return 0.0F;
        } else {
            Rect intersection = new Rect();
            if (!intersection.setIntersect(rect1, rect2)) {
                return 0.0F;
            } else {
                // Areas are computed in float so large pixel sizes cannot overflow int. For rect1
                // 100x100 and an overlap of 50x100, the result is 0.5.
                float rect1Area = (float)rect1.width() * (float)rect1.height();
                if (rect1Area <= 0.0F) {
                    return 0.0F;
                } else {
                    float intersectionArea = (float)intersection.width() * (float)intersection.height();
                    return intersectionArea / rect1Area;
                }
            }
        }
    }

    /**
     * 获取指定 View 的屏幕坐标矩形。
     *
     * @param view 目标视图。
     * @return 屏幕矩形，左上角为 (location[0], location[1])。
     */
    private static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The rectangle is in screen coordinates. A view not yet laid out gives a zero-size
        // rectangle, and computeOverlapRatio returns 0 for it.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * 打开 USB 串口驱动的第一个端口，配置波特率 115200、8N1。
     *
     * @param driver 已查找到的 USB 串口驱动器。
     * @return 已打开的 {@link UsbSerialPort}；无法连接或打开失败时返回 {@code null}。
     */
    private UsbSerialPort openUsbPort(UsbSerialDriver driver) {
        UsbManager manager = (UsbManager) this.getSystemService(USB_SERVICE);
        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        if (null == connection) {
            return null;
        } else {
            // Only port 0 is used. A driver with no ports throws here, because get(0) on an empty
            // list fails.
            UsbSerialPort port = (UsbSerialPort) driver.getPorts().get(0);

            try {
                port.open(connection);
                // The last argument 0 is no parity, giving 115200 baud, 8 data bits, 1 stop bit.
                port.setParameters(115200, 8, 1, 0);
                return port;
            } catch (IOException e) {
                // An open failure returns null, but the USB connection opened above is left as is.
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * 解析用户的显示名称：优先取 properties 中的 username，否则取昵称。
     *
     * @param user 会议用户对象。
     * @return 用户显示名称；都没有时返回空字符串。
     */
    private static String getUserDisplayName(WyUser user) {
        if (null == user) {
            return "";
        } else {
            // Malformed JSON in properties is ignored, and the nickname is used instead.
            try {
                String rawName = user.getProperties();
                if (!TextUtils.isEmpty(rawName)) {
                    JSONObject json = new JSONObject(rawName);
                    String name = json.optString("username", "");
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            } catch (Exception e) {
            }

            return null != user.getNickName() ? user.getNickName() : "";
        }
    }

    /**
     * 保存文件。Android 10+ 通过 MediaStore 写入系统 Download 目录，返回 "Download/文件名"；
     * 更低版本写入应用自己的 Downloads 目录，返回绝对路径。
     */
    private String saveFileToDownloads(String fileName, String mime, byte[] data) throws IOException {
        String result;
        if (Build.VERSION.SDK_INT >= 29) {
            // Android 10+: use MediaStore
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            // IS_PENDING=1 hides the entry from other apps until writing is finished. It is
            // cleared below only after a successful write.
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = this.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (null == uri) {
                // If inserting or opening the stream fails, an exception propagates. A failed
                // write may leave a pending entry behind.
                throw new IllegalStateException("insert Downloads failed");
            }

            OutputStream os = this.getContentResolver().openOutputStream(uri);

            try {
                if (null == os) {
                    throw new IllegalStateException("openOutputStream failed");
                }

                os.write(data);
                os.flush();
            } catch (Throwable throwable) {
                if (null != os) {
                    try {
                        os.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }

                throw throwable;
            }

            if (null != os) {
                os.close();
            }

            cv.clear();
            cv.put(MediaStore.Downloads.IS_PENDING, 0);
            this.getContentResolver().update(uri, cv, null, null);
            result = "Download/" + fileName;
        } else {
            // Android 10 以下：写入应用的 Downloads 目录，不可用时写入内部 files 目录
            File downloadDir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // When external storage is unavailable, internal app storage is used, so the file is
            // still written.
            if (null == downloadDir) {
                downloadDir = this.getFilesDir();
            }

            if (null != downloadDir && !downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            File target = new File(downloadDir, fileName);
            // An existing file with the same name is overwritten.
            FileOutputStream fos = new FileOutputStream(target);

            try {
                fos.write(data);
                fos.flush();
            } catch (Throwable throwable) {
                try {
                    fos.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }

                throw throwable;
            }

            fos.close();
            result = target.getAbsolutePath();
        }

        return result;
    }

    /**
     * 将字节数组转换为空格分隔的 HEX 字符串。
     *
     * @param bytes 字节数组。
     * @return HEX 字符串，每个字节为两位大写十六进制，空格分隔。
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        byte[] source = bytes;
        int length = bytes.length;

        for(int index = 0; index < length; ++index) {
            byte b = source[index];
            // Each byte is printed as two uppercase hex digits followed by a space. For {0x0A,
            // (byte)0xFF}, this gives "0A FF" after trim. Empty input gives "".
            sb.append(String.format("%02X ", b));
        }

        return sb.toString().trim();
    }
    /**
     * 会议场景查询结果回调：更新场景类型与连接类型，刷新 AI 按钮，
     * 在该场景下隐藏正在显示的 AI 助手叠加层。
     */
    private void onSceneUpdated(int type, int connectionType) {
        if (!isFinishing()) {
            // A negative scene type leaves the previous value, while the connection type is always
            // replaced.
            if (type >= 0) {
                this.sceneType = type;
            }
            this.connectionType = connectionType;
            Log.i("AiScene", "VisMed queryMeetingScene sceneType=" + this.sceneType + " conType=" + this.connectionType + " operationRoomId=" + this.operationRoomId);
            this.updateAiButtonVisibility();
            if (this.isAiSceneActive() && null != this.aiOverlay && this.aiOverlay.isShowing()) {
                this.aiOverlay.hide();
            }
        }
    }

    private void onAuxiliarySceneChange(int type, int connType, boolean aiShowing) {
    }

    /**
     * 处理图片选择结果。
     *
     * @param uri 用户选择的图片 URI；{@code null} 表示用户取消了选择。
     */
    private void loadPickedImage(Uri uri) {
        // The pending request ID is consumed before any check, so a second result for the same
        // request is ignored.
        String requestId = this.currentRoomId;
        this.currentRoomId = null;
        if (TextUtils.isEmpty(requestId)) {
            return;
        }

        if (null == uri) {
            // A null URI is reported to the requester as a cancel, not as an error.
            this.sendResult(requestId, false, null, "cancel");
        } else {
            // Decoding and encoding run on a separate thread so large images do not block the UI.
            new Thread(() -> encodeImageAndSend(uri, requestId)).start();
        }
    }

    /**
     * 后台线程中将图片压缩为 JPEG（质量 85）并 Base64 编码，再切回主线程回传结果。
     * 读取失败时回传错误信息。
     *
     * @param uri       图片 URI。
     * @param requestId 请求 ID。
     */
    private void encodeImageAndSend(Uri uri, final String requestId) {
        JSONObject payload = null;
        String error = "读取图片失败";

        try {
            InputStream is = this.getContentResolver().openInputStream(uri);

            try {
                if (null != is) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // A stream that cannot be decoded leaves payload null and keeps the default
                    // error message.
                    if (null != bitmap) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // JPEG at quality 85 is produced whatever the source format. The bitmap is
                        // recycled right after compressing to free memory early.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                        bitmap.recycle();
                        // Base64 flag 2 is NO_WRAP, so the string has no line breaks inside the
                        // JSON.
                        String base64 = Base64.encodeToString(baos.toByteArray(), 2);
                        payload = new JSONObject();
                        payload.put("base64", base64);
                        payload.put("mime", "image/jpeg");
                        error = null;
                    }
                }
            } catch (Throwable throwable) {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }

                throw throwable;
            }

            if (null != is) {
                is.close();
            }
        } catch (Exception e) {
            error = "读取图片失败";
        }

        final JSONObject finalPayload = payload;
        final String finalError = error;
        // The result is always sent back on the UI thread, with either a payload or an error but
        // never both.
        this.runOnUiThread(() -> {
            this.sendImageResult(finalPayload, requestId, finalError);
        });
    }
}
