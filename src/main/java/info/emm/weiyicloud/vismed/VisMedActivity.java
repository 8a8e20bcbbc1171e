package info.emm.weiyicloud.vismed;
import adapter.BaseListAdapter;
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
import meeting.RtcEngine;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import media.AudioRouteManager;

import audio.AudioCapture;
import audio.PingTask;

import listener.ChannelListener;
import listener.SurfaceMenuListener;
import listener.SurfaceTouchListener;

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

/**
 * Meeting screen: hosts the video surfaces, the remote user list, network and audio-level
 * indicators, and relays touch input on surfaces as remote-control, PTZ and USB commands. Most
 * touch actions are refused with a tip while another chairman's sync is active.
 */
public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver,
        ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener,
        AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {
    /**
     * Width, height and frame rate, in that order, e.g. 1280x720 at 30 fps.
     */
    public int[] cameraResolution = new int[]{1280, 720, 30};
    public int[] streamSize = new int[]{1280, 720, 30};
    private int cameraIndex = 0;
    private WyMeetingBean meetingBean;
    private List<WySurface> surfaces = new ArrayList();
    private int activeIndex;
    private int lastRotation;
    private int layoutMode2 = 0;
    private boolean isFullscreen = false;
    private String interactDeviceId = "";
    private String interactCache = "";
    private Map<String, String> extraParams = new HashMap();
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
    private RelativeLayout fullScreenContainer;
    BaseListAdapter<RemoteUser> remoteUserList;
    private OrientationEventListener orientationListener;
    String appKey;
    private String backupSerial;
    String channel;
    private String deviceId;
    private String localUserId;
    private String localUserName;
    private String activityTime;
    private int maxSurfaceCount = 6;
    private final List<WySurface> hiddenSurfaces = new ArrayList<>();
    private int originalOrientation = -1;
    private boolean usbPermissionPending = false;
    volatile boolean connected = false;
    private String shareOwnerId = "";
    private boolean cameraReady = false;
    private boolean awaitingOverlayPermission = false;
    private int meetingTaskId = -1;
    private int firstVisible = 0;
    private boolean inPipMode = false;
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
            for (int i = 1; i < remoteUserList.getDataCount(); ++i) {
                RemoteUser user = (RemoteUser) remoteUserList.getItem(i);
                if (user != null && user.getAudioSubscription() != null)
                    user.getAudioSubscription().getStats(new ResultCallback<RTCStatsReport>() {

                        @Override
                        public void onFailure(WyError error) {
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
                                            ((RemoteUser) remoteUserList.getItem(position)).setAudioLevel(level);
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
        public boolean canSwapSurface(View view) {
            if (isSwappableSurface(view) == false)
                return false;

            if (WySdk.getInstance().isOtherChaimanSync()) {
                showTip(getString(R.string.chairman_limit));
                return false;
            }
            return true;
        }

        @Override
        public void onSurfaceSelected(View view, MotionEvent event) {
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
        public void onDragBegin(View v, MotionEvent e) {
            startDrag((WySurface) v, e);
        }

        @Override
        public void onTouchMove(View v, MotionEvent e) {
            dragSurface(e);
        }

        @Override
        public void onTouchCancel(View v, MotionEvent e) {
            onSurfaceDropped();
        }

        @Override
        public void onTouchRelease(View view, MotionEvent event) {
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
        public void onDoubleTap(View v, float x, float y) {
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
            RtcEngine.getInstance().sendControlCommand(new String[0], "dblClick", "0x01", wSurface.getUser().getUserId(), wSurface.getDeviceId(), finalX, finalY, frameW);
        }

        @Override
        public void onSingleTap(View v, float x, float y) {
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
            RtcEngine.getInstance().sendControlCommand(new String[0], "click", "0x01", wSurface.getUser().getUserId(), wSurface.getDeviceId(), finalX, finalY, frameW);
        }

        @Override
        public void onLongPress(View v) {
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
        public boolean onPtzOverlayTouch(View v, MotionEvent e) {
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
        public void onPtzTouch(View v, MotionEvent e) {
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
        public boolean onUsbControlTouch(View view, MotionEvent event) {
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
                    showMessage(msg, 3000);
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
                InetAddress address = InetAddress.getByName(apiUrl.replace("https://", "").split(":")[0]);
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
            if (surfaces.size() > 0 && surfaces.get(0).getViewType() == 0 && !surfaces.get(0).isLocal()) {
                WyStreamBean bean = (WyStreamBean) ((RemoteUser) surfaces.get(0).getUser()).getRemoteVideoMap()
                        .get(surfaces.get(0).getDeviceId());
                if (bean.getSubscription() != null) {
                    bean.getSubscription().getStats(new ResultCallback<RTCStatsReport>() {
                        @Override
                        public void onFailure(WyError error) {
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
                if (viewType != 2) {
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
        resetState();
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

}
