package info.emm.weiyicloud.vismed;
import app.adapter.BaseListAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import app.meeting.MeetingManager;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import app.audio2.AudioRouteManager;
import audio.AudioCapture;
import audio.PingTask;
import app.gesture.ChannelListener;
import app.gesture.SurfaceMenuListener;
import app.gesture.SurfaceTouchListener;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import rtc.ResultCallback;
import rtc.WyError;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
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
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import app.aiassistant.AiAssistantOverlay;
import app.util.ToastUtils;
import customdialog.CustomDialog;
import soltevex.ContainerDetector;
import soltevex.DialogUtil;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.FloatView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import org.json.JSONObject;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import androidx.recyclerview.widget.RecyclerView;
import thumbnail.ThumbnailAdapter;
import dialog.LoadingDialog;
import app.meeting.MeetingDocs;
import info.emm.weiyicloud.model.FileBean;
import info.emm.weiyicloud.model.WyMeetingResponse;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;
import android.widget.PopupWindow;
import info.emm.weiyicloud.listerner.WyCallback;
import media.MediaType2;
import rtc.Subscription;
import soltevex.OverlayPermissionHelper;
import net.dalralia.TrustAllHttpClient;
import org.json.JSONArray;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.LocalUser;
import java.util.Collection;
import conference.JoinResult;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import java.util.HashSet;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.content.IntentFilter;
import android.widget.Toast;
import android.widget.Spinner;
import java.io.BufferedReader;
import java.io.FileReader;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.view.Gravity;
import androidx.recyclerview.widget.SimpleItemAnimator;
import util.ScreenUtil;
import meeting.chat.ChatMessageAdapter;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.vismed.view.EmojiView;
import info.emm.weiyicloud.vismed.view.MDTWebView;
import emoji.EmojiHelper;
import wyasr.Receiver;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.KeyEvent;
import info.emm.weiyicloud.model.PermissionBody;
import java.util.Comparator;
import org.webrtc.RendererCommon;
import android.os.Bundle;
import android.view.Surface;
import android.view.Window;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import media.AudioPlayer;
import cleanup.ResourceCleaner;
import info.emm.weiyicloud.model.UserVideosBean;

/**
 * Meeting screen: hosts the video surfaces, the remote user list, network and audio-level
 * indicators, and relays touch input on surfaces as remote-control, PTZ and USB commands. Most
 * touch actions are refused with a tip while another chairman's sync is active.
 *
 * 可视化会议参会端主界面。
 *
 * <p>包括 WySurface 视频画面布局、全屏与方向控制、悬浮窗、AI 助手叠加层以及会议场景查询。
 *
 * Activity that arranges the meeting's video surfaces into a main view with thumbnails or a grid,
 * and drives the mark button, picture-in-picture actions and cutout-aware toolbar placement.
 *
 * 主视频界面
 */
public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver,
        ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener,
        AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {
    // 摄像头分辨率数组，用于远程控制坐标换算
    /**
     * Width, height and frame rate, in that order, e.g. 1280x720 at 30 fps.
     */
    public int[] cameraResolution = new int[]{1280, 720, 30};
    public int[] streamSize = new int[]{1280, 720, 30};
    // 当前的摄像头索引
    private int cameraIndex = 0;
    private WyMeetingBean meetingBean;
    private int activeIndex;
    private int lastRotation;
    // 0 多屏布局, 1 单屏全屏布局
    // 0: main video with thumbnail list, otherwise grid layout
    // 布局模式
    private int layoutMode2 = 0;
    /** 是否处于全屏模式。 */
    private boolean isFullscreen = false;
    // 当前互动的设备 ID
    private String interactDeviceId = "";
    private String interactCache = "";
    /**
     * This is final and must be assigned in a constructor or initializer; it is removed in
     * removeLayoutListener.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            handleViewResize(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    private RelativeLayout tipLayout;
    private String lastTip;
    RelativeLayout bottomBar;
    private ImageView bottomToggle;
    private ImageView bottomMoreIndicator;
    private LinearLayout contentLayout3;
    private ImageView expandButton;
    private ImageView networkSignalView;
    /** 全屏容器。 */
    private RelativeLayout fullScreenContainer;
    BaseListAdapter<RemoteUser> remoteUserList;
    private OrientationEventListener orientationListener;
    String appKey;
    String backupSerial;
    String channel;
    private String localUserName;
    private String activityTime;
    private int maxSurfaceCount = 6;
    /** 全屏聚焦时被隐藏的视频画面，退出全屏时恢复。 */
    private final List<WySurface> hiddenSurfaces = new ArrayList<>();
    /** 进入全屏前的原始方向。 */
    private int originalOrientation = -1;
    private boolean usbPermissionPending = false;
    volatile boolean connected = false;
    private String shareOwnerId = "";
    private boolean cameraReady = false;
    private boolean awaitingOverlayPermission = false;
    /** 会议所在任务的 ID。 */
    private int meetingTaskId = -1;
    /**
     * This holds the last cutout safe inset in pixels, taken from the left or right side,
     * whichever is non-zero.
     */
    private int firstVisible = 0;
    private boolean inPipMode = false;
    // picture-in-picture aspect ratio: 16:9 when true, 9:16 otherwise
    private boolean landscape = false;
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean pendingBackExit = false;
    private boolean overlayPending = false;
    private boolean awaitingFloatingPermission = false;
    private boolean controlEnabled = false;
    private boolean menuShown = false;
    private boolean polling = false;
    private int selectedDeviceIndex = -1;
    private ArrayMap<String, UsbSerialDriver> usbDrivers = new ArrayMap();
    ConcurrentHashMap<String, DeviceControlBean> deviceControlMap = new ConcurrentHashMap();
    // 缩放档位
    /**
     * Each zoom-in step pairs with the zoom-out scale at the same index, and their product is
     * about 1 (2.0 × 0.5 = 1, 1.5 × 0.67 ≈ 1), so zooming in and then out returns close to the
     * start.
     */
    private final float[] zoomInSteps = new float[]{2.0F, 1.5F, 1.34F, 1.25F, 1.2F, 1.17F, 1.15F};
    private final float[] zoomOutScales = new float[]{0.5F, 0.67F, 0.75F, 0.8F, 0.84F, 0.86F, 0.875F};
    private final float[] presetZooms = new float[]{1.5F, 2.0F, 2.5F, 3.0F};
    private int sendCount = 0;
    private ImageView audioLevelView;
    private int exposureLevel = 0;
    private boolean isLoading = false;
    private Timer refreshTimer = new Timer();
    private BigInteger requestId = BigInteger.valueOf(0L);
    private long startTime = 0L, lastPollTime = 0L;
    /**
     * Polls remote audio levels every 40 ms and reschedules itself on every run. It starts at
     * index 1, so the first list item is never polled.
     */
    private Runnable audioLevelTask = new Runnable() {
        @Override
        public void run() {
            for (int i = 1; i < remoteUserList.getSize(); ++i) {
                RemoteUser user = remoteUserList.getItem(i);
                if (user != null && user.getAudioSubscription() != null)
                    user.getAudioSubscription().getStats(new ResultCallback<RTCStatsReport>() {

                        @Override
                        public void onError(WyError error) {
                        }

                        @Override
                        public void onSuccess(RTCStatsReport statsReport) {
                            for (RTCStats stats : statsReport.getStatsMap().values()) {
                                if (stats.getMembers().containsKey("audioLevel")) {
                                    // audioLevel is a 0..1 double scaled to a percentage plus one,
                                    // e.g. 0.25 gives 26, so even silence shows as 1 rather than
                                    // 0.
                                    int level = (int) (((Double) stats.getMembers().get("audioLevel")) * 100.0) + 1;
                                    audioLevelView.post(() -> {
                                        // The stats arrive asynchronously, so the user is looked
                                        // up again on the UI thread. It may have left the list or
                                        // moved to another position since the request was made.
                                        if (remoteUserList.contains(user)) {
                                            int position = remoteUserList.getItems().indexOf(user);
                                            remoteUserList.getItem(position).setAudioLevel(level);
                                            remoteUserList.notifyItemChanged(position);
                                        }
                                    });
                                    // Only the first stats entry carrying audioLevel is used for
                                    // each user.
                                    break;
                                }
                            }
                        }
                    });
            }
            mainHandler.postDelayed(audioLevelTask, 40L);
        }
    };
    SurfaceTouchListener.SurfaceTouchCallback touchListener = new SurfaceTouchListener.SurfaceTouchCallback() {
        @Override
        public boolean canLongPress(View view) {
            if (isSwappableSurface(view) == false)
                return false;

            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return false;
            }
            return true;
        }

        @Override
        public void onTap(View view, MotionEvent event) {
            if (layoutMode2 == 1)
                return;
            if (isFullscreen)
                return;
            // idx is -1 when the view is not in the list, and 0 for the main surface. Neither is
            // swapped, and only a local main surface turns the tap into a camera focus at the tap
            // point.
            int idx = surfaces.indexOf(view);
            if (idx < 1) {
                if (idx == 0 && surfaces.get(0).isLocal())
                    WySdk.getInstance().focusCamera((int) event.getX(), (int) event.getY(), view.getWidth(), view.getHeight());
                return;
            }
            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return;
            }
            swapMainSurface(idx);
        }

        @Override
        public void onLongPressMove(View v, MotionEvent e) {
            startDrag((WySurface) v, e);
        }

        @Override
        public void onMove(View v, MotionEvent e) {
            dragSurface(e);
        }

        @Override
        public void onDragEnd(View v, MotionEvent e) {
            onSurfaceDropped();
        }

        @Override
        public void onDoubleTapReset(View view, MotionEvent event) {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return;
            }
            if (isFullscreen)
                restoreSurface((WySurface) view);
            else
                maximizeSurface((WySurface) view);
        }

        @Override
        public void onDoubleTapZoom(View v, float x, float y) {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return;
            }
            WySurface wSurface = (WySurface) v;
            int viewW = wSurface.getWidth();
            int viewH = wSurface.getHeight();
            int frameW = wSurface.getSurface().getFrameWidth();
            int frameH = wSurface.getSurface().getFrameHeight();
            // Map the tap from view coordinates into the letterboxed video frame
            float ratio = Math.min((float) viewW / frameW, (float) viewH / frameH);
            float drawW = frameW * ratio;
            float drawH = frameH * ratio;
            float left = (viewW - drawW) / 2.0F;
            float top = (viewH - drawH) / 2.0F;
            // Taps on the letterbox bars fall outside the drawn frame and send nothing.
            if (x < left || x > left + drawW || y < top || y > top + drawH)
                return;
            int finalX = (int) ((x - left) / ratio);
            int finalY = (int) ((y - top) / ratio);
            wSurface.setLastCursorPos(finalX, finalY, frameW);
            MeetingManager.getInstance().sendMouseEvent(new String[0], "dblClick", "0x01", wSurface.getUser().getUserId(), wSurface.getDeviceId(), finalX, finalY, frameW);
        }

        @Override
        public void onSingleTapAt(View v, float x, float y) {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return;
            }

            WySurface wSurface = (WySurface) v;
            int viewW = wSurface.getWidth();
            int viewH = wSurface.getHeight();
            int frameW = wSurface.getSurface().getFrameWidth();
            int frameH = wSurface.getSurface().getFrameHeight();
            // Same letterbox mapping as the double tap, so both commands carry coordinates in
            // frame pixels.
            float ratio = Math.min((float) viewW / frameW, (float) viewH / frameH);
            float drawW = frameW * ratio;
            float drawH = frameH * ratio;
            float left = (viewW - drawW) / 2.0F;
            float top = (viewH - drawH) / 2.0F;
            if (x < left || x > left + drawW || y < top || y > top + drawH)
                return;
            int finalX = (int) ((x - left) / ratio);
            int finalY = (int) ((y - top) / ratio);
            wSurface.setLastCursorPos(finalX, finalY, frameW);
            MeetingManager.getInstance().sendMouseEvent(new String[0], "click", "0x01", wSurface.getUser().getUserId(), wSurface.getDeviceId(), finalX, finalY, frameW);
        }

        @Override
        public void onGestureStart(View v) {
            if (isSwappableSurface(v) == true)
                return;
            boolean isAuxCamera = false;
            if (v instanceof WySurface)
                isAuxCamera = ((WySurface) v).isScreenShareSurface();
            if (isAuxCamera == true)
                return;
            // The menu offers editing only in layout mode 1, in fullscreen, or on the main
            // surface.
            boolean canEdit = (layoutMode2 == 1) || isFullscreen || v == surfaces.get(0);
            ((WySurface) v).showLongPressMenu(canEdit);
        }

        @Override
        public boolean onTouchMove(View v, MotionEvent e) {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return false;
            }
            WySurface wSurface = (WySurface) v;
            View ptzControl = wSurface.getPtzControlLayout();
            if (ptzControl != null) {
                int[] loc = new int[2];
                ptzControl.getLocationOnScreen(loc);
                // Raw screen coordinates are compared with getLocationOnScreen, so the hit test
                // works whatever the surface's own offset is. Returning true consumes the event,
                // and only when it lands inside the PTZ panel.
                float rawX = e.getRawX();
                float rawY = e.getRawY();
                boolean inside = rawX >= loc[0] && rawX <= loc[0] + ptzControl.getWidth() &&
                        rawY >= loc[1] && rawY <= loc[1] + ptzControl.getHeight();
                if (inside) {
                    ptzControl.dispatchTouchEvent(e);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onTapSecondary(View v, MotionEvent e) {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return;
            }
            WySurface wSurface = (WySurface) v;
            View ptzLayout = wSurface.getPtzControlLayout();
            if (ptzLayout != null)
                ptzLayout.dispatchTouchEvent(e);
        }

        @Override
        public boolean onTouchDrag(View view, MotionEvent event) {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return false;
            }
            WySurface wSurface = (WySurface) view;
            return wSurface.dispatchUsbControlTouch(event);
        }
    };
    private List<String> pendingMessages = new ArrayList<>();
    private Runnable hideTipTask = new Runnable() {
        @Override
        public void run() {
            tipLayout.setVisibility(View.GONE);
            // Queued messages are shown once the current tip hides. A message equal to the tip
            // just shown is dropped instead of repeated.
            while (pendingMessages.size() > 0) {
                String msg = pendingMessages.remove(0);
                if (!msg.equals(lastTip))
                    showTipFor(msg, 3000);
            }
        }
    };
    String apiUrl = "";
    private int lastPacketsLost = 0;
    private Handler mainHandler = new Handler();
    private Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            if (apiUrl.isEmpty()) {
                apiUrl = WySdk.getInstance().getApiUrl();
            }
            try {
                InetAddress address = InetAddress.getByName(apiUrl.replaceFirst("^[a-zA-Z]+://", "").split(":")[0]);
                PingTask ping = new PingTask(address, new PingTask.PingListener() {
                    @Override
                    public void onResult(long latency, int count) {
                        runOnUiThread(() -> {
                            // The -1 check can sit after the 150 and 90 checks because -1 is below
                            // both thresholds.
                            if (latency >= 150L) {
                                networkSignalView.setImageResource(R.drawable.vis_svg_network_signal_bad);
                            } else if (latency >= 90L) {
                                networkSignalView.setImageResource(R.drawable.vis_svg_network_signal_normal);
                            } else if (latency == -1L) {
                                networkSignalView.setImageResource(R.drawable.vis_svg_network_signal_bad);
                                apiUrl = "www.meetinghost.example";
                            } else {
                                networkSignalView.setImageResource(R.drawable.vis_svg_network_signal_ok);
                            }
                        });
                        // The stats check is rescheduled only on the callback with count 7, so one
                        // cycle of pings leads to one follow-up check rather than one per ping.
                        if (count == 7 && mainHandler != null) {
                            mainHandler.postDelayed(networkStatsTask, 3000L);
                        }
                    }

                    @Override
                    public void onError(Exception e, int count) {
                        runOnUiThread(() -> networkSignalView.setImageResource(R.drawable.vis_svg_network_signal_bad));
                        if (mainHandler != null) {
                            mainHandler.postDelayed(networkStatsTask, 3000L);
                        }
                    }
                });
                // The ping timeout is 500 ms. Whichever path is taken, success, error or an
                // unresolvable host, the stats check is queued again after 3 s, which keeps the
                // monitoring loop alive.
                ping.setTimeout(500);
                ping.run();
            } catch (UnknownHostException e) {
                runOnUiThread(() -> networkSignalView.setImageResource(R.drawable.vis_svg_network_signal_bad));
                if (mainHandler != null) {
                    mainHandler.postDelayed(networkStatsTask, 3000L);
                }
            }
        }
    };
    // Rates the main remote stream by its lost packets; falls back to a latency ping otherwise
    private Runnable networkStatsTask = new Runnable() {
        @Override
        public void run() {
            // Packet loss is read only when the main surface is a remote stream of view type 0. In
            // every other case the ping measures the network instead.
            if (surfaces.size() > 0 && surfaces.get(0).getViewType() == WySurface.VIDEO && !surfaces.get(0).isLocal()) {
                WyStreamBean bean = ((RemoteUser) surfaces.get(0).getUser()).getRemoteVideoMap()
                        .get(surfaces.get(0).getDeviceId());
                if (bean.getSubscription() != null) {
                    bean.getSubscription().getStats(new ResultCallback<RTCStatsReport>() {
                        @Override
                        public void onError(WyError error) {
                            runOnUiThread(() -> networkSignalView.setImageResource(R.drawable.vis_svg_network_signal_bad));
                            if (mainHandler != null) {
                                mainHandler.postDelayed(networkStatsTask, 3000L);
                            }
                        }

                        @Override
                        public void onSuccess(RTCStatsReport statsReport) {
                            for (RTCStats stats : statsReport.getStatsMap().values()) {
                                if (stats.getType().equals("inbound-rtp")) {
                                    // The loss is taken as a difference from lastPacketsLost, not
                                    // as the cumulative counter. Thresholds: 40 or more shows bad,
                                    // 30 to 39 normal, anything else ok.
                                    int lost = ((Integer) stats.getMembers().get("packetsLost")).intValue() - lastPacketsLost;
                                    // A difference of 0 or -1 gives no loss signal. The ping then
                                    // takes over and this path returns without rescheduling,
                                    // because the ping schedules the next check itself.
                                    if (lost != -1 && lost != 0) {
                                        runOnUiThread(() -> {
                                            int icon;
                                            if (lost >= 40) {
                                                icon = R.drawable.vis_svg_network_signal_bad;
                                            } else if (lost >= 30) {
                                                icon = R.drawable.vis_svg_network_signal_normal;
                                            } else {
                                                icon = R.drawable.vis_svg_network_signal_ok;
                                            }
                                            networkSignalView.setImageResource(icon);
                                        });
                                        // The loop goes on to the remaining stats entries, and the
                                        // next check is scheduled after it ends.
                                        continue;
                                    }
                                    AsyncTask.SERIAL_EXECUTOR.execute(pingTask);
                                    return;
                                }
                            }
                            if (mainHandler != null) {
                                mainHandler.postDelayed(networkStatsTask, 3000L);
                            }
                        }
                    });
                    return;
                }
            }
            AsyncTask.SERIAL_EXECUTOR.execute(pingTask);
        }
    };
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Layout parameters are applied before the videos are laid out, so the videos are
            // placed using the updated parameters.
            applyLayoutParams();
            layoutVideos();
        }
    };
    // Tracks whether the main video is landscape and updates the picture-in-picture params on change
    private Runnable orientationTask = new Runnable() {
        @Override
        public void run() {
            if (surfaces.size() > 0) {
                boolean changed = false;
                int viewType = surfaces.get(0).getViewType();
                boolean isLandscape = true;
                // View type 2 never counts as a change, so the stored landscape state stays as it
                // was for that type.
                if (viewType != WySurface.WHITEBOARD) {
                    int frameHeight = surfaces.get(0).getSurface().getFrameHeight();
                    int frameWidth = surfaces.get(0).getSurface().getFrameWidth();
                    int frameRotation = surfaces.get(0).getSurface().getFrameRotation();
                    // A 90° or 270° rotation swaps the axes. A 720x1280 frame at 0° is portrait,
                    // and a 1280x720 frame at 90° is also portrait.
                    if (frameHeight > frameWidth && frameRotation % 180 == 0) {
                        isLandscape = false;
                    } else {
                        isLandscape = true;
                    }
                    if (frameHeight < frameWidth && frameRotation % 180 != 0) {
                        isLandscape = false;
                    }
                    if (isLandscape != landscape) {
                        changed = true;
                    }
                }
                if (changed) {
                    landscape = isLandscape;
                    if (inPipMode) {
                        try {
                            setPictureInPictureParams(createPipParams());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mainHandler.postDelayed(orientationTask, 1000L);
        }
    };

    private boolean hasScreenShare() {
        return WySdk.getInstance().hasScreen();
    }

    private boolean isScreenShareVisible() {
        return !WySdk.getInstance().isHideScreenShare();
    }

    /**
     * If the system setting cannot be read, auto-rotate is assumed to be on.
     */
    private boolean isAutoRotateEnabled() {
        try {
            return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        } catch (Exception ex) {
            return true;
        }
    }

    final void stopScreenShare() {
        WySdk.getInstance().stopScreen();
        updateShareButton();
    }

    private void resetOverlayOnUi() {
        runOnUiThread(() -> {
            updateShareButton();
        });
    }

    private void refreshUserList() {
        remoteUserList.notifyDataSetChanged();
    }

    private void reloadUserList() {
        remoteUserList.notifyDataSetChanged();
    }

    private void resetLayout() {
        resetSurfaceScale();
        focusMainSurface();
        updateOrientationIcon();
    }

    private void refreshListView() {
        remoteUserList.notifyDataSetChanged();
    }


    private void updateVideoContainer() {
        // This only acts in layout mode 1. If the container has not been measured yet, the refresh
        // is deferred until after the next layout pass, when its size is known.
        if (layoutMode2 != 1)
            return;
        if (fullScreenContainer.getWidth() > 0 && fullScreenContainer.getHeight() > 0) {
            relayoutSurfaces();
        } else {
            fullScreenContainer.post(() -> scheduleOverlayRefresh());
        }
    }


    /** AI 助手叠加层。 */
    private AiAssistantOverlay aiOverlay;
    /** 视频容器，全屏聚焦时置于最前。 */
    private RelativeLayout contentLayout;
    /** 全屏时显示的方向旋转按钮。 */
    private ImageView fullscreenOrientButton;
    /** 等待图片选择结果的请求 ID。 */
    private String currentRoomId;
    /** 系统自动旋转开关的观察者。 */
    private ContentObserver settingsObserver;
    /** 当前锁定的方向。 */
    private int orientationLock;
    /** 悬浮窗权限申请对话框。 */
    private CustomDialog overlayPermissionDialog;
    private View ptzPanel;
    /** 工具栏主布局。 */
    private LinearLayout toolbarLayout;
    private LinearLayout bottomLayout;
    ImageView aiAssistantButton;
    private ImageView cameraButton;
    /* ===================== View members ===================== */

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
    private String userName;
    private ImageView cameraIcon;
    private String serialNumber;
    private TextView userCountText;
    private String meetingTitle;
    /** 悬浮窗所用的 WindowManager。 */
    private WindowManager windowManager;
    /** 悬浮窗布局参数。 */
    private WindowManager.LayoutParams floatParams;
    /** 悬浮窗视图。 */
    private FloatView floatView;
    // 悬浮窗容器
    /** 悬浮窗内的视频容器。 */
    private ViewGroup floatContainer;
    /** 是否正在返回会议界面。 */
    private boolean restoringMeeting;
    public int[] subStreamSize = {1280, 720, 30};
    private boolean active = false;
    private boolean initialized = false;
    private boolean audioEnabled = true;
    private boolean destroyed = false;
    private int layoutMode = 0;
    // surface 集合
    // Surface 列表
    /** 会议中的视频画面。 */
    private List<WySurface> surfaces = new ArrayList<>();
    /** 会议额外参数。 */
    private Map<String, String> extraParams = new HashMap<>();
    private int sceneType;
    private int connectionType;
    private boolean leavingMeeting;
    private boolean stopped;
    /** 是否待检查悬浮窗权限。 */
    private boolean pendingOverlayPermissionCheck;
    /** 是否正在申请悬浮窗权限。 */
    private boolean requestingOverlayPermission;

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
            CustomDialog dialog = this.overlayPermissionDialog = DialogUtil.showEditPrompt(this, true,
                    this.getString(R.string.floating_permission_message_background),
                    this.getString(R.string.permission_apply), "");
            DialogUtil.setListener(new DialogUtil.DialogListener() {
                @Override
                public void onCancel(View view, EditText text) {
                    // The requesting flag is cleared only on cancel. After the settings screen, it
                    // stays set until the result for request 117 is handled.
                    VisMedActivity.this.requestingOverlayPermission = false;
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(View view, EditText text) {
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + VisMedActivity.this.getPackageName()));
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
                        Log.w(logTag, "Unable to restore meeting task " + taskId, e);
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
            Log.w(logTag, "moveTaskToFront failed for " + taskId, e);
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
                Log.w(logTag, "IM callback failed to restore meeting", e);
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
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.queryMeetingScene(serial, userId, finalApiUrl));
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
            this.aiOverlay.show2();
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
            this.floatView.setOnClickListener(v -> this.onMenuClick(v));
            this.floatView.setOnMicClickListener(v -> this.onAiButtonClick(v));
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
            UsbSerialPort port = driver.getPorts().get(0);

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
                this.aiOverlay.hide2();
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
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ViewGroup originalParent;
    private int originalIndex;
    private int originalZOrder;
    private ViewGroup.LayoutParams originalLayoutParams;

    // ------------------------------------------------------------------
    //  拖拽相关
    // ------------------------------------------------------------------
    private float downRawX;
    private float downRawY;
    private float startTX;
    private float startTY;
    private WySurface draggedView;
    private int hoverIndex;
    private boolean hoverOnList = false;
    private int dragOriginalZOrder;
    private TextView tipText;
    private Runnable pendingRunnable;
    private View overlayView;
    private LinearLayout controlBar;
    private RelativeLayout videoContainer;
    private ImageView titleIcon;
    private TextView statusText;
    private BroadcastReceiver deviceReceiver;
    private ImageView actionIcon;
    private ImageView moreIcon;
    private TextView meetingInfoNameLabel;
    private String appId;
    private TextView meetingInfoNameValue;
    private TextView meetingInfoNumberLabel;
    private String connectionName;
    private TextView meetingInfoNumberValue;
    private String activityId;
    private TextView meetingInfoTimeLabel;
    private TextView meetingInfoTimeValue;
    private String avatarUrl;
    private TextView meetingInfoUrlLabel;
    private TextView meetingInfoUrlValue;
    //UI
    private RecyclerView thumbnailList;
    private TextView copyInfoButton;
    WySurface whiteboardSurface;
    public int[] videoProfile = {1280, 720, 30};
    private boolean controlsVisible = true;
    private boolean localUserFlag = true;
    private boolean isMinimized = false;
    private boolean audioEnabled4 = true;
    private boolean usbReady;
    private boolean hdmiReady;

    private void dragSurface(MotionEvent e) {
        if (this.draggedView == null) {
            return;
        }
        float dx = e.getRawX() - this.downRawX;
        float dy = e.getRawY() - this.downRawY;
        this.draggedView.setTranslationX(this.startTX + dx);
        this.draggedView.setTranslationY(this.startTY + dy);
        Rect ringRect = getScreenRect(this.draggedView);
        int newHover = -1;
        // A tile counts as hovered only if it covers at least half of the dragged rect. Later
        // tiles win ties because of the >= comparison, and the dragged view itself is skipped from
        // index 1 on.
        float maxRatio = 0.5f;
        if (!this.surfaces.isEmpty()) {
            float ratio = computeOverlapRatio(ringRect, getScreenRect(this.surfaces.get(0)));
            if (ratio >= 0.5f) {
                maxRatio = ratio;
                newHover = 0;
            }
        }
        for (int i = 1; i < this.surfaces.size(); i++) {
            WySurface s = this.surfaces.get(i);
            if (s != this.draggedView) {
                float ratio = computeOverlapRatio(ringRect, getScreenRect(s));
                if (ratio >= maxRatio) {
                    newHover = i;
                    maxRatio = ratio;
                }
            }
        }
        boolean newHoverOnList = false;
        // The thumbnail list is tested only when no tile is hovered, so a tile always takes
        // precedence over the list.
        if (newHover < 0) {
            newHoverOnList = isOverlappingList(ringRect);
        }
        // Visual states are reset only when the target changes, which avoids redrawing every tile
        // on each move event.
        if (newHover != this.hoverIndex || newHoverOnList != this.hoverOnList) {
            clearDragState();
            this.hoverIndex = newHover;
            this.hoverOnList = newHoverOnList;
            if (this.hoverIndex >= 0 && this.hoverIndex < this.surfaces.size()) {
                this.surfaces.get(this.hoverIndex).setDragVisualState(false, true);
            }
        }
        this.draggedView.setDragVisualState(true, false);
    }

    private void exitFullscreen(boolean removeFromContent) {
        // The previous state is read before clearing it, so the orientation is restored only when
        // fullscreen was actually active.
        boolean wasFullscreen = this.isFullscreen;
        this.isFullscreen = false;
        for (WySurface s : this.surfaces) {
            s.setAllowPanAtMinZoom(false);
        }
        showHiddenSurfaces();
        removeLayoutListener();
        if (wasFullscreen) {
            restoreOrientation();
        }
        if (removeFromContent && this.contentLayout != null) {
            this.contentLayout.setVisibility(View.GONE);
        }
    }

    private void handleViewResize(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int newWidth = newRight - newLeft;
        int newHeight = newBottom - newTop;
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        // Fires only for a real, non-empty size change that is either the first layout (old size
        // zero) or a flip between landscape and portrait shapes; a plain resize with the same
        // shape is ignored.
        if (newWidth > 0 && newHeight > 0 && (newWidth != oldWidth || newHeight != oldHeight) && (oldWidth <= 0 || oldHeight <= 0 || (newWidth > newHeight) != (oldWidth > oldHeight))) {
            updateOrientationIcon();
        }
    }

    final void openFileOnWhiteboard(FileBean bean, boolean fullscreen, int fileId, String fileName, String fileType, String previewUrl, String remark, String authorName) {

        this.whiteboardSurface.openFile2White(bean, fullscreen, fileId, fileName, fileType, previewUrl, remark, authorName);
        insertMainSurface(0);
    }

    private void refreshMeetingInfo(WyMeetingResponse response) {

        this.statusText.setText(this.meetingBean.getMeetingname());
        if (this.appKey != null && this.appKey.length() > 0) {
            this.statusText.setText(this.appKey);
        }
        this.meetingInfoNameValue.setText(this.meetingBean.getMeetingname());
        if (this.connectionName != null && this.connectionName.length() > 0) {
            this.meetingInfoNameValue.setText(this.connectionName);
        }
        this.meetingInfoNumberValue.setText(this.meetingBean.getSerial());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The start time is in seconds. The 1000L makes the multiplication happen in long
        // arithmetic, so large values do not overflow int.
        this.meetingInfoTimeValue.setText(simpleDateFormat.format(new Date(this.meetingBean.getStarttime() * 1000L)));
        if (this.activityId == null || this.activityId.isEmpty()) {
            this.meetingInfoUrlValue.setText(WySdk.getInstance().getApiUrl() + "/" + this.meetingBean.getSerial());
        } else {
            this.meetingInfoUrlValue.setText(WySdk.getInstance().getApiUrl() + "/" + this.activityId);
            this.meetingInfoNumberValue.setText(this.activityId);
            this.meetingInfoTimeValue.setText(this.activityTime);
        }
        if (!this.audioEnabled4) {
            this.meetingInfoNameLabel.setText("会诊名称");
            this.meetingInfoNumberLabel.setText("会诊号");
            this.meetingInfoTimeLabel.setText("会诊时间");
            this.meetingInfoUrlLabel.setText("会诊URL");
            this.copyInfoButton.setText("复制会诊信息");
        }
        // This check runs after the consult labels, so activity labels win when both conditions
        // hold.
        if (this.activityId != null && !this.activityId.isEmpty()) {
            this.meetingInfoNameLabel.setText("活动名称");
            this.meetingInfoNumberLabel.setText("活动号");
            this.meetingInfoTimeLabel.setText("活动时间");
            this.meetingInfoUrlLabel.setText("活动URL");
            this.copyInfoButton.setText("复制活动信息");
        }
        if (response.getTurnUrls() != null && response.getTurnUrls().length() > 0) {
            // Only the first of the comma-separated TURN URLs is used.
            WySdk.getInstance().initTurn(response.getTurnUrls().split(",")[0], response.getTurnUsername(), response.getTurnCredential());
        }
        WySdk.getInstance().creatLocalUser(this.localUserFlag, this.localUserName, this.deviceId, this.localUserId, this.channel, this.appId, "Android");
        if (!TextUtils.isEmpty(this.avatarUrl)) {
            WySdk.getInstance().getLocalUser().setAvatarUrl(this.avatarUrl);
        }
        MeetingManager.getInstance().setExtraCameraName(getDeviceName());
        MeetingDocs.getInstance().init(this, this.backupSerial, this.localUserId);
        MeetingDocs.getInstance().refresh(null, null);
        LoadingDialog.show(this, getString(R.string.entering), true);
        this.whiteboardSurface = new WySurface(this, WySurface.WHITEBOARD);
        this.whiteboardSurface.setBackgroundResource(R.drawable.vis_surface_tile_bg);
        this.whiteboardSurface.setPadding(1, 1, 1, 1);
        this.whiteboardSurface.setDeviceBean(this.deviceId);
        this.whiteboardSurface.setVideoDeviceId("whiteboard");
        this.whiteboardSurface.setMarkToolListener(this);
        this.whiteboardSurface.setOnTouchListener(new SurfaceTouchListener(this, this.touchListener));
        WySdk.getInstance().loadWebview(this.whiteboardSurface.getWebView());
        MeetingManager.getInstance().refreshDevices();
        // Loading is cleared here, before the whiteboard finishes loading; completion is reported
        // to WhiteboardLoadListener.
        this.isLoading = false;
        this.whiteboardSurface.setLoadSuccessListener(new WhiteboardLoadListener(this, response));

    }

    private void addRemoteUser(RemoteUser user) {
        if (!this.remoteUserList.getItems().contains(user)) {
            // The local user is always placed first. The count is refreshed even when the user was
            // already listed.
            if (this.localUserId.equals(user.getUserId())) {
                this.remoteUserList.insert(0, user);
            } else {
                this.remoteUserList.add(user);
            }
        }
        this.userCountText.setText(this.remoteUserList.getSize() + "");
    }

    private void subscribeRemoteVideo(RemoteUser remoteUser, String deviceId) {
        if (remoteUser == null || deviceId == null) {
            return;
        }
        // The local user's own streams are not subscribed, except devices whose id starts with
        // "rtmptt". Only the first surface showing that device is used.
        if (remoteUser.getUserId().equals(this.localUserId) && !deviceId.startsWith("rtmptt")) {
            return;
        }
        Iterator<WySurface> it = this.surfaces.iterator();
        while (it.hasNext()) {
            WySurface view = it.next();
            if (deviceId.equals(view.getDeviceId())) {
                WySdk.getInstance().subscribeVideo(view, remoteUser.getRemoteVideoMap().get(deviceId));
                return;
            }
        }
    }

    private void maximizeSurface(WySurface s) {
        this.isFullscreen = true;
        // The original parent, layout params and z-order are saved before the view is detached, so
        // it can later be put back where it was.
        this.originalZOrder = s.getZOrder();
        this.originalIndex = s.getWishResotionType();
        this.originalParent = (ViewGroup) s.getParent();
        this.originalLayoutParams = s.getLayoutParams();
        if (this.originalParent != null) {
            this.originalParent.removeView(s);
        }
        // -1, -1 is MATCH_PARENT for both dimensions, filling the content layout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        this.contentLayout.setVisibility(0);
        this.contentLayout.addView(s, lp);
        applyWishResolution(s, WySurface.ORIGINAL);
        s.setAllowPanAtMinZoom(true);
        focusMainSurface();
        showOverlayImage();
        enterLandscape();
    }

    private void startDrag(WySurface surface, MotionEvent event) {
        enableClipChildren();
        this.draggedView = surface;
        this.downRawX = event.getRawX();
        this.downRawY = event.getRawY();
        this.startTX = surface.getTranslationX();
        this.startTY = surface.getTranslationY();
        this.hoverIndex = -1;
        this.hoverOnList = false;
        // The z-order is saved so it can be restored after the drop. Raising the parent and
        // turning off its child clipping lets the translated view draw over its siblings.
        this.dragOriginalZOrder = surface.getZOrder();
        surface.setZOrder(2);
        surface.bringToFront();
        surface.setElevation(dpToPx(8.0F));
        surface.setDragVisualState(true, false);
        ViewGroup parent = (ViewGroup) surface.getParent();
        if (parent != null) {
            parent.bringToFront();
            parent.setClipChildren(false);
        }
    }

    private void showTipFor(String msg, int durationMs) {
        lastTip = msg;
        tipText.setText(msg);
        tipLayout.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(hideTipTask, durationMs);
    }

    private void handleScreenshot(String requestId, Bitmap bitmap) {
        if (bitmap == null) {
            sendResult(requestId, false, null, "截图失败");
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bitmap is encoded as JPEG at quality 85, then as single-line Base64. The finally
            // block recycles it on both success and failure, so it must not be used after this
            // call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            JSONObject data = new JSONObject();
            data.put("base64", base64);
            data.put("mime", "image/jpeg");
            sendResult(requestId, true, data, null);
        } catch (Exception e) {
            sendResult(requestId, false, null, "截图失败");
        } finally {
            try {
                bitmap.recycle();
            } catch (Exception e) {
            }
        }
    }

    private void saveAiAssistantFile(String url, String filename, String ext, String requestId) {
        String error = null;
        JSONObject data = null;
        try {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("empty file");
            }
            // Despite its name, url carries Base64 file content. Empty input or input that decodes
            // to nothing is reported as an export failure.
            byte[] bytes = Base64.decode(url, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) {
                throw new IllegalArgumentException("decode failed");
            }
            String path = saveFileToDownloads(filename, ext, bytes);
            data = new JSONObject();
            data.put("path", path == null ? "" : path);
            data.put("filename", filename);
        } catch (Exception e) {
            Log.w(logTag, "saveAiAssistantFile failed", e);
            error = "导出失败";
        }
        // Final copies are taken for the lambda. The result is always delivered on the UI thread,
        // whether the export succeeded or failed.
        String finalPath = data == null ? "" : data.optString("path", "");
        String finalError = error;
        JSONObject finalData = data;
        runOnUiThread(() -> {
            sendExportResult(finalData, requestId, finalPath, finalError);
        });
    }

    void saveHdmiSettings(String displayName, boolean allowHdmiControl, String resolution) {
        SharedPreferences sp = getSharedPreferences("hdmi_device", MODE_PRIVATE);
        sp.edit()
                .putString("name", displayName)
                .putBoolean("allowControl", allowHdmiControl)
                .putString("resolution", resolution)
                .apply();
    }

    private void sendResult(String requestId, boolean ok, JSONObject data, String error) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("ok", ok);
            // data is attached only on success and error only on failure. If no overlay exists,
            // the result is dropped.
            if (ok && data != null) {
                payload.put("data", data);
            }
            if (!ok && error != null) {
                payload.put("error", error);
            }
        } catch (JSONException ignore) {
        }
        if (aiOverlay != null) {
            aiOverlay.postMessage(requestId, payload);
        }
    }

    private void sendImageResult(JSONObject data, String requestId, String error) {
        if (data != null) {
            sendResult(requestId, true, data, null);
        } else {
            sendResult(requestId, false, null, error == null ? "读取图片失败" : error);
        }
    }

    private void sendExportResult(JSONObject data, String requestId, String path, String error) {
        if (data != null) {
            sendResult(requestId, true, data, null);
            showTip(TextUtils.isEmpty(path) ? "已导出" : ("已导出到：" + path));
        } else {
            sendResult(requestId, false, null, error == null ? "导出失败" : error);
        }
    }

    private void onScreenshotTimeout(
            SurfaceViewRenderer renderView,
            final EglRenderer.FrameListener[] listenerFallback,
            String requestId
    ) {
        // Clearing the pending task marks the capture as finished. The frame listener is removed
        // so a late frame does not send a second result.
        pendingRunnable = null;
        try {
            renderView.removeFrameListener(listenerFallback[0]);
        } catch (Exception ignore) {
        }
        sendResult(requestId, false, null, "截图超时，请稍后重试");
    }

    private boolean isTaskMatch(ActivityManager.RecentTaskInfo task, int targetId) {
        if (task.id == targetId) return true;
        // The taskId field is read only on API 29 and above; older devices match on id alone.
        if (Build.VERSION.SDK_INT >= 29 && task.taskId == targetId) return true;
        return false;
    }

    private boolean isOverlappingList(Rect ring) {
        if (thumbnailList == null || thumbnailList.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] listLoc = new int[2];
        thumbnailList.getLocationOnScreen(listLoc);
        int listLeft = listLoc[0];
        int listTop = listLoc[1];
        int listRight = listLeft + thumbnailList.getWidth();
        int listBottom = listTop + thumbnailList.getHeight();
        int centerX = ring.centerX();
        int centerY = ring.centerY();
        // The list lies beside or above the tiles depending on orientation. A drop counts as "on
        // the list" when the dragged rect's centre passes beyond the list's far edge, below it
        // when vertical and to its right otherwise.
        if (contentLayout3 != null && contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
            return centerY > listBottom;
        }
        return centerX > listRight;
    }

    private boolean hasVideoInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getConfigurationCount(); i++) {
            UsbConfiguration configuration = usbDevice.getConfiguration(i);
            for (int j = 0; j < configuration.getInterfaceCount(); j++) {
                // Class 14 (0x0E) is the USB Video device class. The device counts as a camera if
                // any interface in any configuration reports it.
                if (configuration.getInterface(j).getInterfaceClass() == 14) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean restartMeetingActivity() {
        try {
            Intent intent = new Intent(this, getClass());
            // These flags reuse an existing instance and bring it forward rather than stacking a
            // new copy. A failure to start is logged and reported as false.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Log.w(logTag, "Unable to start meeting activity to front", e);
            return false;
        }
    }

    private int clampX(int x) {
        // The measured width is also considered because getWidth() is 0 before layout. The result
        // stays within 0 and screen width minus button width, and is never negative.
        int btnWidth = floatView == null ? 0 : Math.max(floatView.getWidth(), floatView.getMeasuredWidth());
        int maxX = Math.max(0, WySdk.getInstance().getScreenWidth() - btnWidth);
        return Math.max(0, Math.min(x, maxX));
    }

    private static String getUserLevel(WyUser wyUser) {
        if (wyUser == null) {
            return "";
        }
        try {
            String properties = wyUser.getProperties();
            if (TextUtils.isEmpty(properties)) {
                return "";
            }
            JSONObject jsonObject = new JSONObject(properties);
            String level = jsonObject.optString("level", "");
            // Falls back from "level" to "title". Empty properties or unparsable JSON give "".
            return !TextUtils.isEmpty(level) ? level : jsonObject.optString("title", "");
        } catch (Exception e) {
            return "";
        }
    }

    private void swapSurfaces(int a, int b) {
        // Index 0 is the main surface and is never swapped. Thumbnails start at index 1, so
        // adapter position = list index - 1.
        if (a < 1 || b < 1 || a >= surfaces.size() || b >= surfaces.size() || a == b) {
            return;
        }
        Collections.swap(surfaces, a, b);
        thumbnailAdapter.notifyItemChanged(a - 1);
        thumbnailAdapter.notifyItemChanged(b - 1);
        refreshPreview();
    }

    public static void bringLauncherToFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assert am != null;
        // Only the first task whose base intent has the launcher category is moved to the front.
        for (ActivityManager.AppTask appTask : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo ti = appTask.getTaskInfo();
            Intent intent = ti.baseIntent;
            if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                appTask.moveToFront();
                return;
            }
        }
    }

    private void requestUsbPermission(UsbDevice device) {
        UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // 创建一个PendingIntent作为权限回调
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent("com.brasalio.USB_PERMISSION").setPackage(getPackageName()),
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0
        );
        // 请求权限
        mUsbManager.requestPermission(device, permissionIntent);
    }

    private void sendRelativeMove(com.hoho.android.usbserial.driver.UsbSerialPort port, int dx, int dy, byte subCmd) {
        Log.d("UsbRemoteTouch", "sendRelativeMove total=(" + dx + "," + dy + ")");
        // 自动拆分超过 +-127 的移动，每条指令都按同一规则计算校验
        while (dx != 0) {
            int stepX = dx > 0 ? Math.min(dx, 127) : Math.max(dx, -127);
            sendSingleRelativeCmd(port, stepX, 0, subCmd);
            dx -= stepX;
        }
        while (dy != 0) {
            int stepY = dy > 0 ? Math.min(dy, 127) : Math.max(dy, -127);
            sendSingleRelativeCmd(port, 0, stepY, subCmd);
            dy -= stepY;
        }
    }

    private void sendSingleRelativeCmd(com.hoho.android.usbserial.driver.UsbSerialPort port, int dx, int dy, byte subCmd) {
        Log.d("UsbRemoteTouch", "sendSingleRelativeCmd step=(" + dx + "," + dy + ")");
        byte cmd = 0x05;
        byte lenHigh = 0x00;
        byte lenLow = 0x05;
        // A negative step is sent as its two's-complement low byte, so -3 becomes 0xFD. Each step
        // must already lie within -127..127, which sendRelativeMove guarantees.
        byte dxByte = (byte) (dx & 0xFF);
        byte dyByte = (byte) (dy & 0xFF);
        byte padding = 0x00;
        // 末字节为前面各字节之和的低 8 位
        byte checksum = (byte) ((0x57 & 0xFF) + (0xAB & 0xFF) + (lenHigh & 0xFF) + (lenLow & 0xFF) + (cmd & 0xFF) + (0x01 & 0xFF) + (subCmd & 0xFF) + (dxByte & 0xFF) + (dyByte & 0xFF) + (padding & 0xFF));
        writeAsync(port, new byte[]{
                (byte) 0x57, (byte) 0xAB, lenHigh, lenLow,
                cmd, (byte) 0x01,
                subCmd,
                dxByte,
                dyByte,
                padding,
                checksum
        });
    }

    private void writeBytes(com.hoho.android.usbserial.driver.UsbSerialPort port, byte[] data) {
        try {
            // Each write has a 1000 ms timeout. Failures are only logged, so the caller never
            // learns that bytes were lost.
            port.write(data, 1000);
            Log.d("USB", "Wrote bytes: " + bytesToHex(data));
        } catch (Exception e) {
            Log.e("USB", "Write failed", e);
        }
    }

    private void sendRelativeX(DeviceControlBean controlBean, com.hoho.android.usbserial.driver.UsbSerialPort port, float distance, int x, int value, byte subCmd, int screenWidth) {
        // 横向移动先转换成鼠标相对增量，再累计小数部分
        float targetX = (x * distance) / screenWidth;
        float deltaX = targetX - controlBean.relativeX;
        float diff;
        int step;
        if (deltaX >= 0) {
            diff = deltaX + controlBean.lastRelativeX;
            step = (int) Math.floor(diff);
            controlBean.lastRelativeX = diff - step;
        } else {
            diff = deltaX + controlBean.lastRelativeX;
            step = (int) Math.ceil(diff);
            controlBean.lastRelativeX = diff - step;
        }
        // The absolute target is stored even when step is 0, so the next call measures only the
        // new motion; the fraction lives on in lastRelativeX.
        controlBean.relativeX = targetX;
        if (step != 0) {
            Log.d("UsbRemoteTouch", "relative_x absX=" + x + " step=" + step + " relativeX=" + controlBean.relativeX + " carry=" + controlBean.lastRelativeX);
            sendRelativeMove(port, step, 0, subCmd);
        }
    }

    private void writeAsync(com.hoho.android.usbserial.driver.UsbSerialPort port, byte[] data) {
        // A null port or null data is silently ignored. Writes run on the executor so USB I/O
        // never blocks the UI thread.
        if (port == null || data == null) {
            return;
        }
        executor.execute(() -> writeBytes(port, data));
    }

    private static final String logTag = VisMedActivity.class.getSimpleName();
    private boolean checkPassword = true;

    private boolean audioEnabled3 = false;

    private boolean popShow;
    private boolean bottomLayoutIsShow = false;
    private int selectedIndex;
    private RelativeLayout mainVideoContainer;
    private TextView titleView;
    private WySurface draggedSurface;
    private ImageView handIcon;
    private ImageView horizontalIndicator;
    private ImageView verticalIndicator;
    private ImageView horizontalPrevArrow;
    private ImageView horizontalNextArrow;
    private ImageView verticalPrevArrow;
    private ImageView verticalNextArrow;
    private boolean clipChildrenDisabled;
    private int dragTargetIndex;
    private PopupWindow lastPopup;
    private CustomDialog confirmDialog;
    CustomDialog leftAdapter;
    // the network device dialog's views, bound by RtmpCameraSettingDialog
    LinearLayout inputLayout;
    EditText nameInput;
    ImageView sendButton;
    Spinner deviceSpinner;
    RtmpDeviceAdapter rtmpDeviceList;
    private View chatNoticeView;
    private TextView aiAssistantLabel;
    private ImageView exitButton;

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
        bean.lastRelativeY = relative_y - step;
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

    private boolean handleBackPressed(boolean back) {
        if (hasScreenShare()) {
            return false;
        }

        if (lastPopup != null && lastPopup.isShowing()) {
            lastPopup.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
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
        for (RemoteUser remoteUser : remoteUserList.getItems()) {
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
                for (RemoteUser remoteUser : remoteUserList.getItems()) {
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
                        public void onCancel(View view, EditText editText) {
                            dialog.dismiss();
                            finish();
                        }

                        @Override
                        public void onConfirm(View view, EditText editText) {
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
                TrustAllHttpClient.init();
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
        applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
        applyWishResolution(surfaces.get(thumbIndex), WySurface.LOW);
        updateMarkButton();
        refreshPreview();
    }

    private void insertMainSurface(int index) {
        int whiteboardIndex = -1;
        for (int i = 0; i < surfaces.size(); i++) {
            if (surfaces.get(i).getViewType() == WySurface.WHITEBOARD) {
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
        if (targetUser != null && !MeetingManager.getInstance().isSelf(targetUser.getUserId())) {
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

    private void updateThumbnailVisibility() {
        // The grid places every surface itself: the thumbnail strip shows only beside a main video.
        thumbnailList.setVisibility(layoutMode2 == 0 && surfaces.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void clearDragState() {
        if (hoverIndex >= 0 && hoverIndex < surfaces.size()) {
            WySurface surface = surfaces.get(hoverIndex);
            if (surface != draggedView) {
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


    private boolean freeMark = false;

    private boolean cameraEnabled = false;

    private boolean audioEnabled2 = false;

    private RelativeLayout bottomBar2;

    private TextView interactButton;
    private ImageView audioButton2;

    private ImageView bottomMoreButton;

    private static final int PICK_CAPTURE_FILE = 41217;

    private ImageView handButton;

    private boolean awaitingFilePick = false;

    private int remoteWidth;



    void joinMeeting(String serverAddress){

        WySdk.getInstance().setWyObserver(this);
        WySdk.getInstance().setStreamObserver(this);
        WySdk.getInstance().setMessageObserver(this);
        WySdk.getInstance().setChairmanControlListenner(this);
        WySdk.getInstance().setCameraCtrlObserver(this);
        WySdk.getInstance().setConnectionListener(this);
        WySdk.getInstance().setVideoControlObserver(this);

        WySdk.getInstance().joinRoom(serverAddress, meetingBean.getRoomid(), new WyCallback<JoinResult>() {
            @Override
            public void onSuccess(JoinResult data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        LocalUser localUser = WySdk.getInstance().getLocalUser();

                        int surceCount = 0;
                        if (localUser.hasMainCamera() && !"stealth".equals(channel)) {

                            WySdk.getInstance().creatLocalVideoStream(deviceId, localStreamResolution[0], localStreamResolution[1], localStreamResolution[2]);


                            // Rotates the freshly created local stream forward one camera per step
                            // until the saved cameraIndex is reached; cameraIndex is consumed to
                            // 0, so a second join starts from the first camera.
                            while (cameraIndex>0){
                                WySdk.getInstance().switchCamera();
                                cameraIndex--;
                            }

                            if (!cameraEnabled){
                                WySdk.getInstance().disableCamera();
                            }else {
                                cameraButton.setSelected(true);
                            }
                            // Local preview is only given a surface when no other chairman is
                            // syncing, except on the two listed headset models, which always get
                            // one.
                            if ((!WySdk.getInstance().isOtherChaimanSync()||Build.MODEL.equals("Vuzix M400")||Build.MODEL.equals("Vuzix M4000"))){
                                WySurface surface = createSurfaceIfRoom(localUser, deviceId);
                                if (surface != null){
                                    surceCount++;
                                    // 关联到本地流
                                    MeetingManager.getInstance().attachSurface(deviceId, surface);
                                }

                            }


                            // Only the two listed device models watch for HDMI and USB changes,
                            // and only when they have a main camera outside stealth.
                            if (Build.MODEL.equals("I-5320")||Build.MODEL.equals("I-5310")){
                                registerHdmiReceiver();
                                registerUsbReceivers();
                            }
                        }
                        if (!localUser.hasMainCamera()){
                            cameraButton.setVisibility(View.GONE);

                        }



                        // 为其他摄像头创建Surface
                        if ((!WySdk.getInstance().isOtherChaimanSync()||Build.MODEL.equals("Vuzix M400")||Build.MODEL.equals("Vuzix M4000"))){
                            for (CameraBean cameraBean : localUser.getCamerasForName()) {
                                if(cameraBean.getVideoDeviceId().startsWith("rtmptt")) {
                                    WySurface surface = createSurfaceIfRoom(localUser, cameraBean.getVideoDeviceId());
                                    if (surface != null) {
                                        surceCount++;
                                        // 关联到摄像头流
                                        MeetingManager.getInstance().attachSurface(cameraBean.getVideoDeviceId(), surface);
                                    }
                                    // Publishing happens even when createSurfaceIfRoom returned
                                    // null, so a camera can be published without a local surface.
                                    publishVideo(true, cameraBean.getVideoDeviceId(), localUser.getUserId());
                                }

                            }
                        }

                        // Remote subscription is skipped entirely under chairman sync and on the
                        // two headset models.
                        if (!WySdk.getInstance().isOtherChaimanSync()){
                            if (!(Build.MODEL.equals("Vuzix M400")||Build.MODEL.equals("Vuzix M4000"))){
                                if (audioEnabled2){
                                    WySdk.getInstance().publishAudio();
                                }
                                for (RemoteUser user : remoteUserList.getItems()) {

                                    // The local user may appear in the remote list; skip it so it
                                    // is not subscribed to itself.
                                    if (user.getUserId().equals(localUserId)){
                                        continue;
                                    }
                                    if (!user.hasCamera()){
                                        continue;
                                    }


                                    Collection<WyStreamBean> values = user.getRemoteVideoMap().values();
                                    for (WyStreamBean videoStream : values) {

                                        // A null surface means no room is left; move on to the
                                        // next stream without publishing it.
                                        WySurface surface = createSurfaceIfRoom(user, videoStream.getDeviceId());
                                        if (surface == null) continue;
                                        // A stream without a remote handle still gets a surface
                                        // and is marked, so it can be attached when the handle
                                        // arrives.
                                        if (videoStream.getRemoteStream()!=null){
                                            // 订阅远端视频流
                                            WySdk.getInstance().subscribeVideo(surface,videoStream);
                                        }

                                        WySdk.getInstance().publishUserVideo(user.getUserId(),videoStream.getDeviceId());
                                        videoStream.setHasSurface(true);

                                        surceCount++;
                                        // surceCount includes local and extra camera surfaces, so
                                        // at most 5 surfaces in total are filled here; the check
                                        // is an equality, so a count already above 5 would not
                                        // stop the loop.
                                        if (surceCount == 5) break;
                                    }
                                    // Leaves the outer user loop as well once the cap of 5 is
                                    // reached.
                                    if (surceCount == 5){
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
            public void onFailed(WyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        String errorInfo = error.message;
                        // Both checks run in turn; a "Room is full" message replaces the text even
                        // after the first check, and any other message is shown unchanged. A null
                        // message would throw here.
                        if (error.message.equals("roomLocked")){
                            errorInfo="会议已锁定，如需加入请联系会控人员。";
                        } if (error.message.equals("Room is full")){
                        errorInfo="参会人员已满，无法参会!";
                    }
                        ToastUtils.showToast(errorInfo);
                        // A failed join always closes the activity.
                        finish();
                    }
                });

            }
        });
    }

    private void refreshLayout(final boolean notifyChanged) {
        // 大小切换
        if (contentLayout3.getWidth()<=0||contentLayout3.getHeight()<=0){
            return;
        }
        // Old thumbnail width and height, kept to decide later whether the adapter needs a
        // refresh.
        int w = layoutMode, h = remoteWidth;
        LinearLayout.LayoutParams mainVideoParam;
        LinearLayout.LayoutParams thumbnailsParam;
        RelativeLayout.LayoutParams toggleParam;
        RelativeLayout.LayoutParams moreIconParam, arrowParam;
        ImageView arrowView;

        if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
            // The weights split the height between main video and a thumbnail strip of width*9/64.
            // Example: width 1280 gives a strip of 180 and thumbnails of 320x180 (a quarter of the
            // width, 16:9).
            mainVideoParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, contentLayout3.getHeight() - (contentLayout3.getWidth() * 9 / 64));
            thumbnailsParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, contentLayout3.getWidth() * 9 / 64);
            toggleParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentLayout3.getWidth() * 9 / 64);
            toggleParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomToggle.setLayoutParams(toggleParam);
            layoutMode = contentLayout3.getWidth() / 4;
            remoteWidth = layoutMode * 9 / 16;
            // 更新分页按钮位置，跟随缩略图的变化
            moreIconParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            // Centres the 18dp page button vertically on the thumbnail row measured from the
            // container height.
            moreIconParam.setMargins(dpToPx(6.0F), fullScreenContainer.getHeight() - (remoteWidth + dpToPx(18.0F)) / 2, 0, 0);

            arrowParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            arrowParam.setMargins(contentLayout3.getWidth() - dpToPx(24.0F), fullScreenContainer.getHeight() - (remoteWidth + dpToPx(18.0F)) / 2, 0, 0);

            smallVideoRightArrow.setLayoutParams(moreIconParam);
            arrowView = bottomMoreIndicator;

        } else {
            // 水平布局
            mainVideoParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, contentLayout3.getWidth() - (contentLayout3.getHeight() * 4 / 9));
            thumbnailsParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, contentLayout3.getHeight() * 4 / 9);
            toggleParam = new RelativeLayout.LayoutParams(contentLayout3.getHeight() * 4 / 9, ViewGroup.LayoutParams.MATCH_PARENT);
            toggleParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cameraIcon.setLayoutParams(toggleParam);
            remoteWidth = contentLayout3.getHeight() / 4;
            layoutMode = remoteWidth * 16 / 9;
            moreIconParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            moreIconParam.setMargins(fullScreenContainer.getWidth() - (layoutMode + dpToPx(18.0F)) / 2, dpToPx(6.0F), 0, 0);

            arrowParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            arrowParam.setMargins(fullScreenContainer.getWidth() - (layoutMode + dpToPx(18.0F)) / 2, contentLayout3.getHeight() - dpToPx(24.0F), 0, 0);

            handIcon.setLayoutParams(moreIconParam);
            arrowView = horizontalNextArrow;
        }


        arrowView.setLayoutParams(arrowParam);

        // 刷新缩略图尺寸
        thumbnailAdapter.setItemSize(layoutMode, remoteWidth);

        mainVideoContainer.setLayoutParams(mainVideoParam);
        thumbnailList.setLayoutParams(thumbnailsParam);

        // 仅当缩略图的宽高有变化时，才调用adapter刷新。
        if (notifyChanged && (w != layoutMode || h != remoteWidth)) {


            if (thumbnailList.getVisibility() == View.VISIBLE) {
                thumbnailAdapter.notifyDataSetChanged();
            }


        }
    }

    private void checkFloatWindow() {

        // No float window or picture-in-picture while a screen share is active.
        if (hasScreenShare()){
            return;
        }
        // Inside a container picture-in-picture is not used; the back handling runs instead, and a
        // missing overlay permission is remembered in pendingOverlayPermissionCheck.
        if (ContainerDetector.isRunningInContainer()){

            if (floatView != null&&floatView.getVisibility()==View.VISIBLE){
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 if ( !Settings.canDrawOverlays(this)) {

                    pendingOverlayPermissionCheck = true;
                }
            }
            handleBackPressed(false);
            return;
        }

        // 无容器环境：进入画中画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both the system feature and the support check must pass, otherwise the activity
            // stays as it is.
            if (!hasPipSystemFeature() || !isPipSupported()) {
                return;
            }
            pendingOverlayPermissionCheck = false;

            enterPipMode();
        }
    }


    /**
     * Parses "WIDTHxHEIGHT" into its pixel area, e.g. "1280x720" gives 921600. Any malformed or
     * null input gives 0.
     */
    private int resolutionArea(String res) {
        try {
            String[] parts = res.split("x");
            int w = Integer.parseInt(parts[0]);
            int h = Integer.parseInt(parts[1]);
            return w * h;
        } catch (Exception e) {
            return 0;
        }
    }


    private void refreshThumbnails() {
        // Thumbnails exist only in the multi-screen layout (layoutMode2 0).
        if (layoutMode2 != 0) {
            return;
        }
        if (thumbnailList.getVisibility() == View.VISIBLE) {
            // 如果容器尺寸未计算完成（0 或负）或缩略图尺寸未计算，延迟到布局后再刷新一次
            if (contentLayout3.getWidth() <= 0 || contentLayout3.getHeight() <= 0) {
                // Retries after the next layout pass; it keeps posting until the container has a
                // size.
                contentLayout3.post(()-> refreshThumbnails());
                return;
            }

            // 确保缩略图尺寸已计算（layoutMode/remoteWidth 为正值）
            if (layoutMode <= 0 || remoteWidth <= 0) {
                // 调用 refreshLayout(false) 会计算并设置 layoutMode 与 remoteWidth
                refreshLayout(false);
            }

            // 再次检查尺寸已计算，如果仍未计算则延迟重试
            if (layoutMode <= 0 || remoteWidth <= 0) {
                contentLayout3.post(()-> refreshThumbnails());
                return;
            }

            // 通知适配器刷新内容（此时适配器会使用已设置好的 layoutMode/remoteWidth）
            thumbnailAdapter.notifyDataSetChanged();
        }
    }



    /**
     * surfaces.get(0) is always the main video; index i > 0 sits at adapter position i-1 in the
     * thumbnail list. A negative index means nothing was added.
     */
    private void addSurface(int surfaceIndex) {
        if (surfaceIndex<0){
            return;
        }
        if(isFullscreen){
            layoutVideos();
            return;
        }

        updateMarkButton();

        // Full-screen single layout places every surface in one container and arranges them there.
        if (layoutMode2 == 1) {
            fullScreenContainer.addView(surfaces.get(surfaceIndex));
            relayoutSurfaces();
            return;
        }

        // The first surface fills the main container; -1 requests the main-window resolution.
        if (surfaces.size() == 1) {
            // 单人模式：主窗口显示该画面
            surfaces.get(0).setZOrder(0);
            mainVideoContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainVideoContainer.addView(surfaces.get(0), layoutParams);
            applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
            return;
        }

        // Captured before the list is shown so the first display can use a full refresh instead of
        // an insert.
        boolean wasHidden = thumbnailList.getVisibility() != View.VISIBLE;

        if (surfaces.size() == 2) {
            if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                bottomToggle.setVisibility(View.VISIBLE);// 底部切换
            } else {
                cameraIcon.setVisibility(View.VISIBLE);
            }
            thumbnailList.setVisibility(View.VISIBLE);
        }
        if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
            // 底部切换图标及分页提示
            if (surfaces.size()>5){
                smallVideoRightArrow.setVisibility(View.VISIBLE);// 底部切换
                bottomMoreIndicator.setVisibility(View.VISIBLE);

            }
        } else {

            if (surfaces.size()>5){
                handIcon.setVisibility(View.VISIBLE);
                horizontalNextArrow.setVisibility(View.VISIBLE);
            }

        }
        if (surfaceIndex > 0) {
            // 将该画面作为缩略图加入
            surfaces.get(surfaceIndex).setZOrder(1);
            if (wasHidden) {
                // 首次显示缩略图布局时，全量刷新以应用正确的分辨率
                thumbnailAdapter.notifyDataSetChanged();
            } else {
                thumbnailAdapter.notifyItemInserted(surfaceIndex - 1);
            }

            // 2 requests the thumbnail resolution for the new surface.
            applyWishResolution(surfaces.get(surfaceIndex), WySurface.LOW);
            // 重新刷新缩略图
            refreshThumbnails();
        } else {
            // 新画面插入首位：原主画面移入缩略图
            ViewGroup target = (ViewGroup) surfaces.get(1).getParent();
            if (target != null) {
                target.removeView(surfaces.get(1));
            }
            surfaces.get(0).setZOrder(0);
            surfaces.get(1).setZOrder(1);
            // 主窗口切换到新画面
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainVideoContainer.addView(surfaces.get(0), layoutParams);
            if (wasHidden) {
                // 首次显示缩略图布局时，全量刷新以应用正确的分辨率
                thumbnailAdapter.notifyDataSetChanged();
            } else {
                thumbnailAdapter.notifyItemInserted(0);
            }

            thumbnailList.scrollToPosition(0);
            applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
            applyWishResolution(surfaces.get(1), WySurface.LOW);
            refreshThumbnails();

        }
    }

    private void enterLandscape() {

        originalOrientation = getRequestedOrientation();
        disableOrientationListener();
        orientationLock=0;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        registerRotationObserver();
        updateOrientationIcon();


    }

    /**
     * The surface is stopped and detached before it leaves the list; indexes after it shift down
     * by one.
     */
    private void removeSurface(int surfaceIndex) {

        // 清理数据和视图
        surfaces.get(surfaceIndex).removeSelfVideoMark();
        surfaces.get(surfaceIndex).stopControl();
        ViewGroup parent = (ViewGroup) surfaces.get(surfaceIndex).getParent();
        if (parent != null) {
            parent.removeView(surfaces.get(surfaceIndex));
        }
        surfaces.remove(surfaceIndex);
        if (isFullscreen){

            layoutVideos();
            applyLayoutParams();
            return;
        }
        updateMarkButton();
        if (layoutMode2 == 1) {
            // 单屏模式：重新排列剩余的 SurfaceView
            relayoutSurfaces();
            return;
        }

        // Emptied list: the video area is hidden and the expand icon is shown instead.
        if (surfaces.size() == 0) {
            // 没有画面：隐藏视频布局
            expandIcon.setVisibility(View.VISIBLE);
            mainVideoContainer.setVisibility(View.GONE);
            thumbnailList.setVisibility(View.GONE);
            thumbnailAdapter.notifyDataSetChanged(); // 清空适配器，确保状态正确
        } else if (surfaces.size() == 1) {
            // 仅剩一人：全屏
            cameraIcon.setVisibility(View.GONE);
            bottomToggle.setVisibility(View.GONE);
            thumbnailList.setVisibility(View.GONE);


            // Removing a thumbnail at index i means adapter position i-1.
            if (surfaceIndex > 0) {

                thumbnailAdapter.notifyItemRemoved(surfaceIndex - 1);
            } else {
                // The former first thumbnail became index 0; it is detached from the list before
                // moving into the main container.
                ViewGroup target = (ViewGroup) surfaces.get(0).getParent();
                if (target != null) {
                    target.removeView(surfaces.get(0));
                }
                surfaces.get(0).setZOrder(0);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mainVideoContainer.setVisibility(View.VISIBLE);
                mainVideoContainer.addView(surfaces.get(0), layoutParams);
                // 从2人变为1人，需要全量刷新适配器
                thumbnailAdapter.notifyDataSetChanged();
                applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
            }
        } else {
            // 剩余两人及以上：更新缩略图及分页指示器
            if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                // 底部切换图标及分页提示
                if (surfaces.size()==5){
                    smallVideoRightArrow.setVisibility(View.GONE);// 底部切换
                    bottomMoreIndicator.setVisibility(View.GONE);

                }


            } else {

                if (surfaces.size()==5){
                    handIcon.setVisibility(View.GONE);
                    horizontalNextArrow.setVisibility(View.GONE);
                }

            }
            if (surfaceIndex > 0) {
                thumbnailAdapter.notifyItemRemoved(surfaceIndex - 1);
            } else {
                // 将下一位用户设为主视图
                ViewGroup target = (ViewGroup) surfaces.get(0).getParent();
                if (target != null) {
                    target.removeView(surfaces.get(0));
                }
                surfaces.get(0).setZOrder(0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mainVideoContainer.addView(surfaces.get(0), layoutParams);
                // Adapter position 0 held the surface that just became the main video.
                thumbnailAdapter.notifyItemRemoved(0);
                applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
            }
        }
    }

    /**
     * 打开系统相册选择图片
     */
    private void openCamera2(String roomId) {
        // 参数校验
        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        currentRoomId = roomId;
        // Set before the picker opens so the result can be matched to currentRoomId; both are
        // reset if opening fails, and the failure is reported to the room.
        awaitingFilePick = true;

        try {
            // 使用系统相册选择图片
            MeetingDocs.pickImage(this, PICK_CAPTURE_FILE);
        } catch (Exception e) {
            awaitingFilePick = false;
            currentRoomId = null;

            sendResult(roomId, false, null, "无法打开相册");
        }
    }


    /**
     * 强制尝试进入画中画模式
     *
     * @return 是否成功进入画中画模式
     */
    private boolean enterPipMode() {

        if(hasScreenShare()){
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 关闭任何可能干扰的浮层
            if (lastPopup != null && lastPopup.isShowing()) {
                lastPopup.dismiss();
            }
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }

            if (leftAdapter!=null){

                leftAdapter.dismiss();
            }

            try {
                // 尝试进入画中画模式
                boolean result = enterPictureInPictureMode(createPipParams());
                // A true return is checked again against the actual mode; any exception counts as
                // failure.
                if (result) {
                    // 确认是否真的进入了画中画模式
                    return isInPictureInPictureMode();
                } else {
                    return false;
                }
            } catch (Exception e) {

                return false;
            }
        }
        return false;
    }

    private void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            // Cleared so a second call does not unregister twice.
            settingsObserver = null;
        }
    }

    private void clearRemarkMode() {
        if (interactButton == null) {
            return;
        }
        // Index 1 is the top compound drawable; level 1 marks the idle state.
        Drawable drawable = interactButton.getCompoundDrawables()[1];
        if (drawable instanceof LevelListDrawable) {
            ((LevelListDrawable) drawable).setLevel(1);
        }

        interactButton.setBackgroundResource(R.color.transparent);
        // In multi-screen layout only the main video carries drawing; in single layout every
        // surface does.
        if (layoutMode2 == 0) {
            if (surfaces.size() > 0) {
                surfaces.get(0).disableDrawVideoMark();
                surfaces.get(0).stopDrawMark();
            }
        } else {
            for (WySurface surface : surfaces) {
                surface.disableDrawVideoMark();
                surface.stopDrawMark();
            }
        }

        interactButton.setSelected(false);
        WySdk.getInstance().setHasRemarkFunc(false);
        for (WySurface surface : surfaces) {
            surface.removeSelfVideoMark();
        }
    }


    /**
     * 根据 deviceId 查找并移除对应的 Surface
     * @param targetDeviceId 目标设备 ID
     */
    final void removeSurfaceByDevice(String targetDeviceId) {
        // Only the first surface with a matching device id is removed; a null targetDeviceId would
        // throw.
        int index = -1;
        // 遍历查找匹配的 Surface 索引
        for (int i = 0; i < surfaces.size(); i++) {
            if (targetDeviceId.equals(surfaces.get(i).getDeviceId())) {
                index = i;
                break;
            }
        }
        // 找到则移除
        if (index > -1) {
            removeSurface(index);
            refreshPreview();
        }
    }
    private TextView sendText;

    private boolean lastDragAtEdge;
    private String usbCameraId;
    private ImageView shareIcon;
    private ImageView filterIcon;
    private ImageView frontBlurIcon;
    private ImageView backgroundBlurIcon;
    private TextView shareButton;
    private String deviceLabelA;
    private int dragStartZOrder;

    /**
     * Lays out up to eleven surfaces in fullScreenContainer by margins on match-parent params;
     * surfaces hosted elsewhere keep their slot in the grid but are not moved. More than eleven
     * surfaces are left as they are.
     */
    private void relayoutSurfaces() {
        RelativeLayout.LayoutParams layoutParams;
        // Uses the container's current size, so this must run after layout; before the first
        // layout both are 0 and every tile gets zero margins.
        int wiew= fullScreenContainer.getWidth();
        int hight=fullScreenContainer.getHeight();
        // The expand icon shows only when there is no surface.
        expandIcon.setVisibility(View.GONE);
        switch (surfaces.size()) {
            case 0:
                expandIcon.setVisibility(View.VISIBLE);
                break;
            case 1:
                layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                if (surfaces.get(0).getParent() == fullScreenContainer) {
                    fullScreenContainer.updateViewLayout(surfaces.get(0), layoutParams);
                    applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
                }
                break;
            case 2:
                for (int i = 0; i < 2; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        // Two side by side: on a 1080 px width, tile 0 gets right margin 540, tile
                        // 1 gets left margin 540.
                        layoutParams.setMargins(i*(wiew/2), 0, (1-i)*(wiew/2), 0);
                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.ORIGINAL);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i==0) {
                            layoutParams.setMargins(0, 0, 0, hight/2);
                        }else{
                            // One tile on the top half, two below: i=1 gets margins (0, h/2, w/2,
                            // 0), i=2 gets (w/2, h/2, 0, 0).
                            layoutParams.setMargins((i-1)*(wiew/2), hight/2, (2-i)*(wiew/2), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.ORIGINAL);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < 4; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 2) {
                            layoutParams.setMargins(i*(wiew/2), 0, (1-i)*(wiew/2), hight / 2);
                        } else {
                            layoutParams.setMargins((i-2)*(wiew/2), hight / 2, (3-i)*(wiew/2), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        // The argument passed to applyWishResolution rises with the tile count: -1
                        // for up to three tiles, 1 for four to six, 2 for seven or more.
                        applyWishResolution(surfaces.get(i), WySurface.MIDDLE);
                    }
                }
                break;
            case 5:
                for (int i = 0; i < 5; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 2) {
                            layoutParams.setMargins(i*(wiew/2), 0, (1-i)*(wiew/2), hight / 2);
                        } else {
                            // Five tiles: two on top at half width, three below at a third of the
                            // width; on 1080 px, i=3 gets margins (360, h/2, 360, 0).
                            layoutParams.setMargins((i-2)*(wiew/3), hight / 2, (4-i)*(wiew/3), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.MIDDLE);
                    }
                }
                break;
            case 6:
                for (int i = 0; i < 6; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 3) {
                            layoutParams.setMargins(i * (wiew / 3), 0, (2-i)*(wiew/3), hight / 2);
                        } else {
                            layoutParams.setMargins((i-3)*(wiew/3), hight / 2, (5-i)*(wiew/3), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.MIDDLE);
                    }
                }
                break;
            case 7:
                for (int i = 0; i < 7; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 2) {
                            // Seven or more tiles use three rows; integer division can leave a few
                            // pixels uncovered at the right or bottom edge.
                            layoutParams.setMargins(i*(wiew/2), 0, (1-i)*(wiew/2), hight / 3 * 2);
                        } else if (i < 4){
                            layoutParams.setMargins((i - 2) * (wiew / 2), hight/3 , (3-i)*(wiew/2),  hight/3);
                        }else{
                            layoutParams.setMargins((i-4)*(wiew/3), hight/3*2, (6-i)*(wiew/3), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.LOW);
                    }
                }
                break;
            case 8:
                for (int i = 0; i < 8; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 2) {
                            layoutParams.setMargins(i*(wiew/2), 0, (1-i)*(wiew/2), hight / 3 * 2);
                        } else if (i < 5){
                            layoutParams.setMargins((i - 2) * (wiew / 3), hight/3 , (4-i)*(wiew/3),  hight/3);
                        }else{
                            layoutParams.setMargins((i-5)*(wiew/3), hight/3*2, (7-i)*(wiew/3), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.LOW);
                    }
                }
                break;
            case 9:
                for (int i = 0; i < 9; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 3) {
                            layoutParams.setMargins(i * (wiew / 3), 0, (2-i)*(wiew/3), hight / 3 * 2);
                        } else if (i < 6){
                            layoutParams.setMargins((i - 3) * (wiew / 3), hight/3 , (5-i)*(wiew/3),  hight/3);
                        }else{
                            layoutParams.setMargins((i-6)*(wiew/3), hight/3*2, (8-i)*(wiew/3), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.LOW);
                    }
                }
                break;
            case 10:
                for (int i = 0; i < 10; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 3) {
                            layoutParams.setMargins(i * (wiew / 3), 0, (2-i)*(wiew/3), hight / 3 * 2);
                        } else if (i < 6){
                            layoutParams.setMargins((i - 3) * (wiew / 3), hight/3 , (5-i)*(wiew/3),  hight/3);
                        }else{
                            // Ten tiles: rows of 3, 3 and 4, the last row at quarter width.
                            layoutParams.setMargins((i-6)*(wiew/4), hight/3*2, (9-i)*(wiew/4), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.LOW);
                    }
                }
                break;
            case 11:
                for (int i = 0; i < 11; i++) {
                    if (surfaces.get(i).getParent() == fullScreenContainer) {
                        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                        if (i < 3) {
                            layoutParams.setMargins(i * (wiew / 3), 0, (2-i)*(wiew/3), hight / 3 * 2);
                        } else if (i < 7){
                            // Eleven tiles: rows of 3, 4 and 4.
                            layoutParams.setMargins((i - 3) * (wiew / 4), hight/3 , (6-i)*(wiew/4),  hight/3);
                        }else{
                            layoutParams.setMargins((i-7)*(wiew/4), hight/3*2, (10-i)*(wiew/4), 0);
                        }

                        fullScreenContainer.updateViewLayout(surfaces.get(i), layoutParams);
                        applyWishResolution(surfaces.get(i), WySurface.LOW);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first WySurface child of contentLayout, which refreshPreview fills with at most
     * one surface in picture-in-picture mode.
     */
    private WySurface findSurfaceInFocus() {
        if (contentLayout == null) {
            return null;
        }
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof WySurface) {
                return (WySurface) child;
            }
        }
        return null;
    }

    /**
     * Always returns an object with "name" and "dept" keys, left empty when the id is empty or
     * matches no known user.
     */
    private JSONObject buildUserInfo(String userId) {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("name", "");
            userInfo.put("dept", "");
            if (TextUtils.isEmpty(userId)) {
                return userInfo;
            }
            if (TextUtils.equals(userId, localUserId)) {
                userInfo.put("name", localUserName == null ? "" : localUserName);
                userInfo.put("dept", getUserLevel(WySdk.getInstance().getLocalUser()));
                return userInfo;
            }
            if (remoteUserList != null) {
                for (RemoteUser user : remoteUserList.getItems()) {
                    if (user != null && TextUtils.equals(userId, user.getUserId())) {
                        // The nickname is preferred; the display name is used only when the
                        // nickname is empty.
                        String displayName = TextUtils.isEmpty(user.getNickName()) ? getUserDisplayName(user) : user.getNickName();
                        userInfo.put("name", displayName);
                        userInfo.put("dept", getUserLevel(user));
                        return userInfo;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return userInfo;
    }

    /**
     * In PiP mode the first surface moves into contentLayout at full size, or a centered phone
     * icon appears when there is no surface. Otherwise the floating window is rebound to the first
     * surface's user, or to the local user when there is none.
     */
    private void refreshPreview() {
        if (inPipMode) {
            contentLayout.setVisibility(View.VISIBLE);
            // Clearing comes first so an old icon or surface never stays next to the new content.
            contentLayout.removeAllViews();
            if (surfaces.size() > 0) {
                ViewGroup parent = (ViewGroup) surfaces.get(0).getParent();
                // After removeAllViews this only holds if the surface was re-added; the early
                // return skips re-adding it.
                if (parent == contentLayout) {
                    return;
                }
                if (parent != null) {
                    parent.removeView(surfaces.get(0));
                }
                surfaces.get(0).resetScale();
                surfaces.get(0).disableDrawVideoMark();
                // Z-order 2 keeps the PiP video above other surfaces.
                surfaces.get(0).setZOrder(2);
                contentLayout.addView(surfaces.get(0), new ViewGroup.LayoutParams(-1, -1));
            } else {
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.mipmap.ic_phone_on);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                // Rule 13 is RelativeLayout.CENTER_IN_PARENT.
                layoutParams.addRule(13);
                contentLayout.addView(imageView, layoutParams);
            }
        } else {
            if (windowManager == null) {
                return;
            }
            // A float view that exists but is hidden is left unchanged.
            if (floatView != null && floatView.getVisibility() != View.VISIBLE) {
                return;
            }
            floatContainer.removeAllViews();
            floatContainer.setVisibility(View.INVISIBLE);
            WySurface surface = surfaces.size() > 0 ? surfaces.get(0) : null;
            WyUser user = surface != null ? surface.getUser() : WySdk.getInstance().getLocalUser();
            floatView.bindUser(user, surface, false);
        }
    }

    /**
     * Builds a file name: empty or null input gives the default name, path and reserved characters
     * become "_", and ".docx" is added only when there is no dot. "a/b" becomes "a_b.docx";
     * "x.txt" stays as it is.
     */
    private static String buildDocxFileName(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        if (TextUtils.isEmpty(name)) {
            name = "AI总结.docx";
        }
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!name.contains(".")) {
            name = name + ".docx";
        }
        return name;
    }

    /**
     * Ends a drag: visual state is always reset first; then the drop is applied only when the
     * surface is not at index 0 and no other chairman sync is active.
     */
    private void onSurfaceDropped() {
        WySurface surface = draggedView;
        if (surface == null) {
            return;
        }
        int targetIndex = surfaces.indexOf(surface);
        // The hover index and list flag are read before clearDragState and the field resets below,
        // which would lose them.
        int originalIndex = hoverIndex;
        boolean shouldUnpublish = hoverOnList;
        clearDragState();
        surface.setTranslationX(0);
        surface.setTranslationY(0);
        surface.setElevation(0);
        surface.clearDragVisualState();
        // A negative saved z-order means none was recorded, so 1 is used.
        surface.setZOrder(dragOriginalZOrder >= 0 ? dragOriginalZOrder : 1);
        draggedView = null;
        hoverIndex = -1;
        hoverOnList = false;
        if (targetIndex < 1) {
            return;
        }
        if (WySdk.getInstance().isOtherChaimanSync()) {
            showTip(getString(R.string.chairman_limit));
            return;
        }
        // Dropping over the thumbnail list unpublishes that video instead of reordering it.
        if(shouldUnpublish){
            onClose(surface.getUser(),surface.getDeviceId());
            return;
        }
        // A drop on the main surface swaps the dragged tile into it; a drop on another tile swaps
        // the two.
        if (originalIndex == 0) {
            swapMainSurface(targetIndex);

        } else if (originalIndex > 0 && originalIndex != targetIndex) {
            swapSurfaces(targetIndex, originalIndex);
        }
    }

    private void updateOrientationIcon() {
        if (fullscreenOrientButton == null) {
            return;
        }
        boolean portrait = isPortraitOrientation();
        fullscreenOrientButton.setImageResource(portrait ? R.drawable.vis_ic_orient_to_land : R.drawable.vis_ic_orient_to_port);
    }

    /**
     * Order of precedence: operation room id, then backup serial, then the meeting serial, else an
     * empty string.
     */
    private String resolveSerial() {
        if (!TextUtils.isEmpty(operationRoomId)) {
            return operationRoomId;
        }
        if (!TextUtils.isEmpty(backupSerial)) {
            return backupSerial;
        }
        return meetingBean != null && !TextUtils.isEmpty(meetingBean.getSerial()) ? meetingBean.getSerial() : "";
    }


    /**
     * Expects "WIDTHxHEIGHT", such as "1920x1080"; other input throws NumberFormatException or
     * ArrayIndexOutOfBoundsException. The frame rate in index 2 is not changed.
     */
    final void setResolution(String resolution) {
        String[] sizes = resolution.split("x");
        int width = Integer.parseInt(sizes[0]);
        int height = Integer.parseInt(sizes[1]);
        cameraResolution[0] = width;
        cameraResolution[1] = height;
    }

    private void updateShareButton() {
        if (!isScreenShareVisible() || shareButton == null) {
            return;
        }
        boolean sharing = WySdk.getInstance().hasScreen();
        if (sharing) {
            shareButton.setText(getString(R.string.vis_more_end_share));
            shareButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vis_ic_share_end, 0, 0);
            shareButton.setSelected(true);
        } else {
            shareButton.setText(getString(R.string.vis_more_share_screen));
            shareButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vis_ic_share, 0, 0);
            shareButton.setSelected(false);
        }
    }

    final void showTip(String tips) {
        // A tip shows for 3000 ms right away only when none is on screen and none is queued;
        // otherwise it is queued, keeping tips in order.
        if (tipLayout.getVisibility() != View.VISIBLE && pendingMessages.size() == 0) {
            showTipFor(tips, 3000);
        } else {
            pendingMessages.add(tips);
        }
    }

    /**
     * Control defaults to allowed when nothing is stored.
     */
    final boolean isControlAllowed() {
        return getSharedPreferences("hdmi_device", 0).getBoolean("allowControl", true);
    }

    /**
     * Treats more than one back-facing camera as a sign of an external USB camera, and uses the
     * last one listed as its id.
     */
    private void updateUsbCamera() {
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIdList = cameraManager.getCameraIdList();
            int extraCameraIndex = 0;
            String extraCameraId = "";
            for (String cameraId : cameraIdList) {
                Integer lensFacing = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    extraCameraIndex++;
                    extraCameraId = cameraId;
                }
            }
            WySdk wySdk;
            if (extraCameraIndex > 1) {
                // 相同的camera号，不需要再实例化
                if (usbCameraId != null && usbCameraId.equals(extraCameraId)) {
                    return;
                }

                usbCameraId = extraCameraId;
                Log.d(logTag, "updateUSBCamera: Found USB Camera");
                wySdk = WySdk.getInstance();
                wySdk.setHasExtraUsbCamera(true,
                        streamSize[0], streamSize[1], streamSize[2]);

            } else {
                usbCameraId = null;
                Log.d(logTag, "updateUSBCamera: NO USB Camera");
                wySdk = WySdk.getInstance();
                wySdk.setHasExtraUsbCamera(false,
                        streamSize[0], streamSize[1], streamSize[2]);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved resolution from SharedPreferences.
     */
    final String getSavedResolution() {
        return getSharedPreferences("hdmi_device", 0).getString("resolution", "1280x720");
    }

    /**
     * Returns the saved device name from SharedPreferences.
     */
    final String getDeviceName() {
        return getSharedPreferences("hdmi_device", 0).getString("name", "");
    }

    /**
     * Scans for USB serial devices with VID = 0x1A86 and PID = 0x7523,
     * requests USB permission where it is missing, and keeps the driver map
     * and the device controls in sync with the attached devices.
     */
    private void scanUsbDrivers() {
        UsbManager usbManager = (UsbManager) this.getSystemService("usb");
        UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> findAllDrivers = usbDefaultProber.findAllDrivers(usbManager);
        ArrayList<UsbSerialDriver> filteredDrivers = new ArrayList<>();
        for (UsbSerialDriver driver : findAllDrivers) {
            UsbDevice device = driver.getDevice();
            // Only CH340-family serial adapters (vendor 6790 = 0x1A86, product 29987 = 0x7523) are
            // kept; every other serial driver found by the prober is ignored.
            if (device.getVendorId() == 6790 && device.getProductId() == 29987) {
                filteredDrivers.add(driver);
                // A device without permission is still added to the list and mapped below;
                // usbPermissionPending records that at least one permission request is
                // outstanding.
                if (!usbManager.hasPermission(device)) {
                    this.usbPermissionPending = true;
                    this.requestUsbPermission(device);
                }
            }
        }

        HashSet<String> deviceIds = new HashSet<>();
        Iterator<UsbSerialDriver> iterator = filteredDrivers.iterator();
        while (iterator.hasNext()) {
            UsbSerialDriver driver = iterator.next();
            // The key is the Android USB device id as a string, so the same key links usbDrivers,
            // the scan result set and DeviceControlBean.getId().
            String id = String.valueOf(driver.getDevice().getDeviceId());
            deviceIds.add(id);
            // Only newly attached devices are processed; a device already in usbDrivers keeps its
            // driver and port untouched on later scans.
            if (!this.usbDrivers.containsKey(id)) {
                this.usbDrivers.put(id, driver);
                Collection<DeviceControlBean> controls = deviceControlMap.values();
                Iterator<DeviceControlBean> controlIterator = controls.iterator();
                boolean found = false;
                while (controlIterator.hasNext()) {
                    DeviceControlBean control = controlIterator.next();
                    if (control.getId().equals(id)) {
                        // A control that was already started when its device went away gets a
                        // fresh port on reattach, so the remote side keeps control without
                        // restarting.
                        if (control.started) {
                            control.port = openUsbPort(driver);
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // New controls are keyed by the current user id, not by the device id, so the
                    // map holds at most one control per user and a second new device replaces the
                    // first.
                    String vid = MeetingManager.getInstance().getExtraCameraId();
                    String exisKey = "";
                    Iterator<String> controlkeyIterator = deviceControlMap.keySet().iterator();
                    while (true) {
                        if (!controlkeyIterator.hasNext()) {
                            break;
                        }
                        String key = controlkeyIterator.next();
                        // This search finds a previous control of the same user, whose started
                        // state and controller carry over to the new device; if none exists,
                        // exisKey stays empty and the control starts fresh.
                        if (deviceControlMap.get(key).getVid().equals(vid)) {
                            exisKey = key;
                            break;
                        }
                    }
                    DeviceControlBean control = new DeviceControlBean(id, vid, "absolute_0", "USB", isControlAllowed(), isControlAllowed());
                    if (!exisKey.isEmpty()) {
                        DeviceControlBean existingControl = deviceControlMap.get(exisKey);
                        if (existingControl.started) {
                            control.port = openUsbPort(driver);
                            control.started = true;
                            control.controller = existingControl.controller;
                        }
                    }
                    // This put overwrites any earlier entry under exisKey, since exisKey equals
                    // vid whenever the map keys are user ids.
                    deviceControlMap.put(vid, control);
                    // The whole map is saved after every new control so the stored controls match
                    // the attached devices.
                    MeetingManager.getInstance().updateDeviceControls(deviceControlMap);

                }

            }
        }

        // Second pass: drivers for devices no longer attached are dropped, so a replugged device
        // counts as new and reopens its port on the next scan.
        Iterator<Map.Entry<String, UsbSerialDriver>> entryIterator = this.usbDrivers.entrySet().iterator();
        while (entryIterator.hasNext()) {
            if (!deviceIds.contains(entryIterator.next().getKey())) {
                entryIterator.remove();
            }
        }
    }
    private TextView infoText;



    private PopupWindow messagePopup;
    private PopupWindow floatPopup;

    private LinearLayoutManager smallVideoLayoutManager;

    private String pendingValue;

    private String cachedValue;

    private void updateMarkButton() {
        Drawable[] drawables = interactButton.getCompoundDrawables();
        // Index 1 of getCompoundDrawables() is the top drawable; the cast assumes the button's top
        // drawable is a LevelListDrawable. Levels used: 0 greyed out, 1 available, 2 active.
        LevelListDrawable leftDrawable = (LevelListDrawable) drawables[1];
        // With no surfaces, marking is unavailable, so the button is greyed and nothing else is
        // touched. This early return also keeps surfaces.get(0) below from failing on an empty
        // list.
        if (surfaces.size() < 1) {
            leftDrawable.setLevel(0);
            interactButton.setBackgroundResource(R.color.transparent);
            interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_gray_color));
            return;
        }

        if(layoutMode2==1){
            // Marking is offered only when a device id is set for interaction or free marking is
            // on; otherwise the grid shows the greyed state.
            if(interactDeviceId.length()<=0&&!freeMark){
                leftDrawable.setLevel(0);
                interactButton.setBackgroundResource(R.color.transparent);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_gray_color));
                return;
            }
            // In grid mode, every surface except the whiteboard gets marking enabled, not just the
            // first one.
            if(interactButton.isSelected()) {
                leftDrawable.setLevel(2);
                interactButton.setBackgroundResource(R.drawable.vis_shape_rectangle_white_r9);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));
                for (int i = 0; i < this.surfaces.size(); i++) {
                    if (!this.surfaces.get(i).getDeviceId().equals("whiteboard")) {
                        this.surfaces.get(i).enableDrawVideoMark();
                    }
                }
            }else {
                leftDrawable.setLevel(1);
                interactButton.setBackgroundResource(R.color.transparent);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));
            }
        }else{
            // pubId is read but not used further in this method.
            String pubId=this.surfaces.get(0).getDeviceId();
            // Main-video mode: surface 0 is the main video, and only it may take marks while the
            // thumbnails are switched off.
            if (interactDeviceId.length() > 0 || freeMark) {
                boolean isSelected = interactButton.isSelected();
                if (isSelected) {
                    leftDrawable.setLevel(2);
                    interactButton.setBackgroundResource(R.drawable.vis_shape_rectangle_white_r9);
                    interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));

                    // only the main video can be marked, the whiteboard never
                    if(!this.surfaces.get(0).getDeviceId().equals("whiteboard")){
                        this.surfaces.get(0).enableDrawVideoMark();
                    }

                    for (int i = 1; i < this.surfaces.size(); i++) {
                        this.surfaces.get(i).disableDrawVideoMark();
                    }

                } else {
                    leftDrawable.setLevel(1);
                    interactButton.setBackgroundResource(R.color.transparent);
                    interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_color));
                }
            }else{
                leftDrawable.setLevel(0);
                interactButton.setBackgroundResource(R.color.transparent);
                interactButton.setTextColor(getResources().getColor(R.color.vis_more_font_gray_color));
                // When marking is no longer allowed but the button is still selected, every
                // surface's marking is cleared so none stays drawable.
                boolean isSelected = interactButton.isSelected();
                if (isSelected) {
                    for (WySurface surface : this.surfaces) {
                        surface.disableDrawVideoMark();
                    }
                }
            }
        }
    }



    /**
     * Returns null below API 26, because PictureInPictureParams and RemoteAction only exist from
     * Android O on.
     */
    private PictureInPictureParams createPipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Icon audioIcon = Icon.createWithResource(this,
                    WySdk.getInstance().hasmAudio()? R.drawable.vis_selector_audio_select:R.drawable.vis_selector_audio);
            // The request code is 0 or 1 depending on the audio state, so the two variants map to
            // different PendingIntents even though the Intent is the same.
            final PendingIntent audioPendingIntent = PendingIntent.getBroadcast(
                    VisMedActivity.this, WySdk.getInstance().hasmAudio()?0:1,
                    new Intent("PIP_AUDIO_CONTROL"), PendingIntent.FLAG_IMMUTABLE);
            final RemoteAction audioAction = new RemoteAction( audioIcon,  "",  "",  audioPendingIntent);
            ArrayList<RemoteAction> actions = new ArrayList<>();
            actions.add(audioAction);
            // Picture-in-picture window ratio follows the landscape flag: 16:9 when true, 9:16
            // otherwise.
            Rational rational = landscape ? new Rational(16,9) : new Rational(9,16);
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setActions(actions)
                    .setAspectRatio(rational)
                    .build();
            return params;
        } else {
            return null;
        }
    }


    // Rebuilds the video area for the current layout mode and number of surfaces
    private void layoutVideos() {

        // The full-screen view is left first, so every surface can be placed again from a known
        // state.
        exitFullscreen(false);

        updateMarkButton();
        // Each surface is detached from its current parent before being added again; addView fails
        // on a view that already has a parent.
        for (int i = 0; i < this.surfaces.size(); i++) {
            WySurface surface = this.surfaces.get(i);
            ViewGroup parent = (ViewGroup) surface.getParent();
            if (parent != null) {
                parent.removeView(surface);
            }
            surface.setVisibility(View.VISIBLE);
            surface.setZOrder(1);
            surface.resetScale();
        }
        if(this.surfaces.size()>0) {
            // The first surface is the main video and is given z-order 0, while all the others get
            // 1.
            this.surfaces.get(0).setZOrder(0);
        }
        contentLayout.setVisibility(View.GONE);

        handIcon.setVisibility(View.GONE);
        horizontalNextArrow.setVisibility(View.GONE);
        smallVideoRightArrow.setVisibility(View.GONE);
        bottomMoreIndicator.setVisibility(View.GONE);

        if (layoutMode2 == 0) {
            int videoCount = this.surfaces.size();

            RelativeLayout.LayoutParams lp;
            if (videoCount == 0) {
                expandIcon.setVisibility(View.VISIBLE);
                cameraIcon.setVisibility(View.GONE);
                bottomToggle.setVisibility(View.GONE);
                this.mainVideoContainer.setVisibility(View.GONE);
                thumbnailList.setVisibility(View.GONE);
                thumbnailAdapter.notifyDataSetChanged();
            } else if (videoCount == 1) {
                cameraIcon.setVisibility(View.GONE);
                bottomToggle.setVisibility(View.GONE);

                thumbnailList.setVisibility(View.GONE);
                thumbnailAdapter.notifyDataSetChanged();

                this.mainVideoContainer.setVisibility(View.VISIBLE);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.mainVideoContainer.addView(this.surfaces.get(0), lp);
                // -1 asks the main video for its full resolution; thumbnails below ask for level
                // 2.
                applyWishResolution(this.surfaces.get(0), WySurface.ORIGINAL);
            } else {
                // A vertical contentLayout3 means portrait, with thumbnails in a horizontal strip
                // below. When there are more than five surfaces, the "more" controls appear for
                // the strip that does not fit.
                if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                    cameraIcon.setVisibility(View.GONE);
                    bottomToggle.setVisibility(View.VISIBLE);
                    if (surfaces.size() > 5) {
                        smallVideoRightArrow.setVisibility(View.VISIBLE);
                        bottomMoreIndicator.setVisibility(View.VISIBLE);
                    }

                } else {
                    cameraIcon.setVisibility(View.VISIBLE);
                    bottomToggle.setVisibility(View.GONE);
                    if (surfaces.size() > 5) {
                        handIcon.setVisibility(View.VISIBLE);
                        horizontalNextArrow.setVisibility(View.VISIBLE);
                    }
                }

                this.mainVideoContainer.setVisibility(View.VISIBLE);
                thumbnailList.setVisibility(View.VISIBLE);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.mainVideoContainer.addView(this.surfaces.get(0), lp);
                thumbnailAdapter.notifyDataSetChanged();
                applyWishResolution(this.surfaces.get(0), WySurface.ORIGINAL);
                for (int i = 1; i < this.surfaces.size(); i++) {
                    applyWishResolution(this.surfaces.get(i), WySurface.LOW);
                }

            }

        } else {

            int videoCount = this.surfaces.size();
            expandIcon.setVisibility(View.GONE);
            cameraIcon.setVisibility(View.GONE);
            bottomToggle.setVisibility(View.GONE);
            this.mainVideoContainer.setVisibility(View.GONE);
            thumbnailList.setVisibility(View.GONE);

            // The container's size is read during layout; it is 0 if the container has not been
            // measured yet, and then every margin below comes out as 0.
            int max_w= fullScreenContainer.getWidth();
            int max_h=fullScreenContainer.getHeight();

            // grid: each surface fills the container and is placed by its margins
            RelativeLayout.LayoutParams lp;
            // Counts above 11 match no case, so those surfaces are detached but never added to the
            // grid.
            switch (videoCount) {
                case 0:
                    expandIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    this.fullScreenContainer.addView(this.surfaces.get(0), lp);
                    applyWishResolution(this.surfaces.get(0), WySurface.ORIGINAL);
                    break;
                case 2:
                    for (int i = 0; i < 2; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        lp.setMargins((max_w/2)*i, 0, (max_w/2)*(1-i), 0);
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.ORIGINAL);
                    }
                    break;
                case 3:
                    for (int i = 0; i < 3; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);;
                        if (i == 0) {
                            lp.setMargins(0, 0, 0, max_h/2);
                        } else {
                            // Three videos: surface 0 fills the top half, and surfaces 1 and 2
                            // split the bottom half at max_w/2.
                            lp.setMargins((i - 1) * max_w/2, max_h/2, (2 - i) * max_w/2, 0);
                        }

                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.ORIGINAL);
                    }
                    break;
                case 4:
                    for (int i = 0; i < 4; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            lp.setMargins((max_w/2) *i, 0, (max_w/2) *(1 - i), max_h/2);
                        } else {
                            lp.setMargins((max_w/2) * (i - 2), max_h/2, (max_w/2) * (3 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        // From four videos on, each tile is smaller, so level 1 is requested;
                        // seven or more use level 2.
                        applyWishResolution(this.surfaces.get(i), WySurface.MIDDLE);
                    }
                    break;
                case 5:
                    for (int i = 0; i < 5; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            lp.setMargins((max_w/2) * i, 0, (max_w/2) * (1 - i), max_h/2);
                        } else {
                            // Five videos: two tiles on top, three below. With max_w=900, the
                            // bottom tiles start at x=0, 300 and 600.
                            lp.setMargins((max_w/3) * (i - 2), max_h/2, (max_w/3)  * (4 - i), 0);
                        }

                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.MIDDLE);
                    }
                    break;
                case 6:
                    for (int i = 0; i < 6; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/2);
                        } else {
                            lp.setMargins((max_w/3) * (i - 3), max_h/2,(max_w/3)* (5 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.MIDDLE);
                    }
                    break;
                case 7:
                    for (int i = 0; i < 7; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            // From seven videos on, there are three rows of height max_h/3. Seven
                            // is arranged as 2+2+3 and eight as 2+3+3.
                            lp.setMargins((max_w/2) * i, 0, (max_w/2) * (1 - i), max_h/3*2);
                        } else if (i < 4) {
                            lp.setMargins((max_w/2) * (i - 2), max_h/3, (max_w/2) * (3 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/3)  * (i - 4), max_h/3* 2, (max_w/3) * (6 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.LOW);
                    }
                    break;
                case 8:
                    for (int i = 0; i < 8; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 2) {
                            lp.setMargins((max_w/2) * i, 0, (max_w/2) * (1 - i), max_h/3*2);
                        } else if (i < 5) {
                            lp.setMargins((max_w/3) * (i - 2), max_h/3, (max_w/3) * (4 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/3) * (i - 5), max_h/3* 2,(max_w/3) * (7 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.LOW);
                    }
                    break;
                case 9:
                    for (int i = 0; i < 9; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/3*2);
                        } else if (i < 6) {
                            lp.setMargins((max_w/3) * (i - 3), max_h/3, (max_w/3) * (5 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/3) * (i - 6), max_h/3* 2, (max_w/3) * (8 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.LOW);
                    }
                    break;
                case 10:
                    for (int i = 0; i < 10; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/3*2);
                        } else if (i < 6) {
                            lp.setMargins((max_w/3) * (i - 3), max_h/3, (max_w/3) * (5 - i), max_h/3);
                        } else {
                            // Ten videos: 3+3+4, with the bottom row in quarters. Eleven is 3+4+4.
                            lp.setMargins((max_w/4) * (i - 6), max_h/3* 2, (max_w/4) * (9 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.LOW);
                    }
                    break;
                case 11:
                    for (int i = 0; i < 11; i++) {
                        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        if (i < 3) {
                            lp.setMargins((max_w/3) * i, 0, (max_w/3) * (2 - i), max_h/3*2);
                        } else if (i < 7) {
                            lp.setMargins((max_w/4) * (i - 3), max_h/3, (max_w/4) * (6 - i), max_h/3);
                        } else {
                            lp.setMargins((max_w/4) * (i - 7),max_h/3* 2, (max_w/4) * (10 - i), 0);
                        }
                        this.fullScreenContainer.addView(this.surfaces.get(i), lp);
                        applyWishResolution(this.surfaces.get(i), WySurface.LOW);
                    }
                    break;

            }
        }
        // The thumbnail list is refreshed last, after the surfaces have been placed in their new
        // containers.
        refreshThumbnails();
    }

    private void hideFloatView(){
        // windowManager is used as the marker that the float view was set up; before that,
        // floatView is not touched.
        if(windowManager==null){
            return;
        }
        floatView.setVisibility(View.GONE);

    }


    /**
     * Sizes the side panel, video area and popups for the screen's aspect ratio.
     */
    private void applyLayoutParams() {

        // The aspect ratio decides the layout. For example, 1920x1080 gives 1.78, which is above
        // 1.75 and counts as landscape; 1600x1200 gives 1.33 and counts as portrait.
        float width = this.getResources().getDisplayMetrics().widthPixels;
        float height = this.getResources().getDisplayMetrics().heightPixels;

        float aspectRatio = width / height;


        LinearLayout.LayoutParams contentParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        // On this device model the side panel gets weight 0.6 instead of 1.0.
        if(android.os.Build.MODEL.equals("RK3588S2")){
            contentParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f);
        }
        LinearLayout.LayoutParams contentParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        LinearLayout.LayoutParams contentParams3 = null;
        LinearLayout.LayoutParams containerParams = null;
        // These device models always take the portrait branch, whatever their aspect ratio.
        if (aspectRatio > 1.75f && !Build.MODEL.equals("I-5310") && !Build.MODEL.equals("I-5320") && !Build.MODEL.equals("I-5210")) {
            // Landscape mode
            contentParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 10f);
            containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 14.0f);

            // While in full screen, orientation changes are skipped here so the full-screen
            // arrangement is not disturbed.
            if (!isFullscreen) {
                contentLayout3.setOrientation(LinearLayout.HORIZONTAL);
                smallVideoLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }
            // In landscape, popups are 7/19 of the screen width; for example, 1920 gives 707 px.
            this.messagePopup.setWidth((int) (width * 7.0f / 19.0f));
            this.floatPopup.setWidth((int) (width * 7.0f / 19.0f));
        } else {
            // Portrait mode
            contentParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 14f);
            containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 22.0f);

            if (!isFullscreen) {
                contentLayout3.setOrientation(LinearLayout.VERTICAL);
                smallVideoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }

            // In portrait, popups are 5/14 of the width; for example, 1200 gives 428 px.
            this.messagePopup.setWidth((int) (width * 5.0f / 14.0f));
            this.floatPopup.setWidth((int) (width * 5.0f / 14.0f));
        }


        this.bottomBar.setLayoutParams(contentParams1);
        this.bottomLayout.setLayoutParams(contentParams3);
        this.bottomBar2.setLayoutParams(contentParams2);
        this.fullScreenContainer.setLayoutParams(containerParams);



        // DisplayCutout requires API 28; on older devices no inset listener is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            toolbarLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout != null) {
                        // keep the toolbar clear of the display cutout
                        if (displayCutout.getSafeInsetLeft() > 0) {
                            firstVisible = displayCutout.getSafeInsetLeft();
                            RelativeLayout.LayoutParams rightLayout = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            rightLayout.width = 0;
                            overlayView.setLayoutParams(rightLayout);

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
                            layoutParams.leftMargin = firstVisible;
                            layoutParams.rightMargin = 0;
                            toolbarLayout.setLayoutParams(layoutParams);
                        } else if (displayCutout.getSafeInsetRight() > 0) {
                            firstVisible = displayCutout.getSafeInsetRight();
                            RelativeLayout.LayoutParams rightLayout = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            rightLayout.width = firstVisible;
                            overlayView.setLayoutParams(rightLayout);

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
                            layoutParams.leftMargin = 0;
                            layoutParams.rightMargin = firstVisible;
                            toolbarLayout.setLayoutParams(layoutParams);
                        }
                    }

                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) tipLayout.getLayoutParams();
                    // The tip and info views are kept clear of both the side panel and the cutout
                    // overlay. This runs on every insets pass, cutout or not.
                    layoutParams2.rightMargin = bottomBar.getWidth() + overlayView.getWidth();
                    tipLayout.setLayoutParams(layoutParams2);


                    RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) infoText.getLayoutParams();
                    layoutParams3.rightMargin = bottomBar.getWidth() + overlayView.getWidth();
                    infoText.setLayoutParams(layoutParams3);

                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });
        }



        // Navigation visibility is only updated outside full screen, which controls its own
        // visibility.
        if (!isFullscreen) {
            updateNavigationVisibility();
        }
    }

    private void removeLayoutListener() {
        View decorView = null;
        // Either the window or its decor view may be absent during teardown, so both are checked
        // before the listener is removed.
        if (this.getWindow() != null) {
            decorView = this.getWindow().getDecorView();
        }

        if (decorView != null) {
            decorView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (this.fullscreenOrientButton != null) {
            this.fullscreenOrientButton.setVisibility(View.GONE);
        }
    }

    private void focusFirstShare() {
        // first surface of view type 2
        int index=-1;
        for(int i=0;i<this.surfaces.size();i++){
            if(this.surfaces.get(i).getViewType()==2){
                index=i;
                break;
            }
        }
        // Only the first surface of view type 2 is removed. If there is none, only the preview is
        // refreshed.
        if (index>-1) {
            removeSurface(index);
        }
        refreshPreview();
    }
    private BroadcastReceiver hdmiReceiver;
    /* ===================== AI ASR ===================== */

    private AudioCapture aiAsrEngine;
    private BroadcastReceiver usbPermissionReceiver;
    private boolean deviceOpened;
    private TextView textView;
    private boolean asrEnabled = false;
    private boolean stateChanged = false;


    /**
     * Builds the AI assistant overlay inside the first child of the content view, and only when
     * that child is a RelativeLayout; with no child or another layout type, no overlay is created
     * and the meeting scene is not queried.
     */
    private void setupSceneView() {
        ViewGroup contentRoot = findViewById(android.R.id.content);
        if (contentRoot == null || contentRoot.getChildCount() == 0) {
            return;
        }
        View sceneRoot = contentRoot.getChildAt(0);
        if (!(sceneRoot instanceof RelativeLayout)) {
            return;
        }
        aiOverlay = new AiAssistantOverlay(this, (RelativeLayout) sceneRoot, new AiAssistantOverlay.AiOverlayCallback() {
            @Override
            public void onVisibilityChanged(boolean isShowing) {
                updateAiButtonIcon(isShowing);
            }

            @Override
            public void onSizeChanged(int scene, int conType) {
                sceneType = scene;
                connectionType = conType;
                Log.i("AiScene", "VisMed notifySceneInfo sceneType=" + scene + " conType=" + conType + " operationRoomId=" + operationRoomId);
                updateAiButtonVisibility();
            }

            @Override
            public JSONObject getSessionState() {
                return buildAiContext();
            }

            @Override
            public void onLog(String topic) {
                openCamera2(topic);
            }

            @Override
            public void onMessage(String message) {
                captureScreenshot(message);
            }

            @Override
            public void onAction(String action, String codes) {
                // An empty or null target id falls back to localUserId, so actions without a
                // target are addressed to this user.
                String userId = TextUtils.isEmpty(codes) ? localUserId : codes;
                MeetingManager.getInstance().sendAiSignal(action, userId);
            }

            @Override
            public void onActionWithDetail(String action, String codes, String content) {
                String userId = TextUtils.isEmpty(codes) ? localUserId : codes;
                MeetingManager.getInstance().sendAiAction(action, userId, content);
            }

            @Override
            public void onActionWithExtras(String first, String second, String third, String fourth) {
                uploadFileAsync(first, second, third, fourth);
            }

            @Override
            public void onEvent(String eventName, String audioId) {
                JSONObject userInfo = buildUserInfo(audioId);
                sendResult(eventName, true, userInfo, null);
            }

            @Override
            public void onError(String text) {
                showTip(text);
            }

            // Speech-recognition results for the local user are stopped while an assistant session
            // runs and restarted when it ends; both are skipped until the engine and localUserId
            // are set.
            @Override
            public void onSessionStart() {
                if (aiAsrEngine != null && localUserId != null) {
                    aiAsrEngine.toggleResultListener(localUserId, "stop", (AudioCapture.AsrResultListener) VisMedActivity.this);
                }
            }

            @Override
            public void onSessionEnd() {
                if (aiAsrEngine != null && localUserId != null) {
                    aiAsrEngine.toggleResultListener(localUserId, "start", (AudioCapture.AsrResultListener) VisMedActivity.this);
                }
            }
        });
        // The scene is queried only after aiOverlay is assigned, so the notifySizeChanged callback
        // can update the button visibility.
        queryMeetingScene();
    }


    /**
     * Register receivers that handle HDMI-in status changes.
     */


    private void registerHdmiReceiver() {
        hdmiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "on" and "off" change the extra-camera state; a missing or different status
                // extra is ignored.
                if ("android.action.HDMI_IN_PLUG_CHANGE".equals(intent.getAction())) {
                    String status = intent.getStringExtra("status");
                    if ("on".equals(status)) {
                        Log.d("HDMI_IN", "HDMI IN 已插入");
                        // The extra camera is always announced with the size and rate in
                        // cameraResolution (width, height, frame rate, 1280x720 at 30 by default),
                        // so that array must be filled before this receiver fires.
                        WySdk.getInstance().setHasExtraCamera(true, cameraResolution[0], cameraResolution[1], cameraResolution[2]);
                    } else if ("off".equals(status)) {
                        Log.d("HDMI_IN", "HDMI IN 已拔出");
                        WySdk.getInstance().setHasExtraCamera(false, cameraResolution[0], cameraResolution[1], cameraResolution[2]);
                    }
                }
            }
        };


        IntentFilter intentFilter = new IntentFilter("android.action.HDMI_IN_PLUG_CHANGE");
        ContextCompat.registerReceiver(this, hdmiReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

        // The sysfs status file is read once after the receiver is registered, so HDMI-in that was
        // already plugged in before start is reported; only the exact text "connected" counts as
        // present, and any other value reports no extra camera.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/video4linux/video20/device/hdmirx/hdmirx/status"));
            String line = reader.readLine();
            if (line != null) {
                String status = line.trim();
                Log.d("xxx HDMI_IN", "HDMI IN status: " + status);
                WySdk.getInstance().setHasExtraCamera(status.equals("connected"), cameraResolution[0], cameraResolution[1], cameraResolution[2]);
            }
        } catch (IOException e) {
            Log.e("xxx HDMI_IN", "Failed to read HDMI IN status from /sys/class/video4linux/video20/device/hdmirx/hdmirx/status", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("xxx HDMI_IN", "Failed to close reader", e);
                }
            }
        }
    }

    /**
     * Runs one scan of USB drivers and cameras for devices attached before start, then registers
     * receivers for attach, detach and permission results; the receivers are kept in fields.
     */
    private void registerUsbReceivers() {
        // 首次枚举
        scanUsbDrivers();
        updateUsbCamera();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Attach or detach broadcasts without a device extra are dropped.
                if (device == null) {
                    return;
                }

                // This vendor and product pair sends the event to scanUsbDrivers instead of the
                // camera path; any other device is only acted on when it has a video interface,
                // and everything else is ignored.
                if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x7523) {
                    scanUsbDrivers();
                } else if (hasVideoInterface(device)) {
                    updateUsbCamera();
                }
            }
        };


        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(broadcastReceiver, filter);


        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.brasalio.USB_PERMISSION".equals(intent.getAction())) {
                    // The pending flag is cleared on every permission result, granted or not, so a
                    // new request can be made; only a refusal shows a toast.
                    usbPermissionPending = false;
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Toast.makeText(VisMedActivity.this, "权限被拒绝", 0).show();
                    }
                }
            }
        };
        ContextCompat.registerReceiver(this, usbPermissionReceiver, new IntentFilter("com.brasalio.USB_PERMISSION"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private TextView urlText;
    private TextView audioButton;
    private ImageView smallVideoRightArrow;
    private TextView cameraText;
    private TextView messageText;
    private TextView asrText;
    private TextView medListText;
    private TextView layoutToggleText;
    private TextView rtmpCameraText;
    private TextView audioOutputText;
    private ImageView pipButton;
    PopupWindow morePopup;
    private PopupWindow meetingInfoPopup;
    // 熄屏遮罩
    private View contentView;
    private MDTWebView mdtWebView;
    private RecyclerView messageList;
    private ImageView emojiButton;
    private EditText messageEdit;
    private EmojiView emojiView;
    private ChatMessageAdapter messageAdapter;

    private View chatPanelView;
    private RecyclerView userList;
    private RelativeLayout meetingInfoLayout;
    private TextView meetingInfoNameLabel2;
    private RelativeLayout contentLayout2;
    private boolean exiting;
    private boolean asrActive;

    private void initViews() {
        infoText = findViewById(R.id.vis_more_mute_status);

        contentLayout = findViewById(R.id.vis_fullscreen_layout);
        fullscreenOrientButton = findViewById(R.id.vis_fullscreen_orient_btn);
        if (fullscreenOrientButton != null) fullscreenOrientButton.setOnClickListener(this::onToggleRotation);

        overlayView = findViewById(R.id.padding_view);

        toolbarLayout = findViewById(R.id.vis_layout);


        bottomBar = findViewById(R.id.vis_menu_layout);
        bottomLayout = findViewById(R.id.vis_content_layout);

        audioButton2 = findViewById(R.id.menu_button_audio);
        aiAssistantButton = audioButton2;
        cameraButton = findViewById(R.id.menu_button_video);
        audioLevelView = findViewById(R.id.menu_button_user);
        userCountText = findViewById(R.id.menu_user_count);
        contentLayout2 = findViewById(R.id.menu_button_more_layout);
        bottomMoreButton = findViewById(R.id.menu_button_more);
        chatNoticeView = findViewById(R.id.menu_button_more_dot);
        exitButton = findViewById(R.id.menu_button_exit);
        pipButton = findViewById(R.id.menu_button_pip);

        // 添加适配，避免按钮被状态栏遮挡
        RelativeLayout.LayoutParams svTransparentLp = (RelativeLayout.LayoutParams) pipButton.getLayoutParams();
        svTransparentLp.topMargin = Math.max(svTransparentLp.topMargin, ScreenUtil.getStatusBarHeight(this));
        pipButton.setLayoutParams(svTransparentLp);

        // vuzix设备上取消按钮的焦点
        String deviceModel = android.os.Build.MODEL;
        if (deviceModel.equals("Vuzix M400") || deviceModel.equals("Vuzix M4000")) {
            audioButton2.setFocusable(false);
            cameraButton.setFocusable(false);
            audioLevelView.setFocusable(false);
            bottomMoreButton.setFocusable(false);
            exitButton.setFocusable(false);
        }

        bottomBar2 = findViewById(R.id.vis_title_layout);

        fullScreenContainer = findViewById(R.id.vis_video_container_layout);
        contentLayout3 = findViewById(R.id.vis_video_layout);

        expandButton = findViewById(R.id.network_signal_icon);
        statusText = findViewById(R.id.meeting_name_title);
        expandButton.setImageResource(R.drawable.vis_svg_network_signal_ok);
        networkSignalView = expandButton;

        expandIcon = findViewById(R.id.no_video_icon);
        cameraIcon = findViewById(R.id.small_video_bg_v);
        bottomToggle = findViewById(R.id.small_video_bg_h);
        handIcon = findViewById(R.id.vis_small_video_up);
        horizontalNextArrow = findViewById(R.id.vis_small_video_down);
        bottomMoreIndicator = findViewById(R.id.vis_small_video_left);
        smallVideoRightArrow = findViewById(R.id.vis_small_video_right);
        horizontalIndicator = cameraIcon;
        verticalIndicator = bottomToggle;
        horizontalPrevArrow = handIcon;
        verticalPrevArrow = smallVideoRightArrow;
        verticalNextArrow = bottomMoreIndicator;

        mainVideoContainer = findViewById(R.id.vis_main_video_layout);

        thumbnailList = findViewById(R.id.vis_small_video_list);
        // The adapter shares the surfaces list itself. Changes to surfaces must be followed by
        // notifying thumbnailAdapter.
        thumbnailAdapter = new ThumbnailAdapter(surfaces);
        smallVideoLayoutManager = new LinearLayoutManager(this);
        smallVideoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(smallVideoLayoutManager);
        thumbnailList.setAdapter(thumbnailAdapter);
        // View type 0 is the thumbnail type. Keeping 10 recycled views and 10 cached items helps
        // avoid rebinding video surfaces while the list scrolls.
        thumbnailList.getRecycledViewPool().setMaxRecycledViews(0, 10);
        thumbnailList.setItemViewCacheSize(10);
        // All item animations are zeroed and change animations are disabled, so surface rows are
        // swapped in place. Cross-fades would otherwise create duplicate holders for the same
        // video.
        thumbnailList.getItemAnimator().setAddDuration(0);
        thumbnailList.getItemAnimator().setRemoveDuration(0);
        thumbnailList.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) thumbnailList.getItemAnimator()).setSupportsChangeAnimations(false);

        tipLayout = findViewById(R.id.vis_tip_layout);
        tipText = findViewById(R.id.vis_tip_txt);
        contentView = findViewById(R.id.vis_screen_transparent);

        mdtWebView = findViewById(R.id.vis_mdt);

        mdtWebView.setMDTJSBridgeObserver(new MDTWebView.JsBridgeObserver() {

            @Override
            public void onInitCompleted() {
                //初始化可以发消息了
                mdtWebView.sendInitMdt(localUserId, backupSerial);
            }

            @Override
            public void onAsrRequestParam(String host, String path) {
                //收到该消息，进行后续的语音访问处理
                if (aiAsrEngine.startCapture(host, path, new Receiver() {
                    @Override
                    public void asrEndUnExpected() {
                        mdtWebView.sendAsrStatus(false);
                    }

                    @Override
                    public void asrResult(String s) {
                        mdtWebView.sendAsrResult(s);
                        Log.d(logTag, "asrResult: " + s);
                    }
                })) {
                    mdtWebView.sendAsrStatus(true);
                }
            }

            @Override
            public void onStopAsr() {
                asrActive = false;
                if (aiAsrEngine.isCapturing()) {
                    aiAsrEngine.stopCapture();
                }
            }

            @Override
            public void onStartAsr() {
                asrActive = true;
                if (WySdk.getInstance().hasmAudio()) {
                    //收到该消息，请求Asr的host、path，再进行后续处理
                    mdtWebView.getASRRequestParam();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            audioButton2.performClick();
                        }
                    });
                }
            }

            @Override
            public void syncMdt(String message) {
                WySdk.getInstance().sendNotification(message, null);
            }
        });

        // 会议信息弹框
        View meetingInfoView = View.inflate(this, R.layout.vis_pop_meetinginfo, null);
        meetingInfoPopup = new PopupWindow(meetingInfoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        meetingInfoPopup.setFocusable(false);
        meetingInfoLayout = meetingInfoView.findViewById(R.id.meeting_info_layout);
        meetingInfoNameValue = meetingInfoView.findViewById(R.id.meeting_info_name_value);
        meetingInfoNameLabel = meetingInfoView.findViewById(R.id.meeting_info_name);
        meetingInfoNumberValue = meetingInfoView.findViewById(R.id.meeting_info_number_value);
        meetingInfoNumberLabel = meetingInfoView.findViewById(R.id.meeting_info_number);
        meetingInfoTimeValue = meetingInfoView.findViewById(R.id.meeting_info_time_value);
        meetingInfoTimeLabel = meetingInfoView.findViewById(R.id.meeting_info_time);
        meetingInfoUrlValue = meetingInfoView.findViewById(R.id.meeting_info_url_value);
        meetingInfoUrlLabel = meetingInfoView.findViewById(R.id.meeting_info_url);
        copyInfoButton = meetingInfoView.findViewById(R.id.meeting_info_copy);


        // 更多菜单弹框
        View morePopupView = View.inflate(this, R.layout.vis_pop_more, null);
        morePopup = new PopupWindow(morePopupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        morePopup.setOutsideTouchable(true);
        morePopup.setFocusable(false);
        // The selected state is cleared 100 ms after dismissal. An outside touch on the more
        // button dismisses the popup first; the delay lets that same click still see the button as
        // selected and return early instead of reopening the popup.
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomMoreButton.setSelected(false);
                    }
                }, 100);
            }
        });
        audioOutputText = morePopupView.findViewById(R.id.vis_more_output);
        audioListIcon = audioOutputText;
        audioButton = morePopupView.findViewById(R.id.vis_more_mute);
        cameraText = morePopupView.findViewById(R.id.vis_more_camera);
        messageText = morePopupView.findViewById(R.id.vis_more_message);
        chatPanelView = morePopupView.findViewById(R.id.vis_more_message_dot);
        layoutToggleText = morePopupView.findViewById(R.id.vis_more_layout);
        interactButton = morePopupView.findViewById(R.id.vis_more_mark);
        urlText = morePopupView.findViewById(R.id.vis_more_url);
        aiAssistantLabel = morePopupView.findViewById(R.id.vis_more_ai_assistant);
        asrText = morePopupView.findViewById(R.id.vis_more_asr);
        medListText = morePopupView.findViewById(R.id.vis_med_list);
        // These items are shown only if the flags were set before initViews. Later flag changes do
        // not update the visibility here.
        if (asrEnabled) asrText.setVisibility(View.VISIBLE);
        if (connected) medListText.setVisibility(View.VISIBLE);
        rtmpCameraText = morePopupView.findViewById(R.id.vis_rtmp_camera);
        shareButton = morePopupView.findViewById(R.id.vis_more_share_screen);
        if (isScreenShareVisible()) {
            shareButton.setVisibility(View.VISIBLE);
        }


        // 聊天消息弹框
        View messagePopupView = View.inflate(this, R.layout.vis_pop_message, null);
        messagePopup = new PopupWindow(messagePopupView);
        messagePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        messagePopup.setOutsideTouchable(true);
        messagePopup.setFocusable(true);
        // Hides the navigation and status bars inside the focusable chat popup so that showing the
        // keyboard does not bring them back.
        messagePopup.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        messageList = messagePopupView.findViewById(R.id.vis_message_list);
        // The adapter starts with an empty list of capacity 0, and messages are added later.
        messageAdapter = new ChatMessageAdapter(this, new ArrayList<>(0));
        LinearLayoutManager messageLayoutManager = new LinearLayoutManager(this);
        // New messages stack from the bottom so the latest stays visible.
        messageLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(messageLayoutManager);
        messageList.setAdapter(messageAdapter);

        emojiButton = messagePopupView.findViewById(R.id.vis_message_emoji);
        messageEdit = messagePopupView.findViewById(R.id.vis_message_edit);
        sendText = messagePopupView.findViewById(R.id.vis_message_send);
        emojiView = messagePopupView.findViewById(R.id.vis_message_emoji_view);


        // 人员列表弹框
        View floatPopupView = View.inflate(this, R.layout.vis_pop_user, null);
        floatPopup = new PopupWindow(floatPopupView);
        floatPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        floatPopup.setOutsideTouchable(true);
        floatPopup.setFocusable(false);
        userList = floatPopupView.findViewById(R.id.vis_user_list);
        userList.getItemAnimator().setAddDuration(0);
        userList.getItemAnimator().setRemoveDuration(0);
        userList.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) userList.getItemAnimator()).setSupportsChangeAnimations(false);
        remoteUserList = new UserAdapter(this, this, R.layout.vis_item_user);
        userList.setLayoutManager(new LinearLayoutManager(this));
        userList.setAdapter(remoteUserList);

        aiAssistantLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAiSceneActive()) {
                    updateAiButtonVisibility();
                } else {
                    morePopup.dismiss();
                    showAiAssistantOverlay();
                }
            }
        });

        asrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                morePopup.dismiss();
                //发消息打开mdt
                mdtWebView.sendInitMdt(localUserId, backupSerial);
                mdtWebView.setVisibility(View.VISIBLE);
            }
        });

        medListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                morePopup.dismiss();
                if (tryEnterPictureInPicture()) {
                    if (WySdk.getInstance().getImCallBack() != null)
                        WySdk.getInstance().getImCallBack().backToMeeting();
                }
            }
        });

        // The share listener is attached only when the button was made visible. Screen capture
        // needs API 21 or higher, and the same tap stops an ongoing share.
        if (isScreenShareVisible()) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (WySdk.getInstance().hasScreen()) {
                            stopScreenShare2();
                        } else {
                            requestScreenCapture();
                        }
                    } else {
                        ToastUtils.showToast(getString(R.string.android_version_low));
                    }

                    morePopup.dismiss();
                }
            });
        }

        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WySdk.getInstance().getImCallBack() != null) {
                    WySdk.getInstance().getImCallBack().inviteJoinMeeting(new ArrayList<>());
                }
                morePopup.dismiss();
                // meetingInfoPopup is recorded in lastPopup so it can be dismissed as the most
                // recent popup.
                meetingInfoPopup.showAtLocation(bottomBar, Gravity.TOP | Gravity.START, 0, 0);
                lastPopup = meetingInfoPopup;
            }
        });

        meetingInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meetingInfoPopup.dismiss();
            }
        });

        copyInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meetingInfoPopup.dismiss();
                // Copies the URL text currently shown in the meeting info popup as a plain-text
                // clip with no label.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, meetingInfoUrlValue.getText());
                clipboardManager.setPrimaryClip(clipData);
                showTip(getString(R.string.vis_meeting_copy_success));
            }
        });

        audioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the chairman setting forbids audio, neither publish nor unpublish happens.
                // Otherwise the click toggles publishing, and the UI follows in the publish
                // callback.
                if (!WySdk.getInstance().canAutoAudio()) {
                    showTip(getString(R.string.chairman_setting_not_allow_audio));
                } else if (!WySdk.getInstance().hasmAudio()) {
                    WySdk.getInstance().publishAudio();
                } else {
                    WySdk.getInstance().unPublishAudio();
                }
            }
        });

        // The callback can arrive off the UI thread, so every view change is posted to
        // audioButton2's queue. The result decides the mic icon level (1 when publishing, 0 when
        // not) and whether the ASR engine's mic is opened or closed.
        WySdk.getInstance().setPublishAudioCallBack(new WyCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                audioButton2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            audioButton2.setImageLevel(1);
                            aiAsrEngine.openMic();
                            // If an ASR session was requested while audio was off, publishing
                            // audio resumes it by asking the web view for the ASR host and path
                            // again.
                            if (asrActive) {
                                mdtWebView.getASRRequestParam();
                            }
                        } else {
                            audioButton2.setImageLevel(0);
                            aiAsrEngine.closeMic();
                            // When audio stops during an active ASR session, capture is stopped
                            // and the web view is told ASR is off, so the page does not keep
                            // waiting for results.
                            if (asrActive) {
                                if (aiAsrEngine.isCapturing()) {
                                    aiAsrEngine.stopCapture();
                                }
                                mdtWebView.sendAsrStatus(false);
                            }
                        }
                        if (floatView != null) {
                            floatView.setMicEnabled(result);
                        }
                        // Row 0 of the user list is refreshed because the mic state shown there
                        // must follow the publish result.
                        remoteUserList.notifyItemChanged(0);

                        // The picture-in-picture controls show the mic state, so their params are
                        // rebuilt. Any exception is only logged so a PiP failure cannot break the
                        // audio state update.
                        if (inPipMode) {
                            try {
                                setPictureInPictureParams(createPipParams());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(WyError error) {
                audioButton2.post(new Runnable() {
                    @Override
                    public void run() {
                        showTip(error.message);
                    }
                });
            }
        });

        // The published audio level drives the mic icon's level list directly. Row 0 of the user
        // list is updated only while the user popup is showing, so a hidden list is not redrawn
        // for every level change.
        WySdk.getInstance().setPublishAudioLevelCallBack(new WyCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                audioButton2.post(new Runnable() {
                    @Override
                    public void run() {
                        audioButton2.setImageLevel(result);
                        if (floatPopup.isShowing()) {
                            remoteUserList.getItem(0).setAudioLevel(result);
                            remoteUserList.notifyItemChanged(0);
                        }
                    }
                });
            }

            @Override
            public void onFailed(WyError error) {

            }
        });


        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enabling the camera mirrors the local surface and creates one only when it is
                // not yet attached and no chairman sync is controlling the layout.
                // createSurfaceIfRoom can return null when there is no room, and then nothing is
                // attached.
                if (!WySdk.getInstance().isCameraEnabled()) {
                    WySdk.getInstance().enableCamera();
                    cameraButton.setSelected(true);
                    if (!WySdk.getInstance().isOtherChaimanSync() && !WySdk.getInstance().hasAttached(deviceId)) {
                        WySurface surface = createSurfaceIfRoom(WySdk.getInstance().getLocalUser(), deviceId);
                        if (surface != null) MeetingManager.getInstance().attachSurface(deviceId, surface);
                    }

                    // Only the first surface for the local deviceId is updated. The loop stops at
                    // the first match.
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.setMirror(true);
                            surface.updateVideoDisabledMask();
                            break;
                        }
                    }
                } else if ((interactDeviceId.length() > 0 && interactDeviceId.equals(deviceId)) || WySdk.getInstance().getLocalUser().hasMarkData(deviceId)) {
                    showTip(getString(R.string.video_end_mark));
                    return;
                } else {
                    WySdk.getInstance().disableCamera();
                    cameraButton.setSelected(false);
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.setMirror(false);
                            surface.updateVideoDisabledMask();
                            break;
                        }
                    }
                }
            }
        });

        audioLevelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected flag guards against opening the popup twice and posting
                // audioLevelTask more than once.
                if (audioLevelView.isSelected()) return;
                audioLevelView.setSelected(true);
                floatPopup.showAtLocation(bottomBar, Gravity.TOP | Gravity.END, bottomBar.getWidth() + overlayView.getWidth(), 0);
                lastPopup = floatPopup;
                mainHandler.post(audioLevelTask);
            }
        });

        // The periodic audio level task is started when the user popup opens and must be removed
        // here, or it keeps running while the popup is hidden. The 100 ms delayed deselect follows
        // the same pattern as the more popup.
        floatPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mainHandler.removeCallbacks(audioLevelTask);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioLevelView.setSelected(false);
                    }
                }, 100);
            }
        });

        bottomMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated taps while the popup is open are ignored. The share and AI items are
                // refreshed before showing, so the popup reflects the current state.
                if (bottomMoreButton.isSelected()) return;
                updateShareButton();
                updateAiButtonVisibility();
                bottomMoreButton.setSelected(true);
                // The x offset is the bottom bar width plus the padding view width plus 6dp, and y
                // is 14dp above the more button layout. Both depend on measured widths, so they
                // are valid only after layout.
                morePopup.showAtLocation(contentLayout2, Gravity.TOP | Gravity.END, bottomBar.getWidth() + overlayView.getWidth() + dpToPx(6.0F), (int) contentLayout2.getY() + dpToPx(-14.0F));
                lastPopup = morePopup;
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog listener is set globally through DialogUtil. Confirming clears the
                // SDK, exits the meeting and sets exiting before finish(), so teardown code can
                // tell a user exit from other destruction.
                CustomDialog customDialog = DialogUtil.showSimplePrompt(VisMedActivity.this, true, "确定退出吗?", "退出");
                confirmDialog = customDialog;
                DialogUtil.setListener(new DialogUtil.DialogListener() {
                    @Override
                    public void onCancel(View view, EditText inputView) {
                        customDialog.dismiss();
                    }

                    @Override
                    public void onConfirm(View view, EditText inputView) {
                        customDialog.dismiss();

                        WySdk.getInstance().clear();
                        WySdk.getInstance().exitMeeting();
                        exiting = true;
                        finish();
                    }
                });
            }
        });

        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryEnterPictureInPicture();
            }
        });

        audioOutputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level 1 is speaker, 0 is earpiece and 2 is Bluetooth. From speaker, Bluetooth is
                // preferred, then earpiece or wired headset. If neither is available the level
                // stays 1. From 0 or 2 the route always returns to speaker.
                LevelListDrawable d = (LevelListDrawable) audioOutputText.getCompoundDrawables()[1];
                int level = d.getLevel();
                if (level == 1) {
                    if (AudioRouteManager.getInstance().isBluetoothHeadsetConnected()) {
                        d.setLevel(2);
                        audioOutputText.setText(R.string.vis_more_audio_output_ble);
                        AudioRouteManager.getInstance().enableBluetoothMode();
                    } else if (AudioRouteManager.getInstance().hasEarpiece() || AudioRouteManager.getInstance().hasWiredHeadset()) {
                        d.setLevel(0);
                        audioOutputText.setText(R.string.vis_more_audio_output_hh);
                        AudioRouteManager.getInstance().switchToEarpiece();
                    }
                } else if (level == 0 || level == 2) {
                    d.setLevel(1);
                    audioOutputText.setText(R.string.vis_more_audio_output_speaker);
                    AudioRouteManager.getInstance().switchToSpeaker();
                }
            }
        });

        interactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.dismiss();

                // Level 1 means marking can be started, 2 means marking is on and 0 means video is
                // off. The icon level is the only state this toggle reads.
                LevelListDrawable d = (LevelListDrawable) interactButton.getCompoundDrawables()[1];
                int level = d.getLevel();
                if (level == 1) {
                    // Reads surfaces.get(0) without a size check, so at least one surface is
                    // expected here.
                    if (!surfaces.get(0).isVideoEnabled()) {
                        showTip("当前视频已禁用");
                        return;
                    }
                    d.setLevel(2);
                    // In layout mode 1 every non-whiteboard surface gets marking. In mode 0 only
                    // the first surface does, and the whiteboard is always excluded.
                    if (layoutMode2 != 0) {
                        for (WySurface surface : surfaces) {
                            if (!surface.getDeviceId().equals("whiteboard")) {
                                surface.enableDrawVideoMark();
                            }
                        }
                    } else {
                        if (!surfaces.get(0).getDeviceId().equals("whiteboard")) {
                            surfaces.get(0).enableDrawVideoMark();
                        }
                    }
                    interactButton.setSelected(true);
                    interactButton.setBackgroundResource(R.drawable.vis_shape_rectangle_white_r9);
                    WySdk.getInstance().setHasRemarkFunc(true);
                } else if (level == 0) {
                    // With level 0 and no interaction device the tap is silently ignored.
                    if (interactDeviceId.length() <= 0) return;
                    showTip("打开视频后可标注");
                } else if (level == 2) {
                    clearRemarkMode();
                }
            }
        });

        cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.dismiss();
                // 这两款设备不在此切换摄像头
                if (Build.MODEL.equals("I-5310") || Build.MODEL.equals("I-5320")) return;

                // Switching is blocked while this device is being marked or has mark data, since
                // marks belong to the current camera image.
                if (interactDeviceId.length() > 0 && interactDeviceId.equals(deviceId)) {
                    showTip(getString(R.string.video_end_mark));
                    return;
                }

                if (WySdk.getInstance().getLocalUser().hasMarkData(deviceId)) {
                    showTip(getString(R.string.video_end_mark));
                    return;
                }

                WySdk.getInstance().switchCamera();
            }
        });

        // The device setting click is handled by a separate listener that holds this activity.
        rtmpCameraText.setOnClickListener(new DeviceSettingClickListener(this));

        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the chat hides both unread dots, the one in the more popup and the one
                // on the more button.
                morePopup.dismiss();

                chatPanelView.setVisibility(View.INVISIBLE);
                chatNoticeView.setVisibility(View.INVISIBLE);
                messagePopup.showAtLocation(bottomBar, Gravity.TOP | Gravity.END, bottomBar.getWidth() + overlayView.getWidth(), 0);
                lastPopup = messagePopup;
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiView.isShown()) {
                    emojiView.setVisibility(View.GONE);
                } else {
                    emojiView.setVisibility(View.VISIBLE);
                }
            }
        });


        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Content is trimmed, so whitespace-only input is treated as empty and not sent.
                // The edit box is cleared only after the send succeeds, which keeps the text if
                // sending fails.
                String content = messageEdit.getText().toString().trim();
                emojiView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(content)) {
                    WySdk.getInstance().sendTextMessage(content, new ResultCallback<MessageBean>() {
                        @Override
                        public void onSuccess(MessageBean messageBean) {
                            messageEdit.post(new Runnable() {
                                @Override
                                public void run() {
                                    messageEdit.setText("");
                                }
                            });
                        }

                        @Override
                        public void onError(WyError error) {
                        }
                    });
                } else {
                    ToastUtils.showToast(getString(R.string.message_is_none));
                }
            }
        });

        emojiView.setOnEmojiItemClickListener(new EmojiView.EmojiClickListener() {
            @Override
            public void onEmojiSelected(int position) {
                // Inserts the emoji code at the cursor, or appends it when the cursor is at or
                // past the end. The whole text is then re-parsed into emoji spans. The cursor goes
                // to the length taken after insertion, i.e. the end of the text, not just after
                // the new emoji.
                int resource = EmojiHelper.getInstance(VisMedActivity.this).getEmojiResIds()[position];
                String code = EmojiHelper.getInstance(VisMedActivity.this).getEmojiTexts().get(resource);
                int index = messageEdit.getSelectionStart();
                Editable editable = messageEdit.getEditableText();
                if (index >= 0 && index < editable.length()) {
                    if (code != null) {
                        editable.insert(index, code);
                    }
                } else {
                    if (code != null) {
                        editable.append(code);
                    }
                }
                int themojiLength = messageEdit.getText().length();
                String editContent = messageEdit.getText().toString();
                messageEdit.setText(EmojiHelper.getInstance(VisMedActivity.this).toEmojiText(editContent));
                messageEdit.setSelection(themojiLength);
            }
        });

        messagePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emojiView.setVisibility(View.GONE);
            }
        });

        layoutToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Under chairman sync the local layout cannot change. The popup is dismissed in
                // both cases.
                if (WySdk.getInstance().isOtherChaimanSync()) {
                    showTip(getString(R.string.chairman_limit));
                } else {
                    // Selected means layout mode 1 and unselected means mode 0. layoutMode2 must be
                    // set before layoutVideos() reads it.
                    layoutToggleText.setSelected(!layoutToggleText.isSelected());
                    if (layoutToggleText.isSelected()) {
                        layoutMode2 = 1;
                        layoutToggleText.setText(R.string.vis_more_layout);
                    } else {
                        layoutMode2 = 0;
                        layoutToggleText.setText(R.string.vis_more_layout_ext);
                    }
                    layoutVideos();
                }
                morePopup.dismiss();
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selected means all remote audio is muted. infoText shows the muted hint, and
                // tapping it toggles back through the same click path.
                audioButton.setSelected(!audioButton.isSelected());


                if (audioButton.isSelected()) {
                    audioButton.setText(R.string.vis_more_unmute);
                    infoText.setVisibility(View.VISIBLE);
                    audioEnabled3 = true;
                } else {
                    audioButton.setText(R.string.vis_more_mute);
                    infoText.setVisibility(View.GONE);
                    audioEnabled3 = false;
                }

                setAllAudioSubscriptions(audioEnabled3);
            }
        });


        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioButton.performClick();
            }
        });

        // audioEnabled3 is false when first declared, so this only replays a muted state if the
        // flag was set before initViews ran.
        if (audioEnabled3) {
            audioButton.performClick();
        }


        contentLayout3.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Skips the refresh when width and height are unchanged, e.g. a move from
            // (0,0,1280,720) to (10,0,1290,720) keeps 1280x720 and does nothing. Without this
            // check every relayout of the container would call refreshLayout(true) again.
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // 尺寸未变化时不刷新
                if ((i2 - i) == (i6 - i4) && (i3 - i1) == (i7 - i5))
                    return;

                // While full screen is active the video layout is managed elsewhere, so size
                // changes of this container must not trigger a refresh.
                if (isFullscreen) {
                    return;
                }

                refreshLayout(true);
            }
        });

        // The layout params are applied before layoutVideos() so that the video placement is
        // computed against the final container sizes.
        applyLayoutParams();
        layoutVideos();

        // The scene view is set up last, after every popup and listener field above has been
        // assigned.
        setupSceneView();
    }
    private int cameraSlot;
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
    private boolean backExitConfirmPending;
    private boolean backExitDialogVisible;
    private boolean videoEnabled = true;
    private LinearLayout contentRoot;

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
    public void onResult(String stype, String args, String type) {
        MeetingManager.getInstance().sendAiAction(stype, args, type);
    }

    @Override
    public void onResult(String text) {
        MeetingManager.getInstance().sendAiMessage(text);
        if (aiOverlay != null) {
            aiOverlay.sendBoolean(text, true);
        }
    }

    @Override
    public void saveSetting(String type, String text) {
        // One cached text per type. A new result for the same type replaces the previous one.
        extraParams.put(type, text);
    }

    @Override
    public String getSetting(String type) {
        return extraParams.get(type);
    }

    @Override
    public void onExitRemark() {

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
    private ImageView shrinkIcon;
    private ImageView menuIcon;

    /* ===================== Audio routing ===================== */

    private TextView audioListIcon;

    @Override
    public void onRouteChanged(int mode) {

        // Index 1 of getCompoundDrawables() is the top drawable. It must be a LevelListDrawable
        // whose levels 0, 1 and 2 match the handset, speaker and Bluetooth entries.
        LevelListDrawable drawable =
                (LevelListDrawable) audioListIcon.getCompoundDrawables()[1];
        TextView text = audioListIcon;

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

    @Override
    public void onClose(WyUser user, String streamId) {
        // While another chairman's sync is active, this device may not unpublish. The tip is shown
        // and nothing changes.
        if (WySdk.getInstance().isOtherChaimanSync()) {
            showTip(getString(R.string.chairman_limit));
            return;
        }
        if (user.getUserId().equals(localUserId)) {
            removeSurfaceByDevice(streamId);
            MeetingManager.getInstance().detachSurface(streamId);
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

    void applyWishResolution(WySurface surface, int resolutionType) {

        // Wish resolution is applied only when the SDK allows resolution adaptation, and only to
        // remote surfaces of view type 0.
        if (!WySdk.getInstance().isSuitedResolution()) {
            return;
        }

        if (surface.getViewType() != WySurface.VIDEO) {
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

                for (WyUser user : remoteUserList.getItems()) {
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

                for (WyUser u : remoteUserList.getItems()) {

                    if (args.length() > 0) {
                        u.removeAllVideoMarkDataExclude(args);
                    } else {
                        u.removeAllVideoMarkData();
                    }

                }

            }
        });
    }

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
    public void onFailure(String arg) {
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
        if (surfaces.size() > Math.min(MAX_UI_THUMBNAIL_COUNT,WySdk.getInstance().getMaxVideoSurface())) {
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
            } else if (requestingOverlayPermission) {
                requestingOverlayPermission = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                    showTip(getString(R.string.floating_permission_enabled_tip));
                }
            }
            return;
        } else if (requestCode == PICK_CAPTURE_FILE) {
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
    private OrientationEventListener rotationListener;
    private BroadcastReceiver connectivityReceiver;
    private boolean meetingEnded;
    AudioPlayer audioPipeline;
    private Runnable hideSplashTask;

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
        connected = bundle.getBoolean("watchApplication");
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
        AudioRouteManager.getInstance().init(this);
        AudioRouteManager.getInstance().setRouteListener(this);
        // mainHandler and hideSplashTask must already be set by initViews, which runs earlier;
        // otherwise this throws.
        mainHandler.postDelayed(hideSplashTask, 3000L);
        mainHandler.postDelayed(networkStatsTask, 3000L);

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
        AudioRouteManager.getInstance().setRouteListener(null);
        AudioRouteManager.getInstance().reset();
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
        promptOverlayPermissionIfNeeded();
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
                userCountText.setText(remoteUserList.getSize() + "");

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
    private CustomDialog sameJoinDialog;
    private String roomTitle;
    private String displayName;
    private TextView titleText;
    private ImageView moreButton;
    private ImageView switchButton;

    // 本地分辨率数组，传给 creatLocalVideoStream(width, height, fps)
    public int[] localStreamResolution = {1280, 720, 30};
    // 缩略图适配器
    private ThumbnailAdapter thumbnailAdapter;


    private static final int MAX_UI_THUMBNAIL_COUNT = 10;

    @Override
    public void openFile(final int host, final String localFileName,boolean openFile,final int userType,final String UserName,final String deviceID,final String groupID,final String fileName,final String downloadingStatus) {
        runOnUiThread(new OpenFileTask(this,openFile,host,localFileName,userType,UserName,deviceID,groupID,fileName,downloadingStatus));
    }

    @Override
    public void openWhitePaid(final int sceneOption, final int sceneVar,final boolean isOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAuxiliarySceneChange(sceneOption,sceneVar,isOpen);
            }
        });
    }

    @Override
    public void pauseVideo(final String deviceId,final boolean pause) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // pauseCamera toggles, so it is called only when the requested state differs from
                // the current one.
                if (pause != WySdk.getInstance().isCameraPaused(deviceId)) {
                    WySdk.getInstance().pauseCamera(deviceId);
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.setVideoPauseStatus(pause);
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void publishVideo(final boolean enable, final String deviceId, final String userid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    WySdk.getInstance().watchSelfAdd(deviceId,userid);
                    WySdk.getInstance().publishVideo(deviceId);
                }else{
                    WySdk.getInstance().watchSelfRemove(deviceId,userid);
                }
            }
        });
    }

    @Override
    public void publishVideoFailed(final String deviceId,final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only devices whose id starts with "rtmptt" are torn down on failure; failures on
                // other devices are ignored here.
                if (deviceId.startsWith("rtmptt")) {
                    removeSurfaceByDevice(deviceId);
                    MeetingManager.getInstance().detachSurface(deviceId);
                    publishVideo(false, deviceId, localUserId);
                    remoteUserList.notifyDataSetChanged();
                    showTip(reason);
                }
            }
        });

    }

    @Override
    public void refreshFile(final String userId, final String webUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MeetingDocs.getInstance().refresh(userId, webUrl);
            }
        });
     }

    @Override
    public void remoteVideoControl(JSONObject jsmsg) {
        try {
            String controlType = jsmsg.getString("type");
            String deviceId = jsmsg.getString("videoDeviceId");
            // An "init" message carries no command, so it returns before the device lookup.
            if (controlType.equals("init")){
                return;
            }
            DeviceControlBean deviceControlBean = deviceControlMap.get(deviceId);
            // Input is ignored unless the device's serial control has been started.
            if (deviceControlBean == null||!deviceControlBean.started){
                return;
            }

            UsbSerialPort port = deviceControlBean.port;

            JSONArray cmdArray = jsmsg.getJSONArray("cmd");
            byte[] cmd = new byte[cmdArray.length()];
            for (int i = 0; i < cmdArray.length(); i++) {
                String numString = cmdArray.getString(i);
                // Integer.decode accepts decimal, "0x" hex or leading-zero octal text. Any value
                // outside 0..255 drops the whole message, so a partly valid command is never sent.
                int num = Integer.decode(numString);
                if (num < 0 || num > 255) {
                    return;
                }
                cmd[i] = (byte) (num & 0xFF);
            }

            // Key events are passed to the port byte for byte from "cmd"; only mouse events are
            // rebuilt here.
            if (controlType.equals("keyEvent")) {
                writeAsync(port, cmd);
                return;
            }
            if (!controlType.equals("mouseEvent")) return;
            String mouseType = jsmsg.getString("mouseType");
            String devicePositionType = jsmsg.getString("positionType");
            int mouseCode = Integer.decode(jsmsg.getString("currentMouseCode")) & 0xFF;
            int evtX = jsmsg.getInt("dx");
            int evtY = jsmsg.getInt("dy");
            float videoDisplayWidth = (float) jsmsg.getDouble("videoWidth");
            int absTouchMaxX = cameraResolution[0];  // 视频实际宽（如1280）
            int absTouchMaxY = cameraResolution[1];   // 视频实际高（如720）


            // Ratio of camera pixels to displayed pixels. With a 1280 wide camera shown 640 wide,
            // scaleX is 2 and dx 100 maps to 200. A videoWidth of 0 gives an infinite scale, which
            // the clamp below pins to the edge.
            float scaleX = (float) absTouchMaxX / videoDisplayWidth;

            float mapX = (evtX * scaleX);
            // Y uses the X scale too, so both axes are scaled by the ratio of camera width to
            // displayed width; this assumes the display keeps the camera's aspect ratio.
            float mapY = (evtY * scaleX);

            // 转换到目标控制系统坐标
            int touchX = (int) Math.floor((mapX * 4096F) / absTouchMaxX);
            int touchY = (int) Math.floor((mapY * 4096F) / absTouchMaxY);

            // Clamps to 0..0xFFF so each coordinate fits in 12 bits and the high byte stays within
            // 0..15.
            touchX = Math.max(0, Math.min(0xFFF, touchX));
            touchY = Math.max(0, Math.min(0xFFF, touchY));


            // Splits each coordinate into high and low bytes; the frame sends the low byte first.
            int touchX_H = (touchX >> 8) & 0xFF;
            int touchX_L = touchX & 0xFF;
            int touchY_H = (touchY >> 8) & 0xFF;
            int touchY_L = touchY & 0xFF;



            if (mouseType.equals("mouseMove")) {
                if (devicePositionType.equals("absolute_0")) {
                    // Absolute pointer frame: buttons in mouseCode, then X and Y as little-endian
                    // 12-bit values, wheel byte 0; the last byte is the low 8 bits of 271 plus
                    // every variable byte, so changing any byte means recomputing it.
                    byte[] moveCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    writeAsync(port, moveCmd);
                } else if (devicePositionType.equals("relative_1") || devicePositionType.equals("relative_2")) {
                    int mode = devicePositionType.equals("relative_2") ? 2 : 1;
                    // Relative moves are sent per axis and only when the delta on that axis is
                    // nonzero.
                    if (evtX != 0){
                        sendRelativeX(deviceControlBean, port, scaleX, evtX, evtY, (byte) mouseCode, mode);
                    }
                    if (evtY != 0) {
                        sendRelativeYTouch(deviceControlBean, port, scaleX, evtX, evtY, (byte) mouseCode, mode);
                    }
                }
            }else if (mouseType.equals("mouseDown") || mouseType.equals("mouseUp")){
                if (devicePositionType.equals("absolute_0")) {
                    // In absolute mode, any event other than mouseDown is sent with button code 0,
                    // which releases the button.
                    if (!mouseType.equals("mouseDown")){
                        mouseCode = 0;
                    }
                    byte[] clickCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    writeAsync(port, clickCmd);
                } else {
                    writeAsync(port, cmd);
                }

            }else if (mouseType.equals("mouseWheel")){
                if (devicePositionType.equals("absolute_0")) {
                    // The wheel delta goes in the byte that the other absolute frames fill with 0,
                    // so it is also added into the checksum.
                    int delta = Integer.decode(jsmsg.getString("delta")) & 0xFF;
                    int checksum = (271 + delta + touchY_H + touchY_L + touchX_H + touchX_L + mouseCode) & 0xFF;
                    byte[] clickCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, (byte) delta, /* checksum */ (byte) checksum};
                    writeAsync(port, clickCmd);
                } else {
                    writeAsync(port, cmd);
                }

            }else if (mouseType.equals("dblClick")){
                if (devicePositionType.equals("absolute_0")) {
                    byte[] clickCmd  = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    byte[] upCmd  = new byte[]{87, -85, 0, 4, 7, 2, 0, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + 0 + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    // A double click is sent as press, release, press, release. Writes go out in
                    // call order, so the sequence must not be reordered.
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                } else {
                    // In relative mode the click frames carry fixed bytes with a precomputed last
                    // byte; the press and release frames differ only in the button byte and in
                    // that last byte.
                    byte[] clickCmd = new byte[]{87, -85, 0, 5, 5, 1, 1, 0, 0, 0, 14};
                    byte[] upCmd = new byte[]{87, -85, 0, 5, 5, 1, 0, 0 , 0, 0, 13};
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                }

            }else if (mouseType.equals("click")){
                if (devicePositionType.equals("absolute_0")) {
                    byte[] clickCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    byte[] upCmd = new byte[]{87, -85, 0, 4, 7, 2, 0, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + 0 + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                } else {
                    byte[] clickCmd = new byte[]{87, -85, 0, 5, 5, 1, 1, 0, 0, 0, 14};
                    byte[] upCmd = new byte[]{87, -85, 0, 5, 5, 1, 0, 0 , 0, 0, 13};
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                }

            }else if (mouseType.equals("mouseEnter")){
                String processType = jsmsg.optString("process");
                if ("initMousePosition".equals(processType)){
                    //   reset to (0,0)
                    int maxRelativeValue = 127;
                    int requiredCycles = Math.max((int) Math.ceil((double) absTouchMaxY / maxRelativeValue),
                            (int) Math.ceil((double) absTouchMaxX / maxRelativeValue));
                    byte[] resetCmd = new byte[]{87, -85, 0, 5, 5, 1, 0, (byte) (-127), (byte) (-127), 0, 15};
                    for (int i = 0; i < requiredCycles; i++) {
                        writeAsync(port, resetCmd);
                    }
                    // In relative_2 mode the target is halved, matching the mode value of 2 passed
                    // to the per-axis senders.
                    if (devicePositionType.equals("relative_2")) {
                        mapX /= 2;
                        mapY /= 2;
                    }
                    // Starts relative tracking from the entered position; the last-sent values
                    // restart at 0 because the pointer has just been reset to the origin.
                    deviceControlBean.relativeX = mapX;
                    deviceControlBean.relativeY = mapY;
                    deviceControlBean.lastRelativeX = 0;
                    deviceControlBean.lastRelativeY = 0;
                    int moveXAbsolute = Math.round(mapX);
                    int moveYAbsolute = Math.round(mapY);
                    String initMsg = "mouseEnter init target=(" + evtX + "," + evtY + ") scaled=(" + mapX + ","
                            + mapY + ") screen=(" + absTouchMaxX + "x" + absTouchMaxY + ")";
                    Log.d("UsbRemoteTouch", initMsg);
                    sendRelativeMove(port, moveXAbsolute, moveYAbsolute, (byte) 0);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void removeAllRtmpMosic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WySurface surface : surfaces) {
                    surface.removeAllRtmpMosic();
                }
            }
        });
    }

    @Override
    public void resetPanTilt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().panTiltCamera(0, 0, 0);
            }
        });
    }
    @Override
    public void sameJoin() {
        // Set before the UI runnable runs, so it is already true while the UI work is still
        // queued.
        meetingEnded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTip(getString(R.string.same_join));
                WySdk.getInstance().clear();
                // In picture-in-picture mode the dialog cannot be interacted with, so the activity
                // closes at once.
                if (inPipMode) {
                    finish();
                } else {
                    final CustomDialog confirmDialog = DialogUtil.showSimplePrompt(VisMedActivity.this, false, "您已在其他设备加入，当前设备已被移出", "移出提示");
                    confirmDialog.setCancelable(false);
                    sameJoinDialog = confirmDialog;
                    DialogUtil.setListener(new DialogUtil.DialogListener() {
                        @Override
                        public void onConfirm(View v, EditText etContent) {
                            confirmDialog.dismiss();
                            finish();
                        }

                        @Override
                        public void onCancel(View v, EditText etContent) {

                        }
                    });
                }
            }
        });
    }

    @Override
    public void setAudioEnable(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clicking only when the selected state equals the requested enable flag implies
                // that a selected button means audio is off; the click makes the toggle.
                if (enable == audioButton.isSelected()) {
                    audioButton.performClick();
                }
            }
        });
    }

    @Override
    public void setBand(final int band) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().setAntiBandMode(band);
            }
        });
    }

    @Override
    public void setCameraEnable(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts only on a change. The camera is created and opened, or closed and its
                // surface removed, and the surface's mask is refreshed afterwards.
                if (enable != WySdk.getInstance().hasMainCamera()) {
                    LocalUser localUser = WySdk.getInstance().getLocalUser();
                    if (!WySdk.getInstance().hasMainCamera()) {
                        WySdk.getInstance().creatLocalVideoStream(deviceId,  localStreamResolution[0],  localStreamResolution[1],  localStreamResolution[2]);
                        // When the chairman is syncing another layout, the stream is created but
                        // no local surface is added.
                        if (!WySdk.getInstance().isOtherChaimanSync()) {

                            WySurface surface = createSurfaceIfRoom(localUser, deviceId);
                            if (surface != null) {
                                MeetingManager.getInstance().attachSurface(deviceId, surface);
                            }
                        }
                        cameraButton.setSelected(true);
                        WySdk.getInstance().openCamera();
                    } else {
                        removeSurfaceByDevice(deviceId);
                        MeetingManager.getInstance().detachSurface(deviceId);
                        WySdk.getInstance().closeCamera();
                        cameraButton.setSelected(false);
                    }
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.updateVideoDisabledMask();
                            break;
                        }
                    }
                    remoteUserList.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setCameraExposure(final boolean inrease) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The level changes first and is rolled back if the SDK rejects it, so
                // exposureLevel always holds the last accepted value.
                if (inrease){
                    exposureLevel++;
                    if (!WySdk.getInstance().exposureCamera(exposureLevel)) {
                        exposureLevel--;
                    }
                }else{
                    exposureLevel--;
                    if (!WySdk.getInstance().exposureCamera(exposureLevel)) {
                        exposureLevel++;
                    }
                }

            }
        });
    }

    @Override
    public void setCameraFocus(final int x, final int y, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().focusCamera(x,y,width,height);
            }
        });
    }

    @Override
    public void setCameraLight(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().setCameraLight(enable);
            }
        });
    }

    @Override
    public void setCameraZoom(final int zoom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Zoom 0 resets both the camera and the step index; the later pan speed also
                // depends on this index.
                if (zoom==0){
                    sendCount = 0;
                    WySdk.getInstance().zoomCamera(0f);
                }else if (zoom>0){
                    if (sendCount < 7) {
                        WySdk.getInstance().zoomCamera(zoomInSteps[sendCount++]);
                    }
                }else if (zoom<0){
                    if (sendCount > 0) {
                        WySdk.getInstance().zoomCamera(zoomOutScales[--sendCount]);
                    }
                }

            }
        });
    }

    @Override
    public void setPanTilt(final int left, final int top, final boolean relatively) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pan and tilt distances scale with the current zoom step, so at zoom step 0 they
                // are 0 and the camera does not move. The mode is 1 when the move is relative and
                // 2 otherwise.
                WySdk.getInstance().panTiltCamera(relatively?1:2, 10 * left * sendCount, 10 * top * sendCount);
            }
        });
    }

    @Override
    public void setScreenOff(final boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentView.setVisibility(on?View.VISIBLE:View.GONE);
            }
        });
    }

    @Override
    public void setVolume(final int volume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volume>0){
                    AudioRouteManager.getInstance().increaseVolume(VisMedActivity.this);
                }else if (volume<0){
                    AudioRouteManager.getInstance().decreaseVolume(VisMedActivity.this);
                }else{
                    AudioRouteManager.getInstance().setVolumeDefault((Context) VisMedActivity.this);
                }
            }
        });
    }

    @Override
    public void showConnectionError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTip(msg);
            }
        });
    }

    @Override
    public void startInteract(final String userid,final String socketId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The target is recorded even when the layout is not mode 0, so it is still known
                // after an early return.
                interactDeviceId = socketId;
                interactCache = userid;
                if (layoutMode2 != 0) {
                    return;
                }
                if (surfaces.size() > 0 && surfaces.get(0).getDeviceId().equals(socketId)) {
                    updateMarkButton();
                }else{
                    //查询位置
                    int m = 0;
                    for (int i = 0; i < surfaces.size(); i++) {
                        if (surfaces.get(i).getDeviceId().equals(socketId)) {
                            m = i;
                            break;
                        }
                    }
                    // m is 0 when the device is either already in the main view or not found; only
                    // a found thumbnail at index 1 or higher triggers the swap.
                    if (m!=0) {
                        if (floatView != null&&floatView.getVisibility()==View.VISIBLE){
                            floatContainer.removeAllViews();
                        }
                        // 重置主 surface 的缩放
                        surfaces.get(0).resetScale();
                        // 将主 surface 移出主画面容器
                        mainVideoContainer.removeView(surfaces.get(0));

                        // 如果选中项原来有父容器，先移除
                        ViewGroup parent = (ViewGroup) surfaces.get(m).getParent();
                        if (parent != null) {
                            parent.removeView(surfaces.get(m));
                        }
                        // The new main surface gets Z order 0 and the one moving to the thumbnails
                        // gets 1. Thumbnail item m - 1 is refreshed because item 0 of the adapter
                        // maps to surfaces index 1.
                        surfaces.get(0).setZOrder(1);
                        surfaces.get(m).setZOrder(0);
                        Collections.swap(surfaces, 0, m);

                        RelativeLayout.LayoutParams params01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        mainVideoContainer.addView(surfaces.get(0), params01);
                        thumbnailAdapter.notifyItemChanged(m - 1);
                        // The main surface requests resolution preference -1 and the thumbnail
                        // requests 2.
                        applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
                        applyWishResolution(surfaces.get(m), WySurface.LOW);
                        updateMarkButton();
                        refreshPreview();
                    } else if (WySdk.getInstance().hasChairmanControl()) {
                        for (RemoteUser remoteUser : remoteUserList.getItems()) {
                            if (remoteUser.getUserId().equals(userid)) {
                                // The limit is the smaller of the UI cap and the SDK's surface
                                // maximum. The check uses ">", so a surface can still be added
                                // when the count already equals the limit.
                                if (surfaces.size() > Math.min(MAX_UI_THUMBNAIL_COUNT, WySdk.getInstance().getMaxVideoSurface())) {
                                    showTip(getString(R.string.exceed_the_limit));
                                } else if (MeetingManager.getInstance().isLocalDevice(socketId)) {
                                    LocalUser localUser = WySdk.getInstance().getLocalUser();
                                    WySurface surface = createSurface(0, 0, localUser, socketId);
                                    if (surface != null) {
                                        MeetingManager.getInstance().attachSurface(socketId, surface);
                                    }
                                } else {
                                    WySurface surface = createSurface(0, 0, remoteUser, socketId);
                                    if (surface != null) {
                                        WyStreamBean videoStream = remoteUser.getRemoteVideoMap().get(socketId);
                                        // The stream may be missing; the flag is then skipped, but
                                        // subscribeVideo is still called with null.
                                        if (videoStream!=null){
                                            videoStream.setHasSurface(true);
                                        }
                                        WySdk.getInstance().subscribeVideo(surface, videoStream);
                                        WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), socketId);
                                        remoteUserList.notifyDataSetChanged();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    public void synRaiseHand(boolean enable) {
    }
    private int pageIndex;
    private ImageView backButton;
    private String meetingPassword;
    private String mdtId;

    @Override
    public void synVideoSurface(List<UserVideosBean> allVideos, String mode) {
        String model = Build.MODEL;
        if (model.equals("Vuzix M400") || model.equals("Vuzix M4000")) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<WySurface> oldSurface = new ArrayList<>(surfaces);
                int mode2 = mode.equals("mainSub") ? 0 : 1;
                // The incremental paths run only when the layout stays in mode 0. A change of
                // mode, or grid mode, always takes the full rebuild.
                if (mode2 == layoutMode2 && layoutMode2 == 0) { //1x3模式
                    if (oldSurface.size() == allVideos.size()) { //可能只是位置变化
                        List<Integer> changeList = new ArrayList<>();
                        // Counts positions whose device id differs. The loop stops once three are
                        // seen, since only zero or exactly two can be handled here.
                        for (int i = 0; i < oldSurface.size(); i++) {
                            if (!oldSurface.get(i).getDeviceId().equals(allVideos.get(i).getVideoDeviceId()))
                                changeList.add(i);
                            if (changeList.size() > 2) break;
                        }
                        if (changeList.size() == 0) {
                            return;
                        } else if (changeList.size() == 2 && oldSurface.get(changeList.get(0)).getDeviceId().equals(allVideos.get(changeList.get(1)).getVideoDeviceId())
                                && oldSurface.get(changeList.get(1)).getDeviceId().equals(allVideos.get(changeList.get(0)).getVideoDeviceId())) { //要交换了
                            // Index 0 is the main window, so thumbnail adapter positions are list
                            // index minus one. changeList is in ascending order, so a first entry
                            // above zero means both entries are thumbnails.
                            if (changeList.get(0) > 0) { //交换两个缩略图
                                Collections.swap(surfaces, changeList.get(0), changeList.get(1));
                                thumbnailAdapter.notifyItemChanged(changeList.get(0) - 1);
                            } else { //交换主窗口和缩略图
                                // The surface leaving the main window may also sit in the float
                                // container. That container is emptied before the views change
                                // parents.
                                if (floatView != null && floatView.getVisibility() == View.VISIBLE) {
                                    floatContainer.removeAllViews();
                                }
                                mainVideoContainer.removeView(surfaces.get(0));
                                // A view can have only one parent. The thumbnail surface is
                                // detached before it is added to mainVideoContainer.
                                ViewGroup parent = (ViewGroup) surfaces.get(changeList.get(1)).getParent();
                                if (parent != null) {
                                    parent.removeView(surfaces.get(changeList.get(1)));
                                }
                                // Z order is set before the swap, while index 0 is still the old
                                // main surface. The surface going to the thumbnail gets 1 and the
                                // one going to the main window gets 0.
                                surfaces.get(0).setZOrder(1);
                                surfaces.get(changeList.get(1)).setZOrder(0);

                                Collections.swap(surfaces, 0, changeList.get(1));
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                mainVideoContainer.addView(surfaces.get(0), lp);
                                // After the swap, index 0 is the new main surface and gets
                                // resolution hint -1. The demoted surface gets hint 2.
                                applyWishResolution(surfaces.get(0), WySurface.ORIGINAL);
                                applyWishResolution(surfaces.get(changeList.get(1)), WySurface.LOW);
                            }
                            refreshPreview();
                            // Both the thumbnail case and the main case refresh the second swapped
                            // slot; its adapter position is changeList[1] - 1.
                            thumbnailAdapter.notifyItemChanged(changeList.get(1) - 1);
                            updateMarkButton();
                            return;
                        }
                    } else if (oldSurface.size() > allVideos.size() && oldSurface.size() - allVideos.size() == 1) { //可能空出一格
                        boolean INeedARemove = true;
                        int spaceIndex = -1;
                        for (int i = 0; i < allVideos.size(); i++) {
                            if (!oldSurface.get(i).getDeviceId().equals(allVideos.get(i).getVideoDeviceId())) {
                                if (spaceIndex == -1) {
                                    spaceIndex = i;
                                }
                                // At a mismatch, the new entry must be the old entry shifted down
                                // by one. If it is not, the change is more than a single removal
                                // and the full rebuild runs.
                                if (!oldSurface.get(i + 1).getDeviceId().equals(allVideos.get(i).getVideoDeviceId())) {
                                    INeedARemove = false;
                                    break;
                                }
                            }
                        }
                        if (INeedARemove) {
                            // No mismatch in the shared prefix means the old last entry was
                            // dropped. For example, old [A,B,C] and new [A,B] gives spaceIndex 2.
                            if (spaceIndex == -1) spaceIndex = allVideos.size();
                            // A local camera is stopped, while a remote stream is unsubscribed and
                            // its hasSurface flag cleared. In both cases the surface is then
                            // removed.
                            if (MeetingManager.getInstance().isLocalDevice(surfaces.get(spaceIndex).getDeviceId())) {
                                MeetingManager.getInstance().detachSurface(surfaces.get(spaceIndex).getDeviceId());
                                removeSurface(spaceIndex);
                                refreshPreview();
                            } else {
                                // Surfaces of view type 2 are not removed here; focusFirstShare is
                                // called instead. The full rebuild treats view type 2 the same
                                // way.
                                if (surfaces.get(spaceIndex).getViewType() == WySurface.WHITEBOARD) {
                                    focusFirstShare();
                                } else {
                                    WyStreamBean bean = ((RemoteUser) surfaces.get(spaceIndex).getUser()).getRemoteVideoMap().get(surfaces.get(spaceIndex).getDeviceId());
                                    if (bean != null) {
                                        MeetingManager.getInstance().unpublishStream(bean);
                                        bean.setHasSurface(false);
                                    }
                                    removeSurface(spaceIndex);
                                    refreshPreview();
                                }
                            }
                            remoteUserList.notifyDataSetChanged();
                            return;
                        }
                    } else if (oldSurface.size() < allVideos.size() && allVideos.size() - oldSurface.size() == 1) { //有条件添加一路视频
                        boolean INeedAdd = true;
                        int result; //如果是插队到第一个，就按空格子来算，从后往前匹配，若匹配上，就是0
                        //从空格子往后匹配
                        for (int i = 0; i < oldSurface.size(); i++) {
                            if (!allVideos.get(i).getVideoDeviceId().equals(oldSurface.get(i).getDeviceId())) {
                                INeedAdd = false;
                                break;
                            }
                        }
                        result = oldSurface.size();
                        //然后从后往前匹配
                        if (!INeedAdd) {
                            INeedAdd = true;
                            // Second check: the old list equals the new list shifted by one, with
                            // the new entry at position 0. Such an insert at 0 is accepted only
                            // when it is the whiteboard; other inserts at 0 take the full rebuild.
                            for (int i = 0; i < oldSurface.size(); i++) {
                                if (!allVideos.get(i + 1).getVideoDeviceId().equals(oldSurface.get(i).getDeviceId())) {
                                    INeedAdd = false;
                                    break;
                                }
                            }
                            if (INeedAdd && !allVideos.get(0).getType().equals("whiteboard")) {
                                INeedAdd = false;
                            }
                            result = 0;
                        }
                        if (INeedAdd) {
                            UserVideosBean userVideosBean = allVideos.get(result);
                            // A whiteboard is placed with insertMainSurface. A remote video is
                            // subscribed, if its stream exists, and published. A local video is
                            // bound to the camera.
                            if (userVideosBean.getType().equals("whiteboard")) {
                                insertMainSurface(result);
                            } else if (!MeetingManager.getInstance().isLocalDevice(userVideosBean.getVideoDeviceId())) {
                                for (RemoteUser remoteUser : remoteUserList.getItems()) {
                                    if (remoteUser.getUserId().equals(userVideosBean.getUserId())) {
                                        WyStreamBean bean = remoteUser.getRemoteVideoMap().get(userVideosBean.getVideoDeviceId());
                                        // createSurfaceIfRoom may return null. In that case
                                        // nothing is subscribed, published or flagged.
                                        WySurface wySurface = createSurfaceIfRoom(remoteUser, userVideosBean.getVideoDeviceId());
                                        if (wySurface != null) {
                                            if (bean != null && bean.getRemoteStream() != null) {
                                                WySdk.getInstance().subscribeVideo(wySurface, bean);
                                            }
                                            WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), userVideosBean.getVideoDeviceId());
                                            if (bean != null) bean.setHasSurface(true);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                LocalUser localUser = WySdk.getInstance().getLocalUser();
                                WySurface wySurface = createSurfaceIfRoom(localUser, userVideosBean.getVideoDeviceId());
                                if (wySurface != null) {
                                    MeetingManager.getInstance().attachSurface(userVideosBean.getVideoDeviceId(), wySurface);
                                }
                            }
                            // The "more" indicators appear once there are more than five surfaces.
                            // Which pair is shown depends on the orientation of contentLayout3.
                            if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                                if (surfaces.size() > 5) {
                                    smallVideoRightArrow.setVisibility(View.VISIBLE);
                                    bottomMoreIndicator.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (surfaces.size() > 5) {
                                    handIcon.setVisibility(View.VISIBLE);
                                    horizontalNextArrow.setVisibility(View.VISIBLE);
                                }
                            }
                            remoteUserList.notifyDataSetChanged();
                            updateMarkButton();
                            return;
                        }
                    }
                }
                // Full rebuild. Existing surfaces are reused by device id and kept in the order of
                // allVideos. Missing ones are created, and a whiteboard entry reuses the single
                // whiteboardSurface.
                List<WySurface> tempSurface = new ArrayList<>();
                for (UserVideosBean userVideosBean : allVideos) {
                    boolean find = false;
                    for (WySurface wySurface : oldSurface) {
                        if (wySurface.getDeviceId().equals(userVideosBean.getVideoDeviceId())) {
                            tempSurface.add(wySurface);
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        if (userVideosBean.getType().equals("whiteboard")) {
                            tempSurface.add(whiteboardSurface);
                        } else if (MeetingManager.getInstance().isLocalDevice(userVideosBean.getVideoDeviceId())) {
                            LocalUser localUser = WySdk.getInstance().getLocalUser();
                            // When no surface can be created, the entry is left out of
                            // tempSurface. surfaces can then end up shorter than allVideos.
                            WySurface wySurface = createSurfaceIfRoom(localUser, userVideosBean.getVideoDeviceId());
                            if (wySurface != null) {
                                MeetingManager.getInstance().attachSurface(userVideosBean.getVideoDeviceId(), wySurface);
                                tempSurface.add(wySurface);
                            }
                        } else {
                            for (RemoteUser remoteUser : remoteUserList.getItems()) {
                                if (remoteUser.getUserId().equals(userVideosBean.getUserId())) {
                                    WyStreamBean bean = remoteUser.getRemoteVideoMap().get(userVideosBean.getVideoDeviceId());
                                    WySurface wySurface = createSurfaceIfRoom(remoteUser, userVideosBean.getVideoDeviceId());
                                    if (wySurface != null) {
                                        if (bean != null && bean.getRemoteStream() != null) {
                                            WySdk.getInstance().subscribeVideo(wySurface, bean);
                                        }
                                        WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), userVideosBean.getVideoDeviceId());
                                        if (bean != null) bean.setHasSurface(true);
                                        tempSurface.add(wySurface);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Surfaces not kept have their local camera stopped or their remote stream
                // unsubscribed before the view is removed. View type 2 surfaces are skipped with
                // continue, so they are not removed here.
                for (WySurface wySurface : oldSurface) {
                    if (!tempSurface.contains(wySurface)) {
                        if (wySurface.getViewType() == WySurface.WHITEBOARD) {
                            focusFirstShare();
                            continue;
                        }
                        if (MeetingManager.getInstance().isLocalDevice(wySurface.getDeviceId())) {
                            MeetingManager.getInstance().detachSurface(wySurface.getDeviceId());
                        } else {
                            WyStreamBean bean = ((RemoteUser) wySurface.getUser()).getRemoteVideoMap().get(wySurface.getDeviceId());
                            if (bean != null) {
                                MeetingManager.getInstance().unpublishStream(bean);
                                bean.setHasSurface(false);
                            }
                        }
                        removeSurfaceByDevice(wySurface.getDeviceId());
                    }
                }
                remoteUserList.notifyDataSetChanged();
                // surfaces is replaced only after the old views are released. This keeps the
                // removal loop working on the old order.
                surfaces.clear();
                surfaces.addAll(tempSurface);
                // Staying in grid mode only relayouts, re-adding the whiteboard if it has no
                // parent. Otherwise the mode is stored, the toggle text and selection are updated,
                // and everything is laid out again.
                if (mode2 == layoutMode2 && mode2 == 1) { //3x6模式
                    if (tempSurface.contains(whiteboardSurface) && whiteboardSurface.getParent() == null) {
                        fullScreenContainer.addView(whiteboardSurface);
                    }
                    relayoutSurfaces();
                } else {
                    layoutMode2 = mode.equals("mainSub") ? 0 : 1;
                    if (layoutMode2 == 1) {
                        layoutToggleText.setText(R.string.vis_more_layout);
                        layoutToggleText.setSelected(true);
                    } else {
                        layoutToggleText.setText(R.string.vis_more_layout_ext);
                        layoutToggleText.setSelected(false);
                    }
                    layoutVideos();
                }
                refreshPreview();
            }
        });

    }


    @Override
    public void syncInteract(String userId, String deviceId, boolean isApply) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new apply switches off remark mode if it is active. The device and user are
                // then stored for updateMarkButton.
                if (isApply && interactButton.isSelected()) {
                    clearRemarkMode();
                }
                interactDeviceId = deviceId;
                interactCache = userId;
                updateMarkButton();
            }
        });
    }

    @Override
    public void syncMdt(String data) {
        // Unlike the other callbacks, this call is not posted to the UI thread.
        mdtWebView.sendSyncMdt(data);
    }

    @Override
    public void updateUserInfo(String dataType, RemoteUser remoteUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("join".equals(dataType)) {
                    showTip(getString(R.string.join_the_meeting, remoteUser.getNickName()));
                    addRemoteUser(remoteUser);
                }
                // Loops over a copy, because removeSurfaceByDevice may change surfaces during the
                // loop.
                List<WySurface> tmp = new ArrayList<>(surfaces);
                for (WySurface wySurface : tmp) {
                    if (wySurface.getUser() == null || !wySurface.getUser().getUserId().equals(remoteUser.getUserId()))
                        continue;
                    if (wySurface.getViewType() == WySurface.WHITEBOARD) continue;
                    wySurface.updateProperties();
                    wySurface.updateDrawVideoMarkStatus();
                    List<CameraBean> cameraVideos = remoteUser.getCamerasForName();
                    // A remote surface stays only while its device is still among the user's named
                    // cameras. Otherwise it is removed and the stream's hasSurface flag is
                    // cleared.
                    if (remoteUser.hasCamera() && cameraVideos != null) {
                        if (cameraVideos.contains(new CameraBean(wySurface.getDeviceId()))) {
                            continue;
                        }
                        removeSurfaceByDevice(wySurface.getDeviceId());
                        WyStreamBean bean = remoteUser.getRemoteVideoMap().get(wySurface.getDeviceId());
                        if (bean != null) bean.setHasSurface(false);
                    } else {
                        removeSurfaceByDevice(wySurface.getDeviceId());
                        WyStreamBean bean = remoteUser.getRemoteVideoMap().get(wySurface.getDeviceId());
                        if (bean != null) bean.setHasSurface(false);
                    }
                }
                for (WySurface wySurface : surfaces) {
                    // A chairman update pushes its properties to every surface, not only that
                    // user's. This happens before the user-id filter.
                    if (remoteUser.isChainMan()) wySurface.updateProperties(remoteUser.getProperties());
                    if (wySurface.getUser() == null || !wySurface.getUser().getUserId().equals(remoteUser.getUserId()))
                        continue;
                    if (remoteUser.isChainMan() || remoteUser.isSpeaker())
                        wySurface.showRoleIcon(true);
                    else wySurface.showRoleIcon(false);
                    List<CameraBean> cameraBeanList = remoteUser.getCamerasForName();
                    if (cameraBeanList == null) continue;
                    for (int i = 0; i < cameraBeanList.size(); i++) {
                        if (cameraBeanList.get(i).getVideoDeviceId().equals(wySurface.getDeviceId())) {
                            wySurface.setVideoPauseStatus(cameraBeanList.get(i).isPaused());
                            // The first camera in the list shows the user's nickname. Other
                            // cameras show their own camera name.
                            wySurface.setName(i == 0 ? remoteUser.getNickName() : cameraBeanList.get(i).getCameraName());
                            break;
                        }
                    }
                }
                remoteUserList.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void userShare(String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareOwnerId = userId;
                // An empty or null id only records that no one is sharing. A set id stops the
                // local screen share unless MeetingManager reports that user as sharing.
                if (!TextUtils.isEmpty(userId)) {
                    if (!MeetingManager.getInstance().isSharingScreen(userId)) {
                        stopScreenShare();
                    }
                }
            }
        });
    }

    @Override
    public void videoControl(String initiatorUserId, String executorDeviceId, boolean isControl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceControlBean controlBean = deviceControlMap.get(executorDeviceId);
                if (controlBean == null) return;
                // Taking control opens the USB port only on the first start. A change of
                // controller keeps the open port.
                if (isControl) {
                    controlBean.controller = initiatorUserId;
                    if (!controlBean.started) {
                        controlBean.started = true;
                        controlBean.port = openUsbPort(usbDrivers.get(controlBean.getId()));
                    }
                } else {
                    // Releasing control resets the controller, the start flag and the relative
                    // offsets, then closes the port and clears it. A failed close is only logged,
                    // and the port is still set to null.
                    controlBean.controller = "";
                    controlBean.started = false;
                    controlBean.relativeX = 0;
                    controlBean.relativeY = 0;
                    controlBean.lastRelativeX = 0;
                    controlBean.lastRelativeY = 0;
                    if (controlBean.port != null) {
                        try {
                            controlBean.port.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        controlBean.port = null;
                    }
                }
                // The map is saved after every change, whether control is taken or released.
                MeetingManager.getInstance().updateDeviceControls(deviceControlMap);
            }
        });

    }

    @Override
    public void videoMark(String category, String forId, String vdid, String type, String filling) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A mark is drawn on a surface matching both device and user. Type "initdef" uses
                // the initial draw; any other type uses the incremental draw.
                boolean findSurface = false;
                for (WySurface wySurface : surfaces) {
                    if (wySurface.getDeviceId().equals(vdid) && wySurface.getUser().getUserId().equals(forId)) {
                        findSurface = true;
                        if (type.equals("initdef")) {
                            wySurface.drawVideoMark0(filling, category);
                        } else {
                            wySurface.drawVideoMark(filling, type, category);
                        }
                        break;
                    }
                }
                // With no surface, the mark data is stored on the owning user, local or remote, so
                // it can be drawn later. An empty category with "cancelAllVideoRemark" clears all
                // marks; a set category keeps that category.
                if (!findSurface) {
                    if (MeetingManager.getInstance().isLocalDevice(vdid)) {
                        final WyUser user = WySdk.getInstance().getLocalUser();
                        if (type.equals("initdef")) {
                            user.addVideoMarkInitData(vdid, category, filling);
                        } else if (type.equals("clearAll")) {
                            user.removeVideoMarkData(category);
                        } else if (type.equals("cancelAllVideoRemark")) {
                            if (category.length() > 0) {
                                user.removeAllVideoMarkDataExclude(category);
                            } else {
                                user.removeAllVideoMarkData();
                            }
                        } else {
                            user.addVideoMarkData(vdid, category, filling);
                        }
                    } else {
                        for (RemoteUser remoteUser : remoteUserList.getItems()) {
                            if (remoteUser.getUserId().equals(forId)) {
                                if (type.equals("initdef")) {
                                    remoteUser.addVideoMarkInitData(vdid, category, filling);
                                } else if (type.equals("clearAll")) {
                                    remoteUser.removeVideoMarkData(category);
                                } else if (type.equals("cancelAllVideoRemark")) {
                                    if (category.length() > 0) {
                                        remoteUser.removeAllVideoMarkDataExclude(category);
                                    } else {
                                        remoteUser.removeAllVideoMarkData();
                                    }
                                } else {
                                    remoteUser.addVideoMarkData(vdid, category, filling);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });

    }
}
