package info.emm.weiyicloud.vismed;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ThumbnailAdapter;

import app.aiassistant.AiAssistantOverlay;

import audio.AudioCapture;

import audioroute.AudioRouteManager;

import dialog.LoadingDialog;

import listener.ChannelListener;
import listener.SurfaceMenuListener;
import listener.SurfaceTouchListener;

import app.meeting.MeetingDocs;
import app.meeting.MeetingManager;

import userlist.UserListAdapter;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.FileBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.model.WyMeetingResponse;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;

public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {

    private static final String logTag;
    private static final ExecutorService executor;
    private ViewGroup originalParent;
    private int originalIndex;
    private int originalZOrder;
    private ViewGroup.LayoutParams originalLayoutParams;

    private boolean isFullscreen = false;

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

    private WyMeetingBean meetingBean;
    private String lastTip;
    private AiAssistantOverlay aiOverlay;
    private RelativeLayout tipLayout;
    private TextView tipText;
    private RelativeLayout contentLayout;
    private Runnable pendingRunnable;
    private OrientationEventListener orientationListener;
    private View overlayView;
    private LinearLayout controlBar;
    private TextView userCountText;
    private RelativeLayout videoContainer;
    String localUserId;
    private String localUserName;
    String deviceId;
    private ImageView titleIcon;
    private String backupSerial;
    private TextView statusText;
    UserListAdapter<RemoteUser> remoteUserList;
    private BroadcastReceiver deviceReceiver;
    private ImageView actionIcon;
    private String channel;
    private ImageView moreIcon;
    private TextView meetingInfoNameLabel;
    private String appId;
    private TextView meetingInfoNameValue;
    private String appKey;
    private TextView meetingInfoNumberLabel;
    private String connectionName;
    private TextView meetingInfoNumberValue;
    private String activityId;
    private TextView meetingInfoTimeLabel;
    private String activityTime;
    private TextView meetingInfoTimeValue;
    private String avatarUrl;
    private LinearLayout contentLayout3;
    private TextView meetingInfoUrlLabel;
    private TextView meetingInfoUrlValue;
    private RecyclerView thumbnailList;
    private TextView copyInfoButton;
    private ThumbnailAdapter thumbnailAdapter;
    private FloatView floatView;
    WySurface whiteboardSurface;
    public int[] videoProfile = {1280, 720, 30};
    private boolean controlsVisible = true;
    private boolean localUserFlag = true;
    private boolean isMinimized = false;
    private boolean audioEnabled4 = true;
    private List<WySurface> surfaces = new ArrayList<>();
    volatile boolean isLoading;
    private boolean usbReady;
    private boolean hdmiReady;
    SurfaceTouchListener.Callback touchListener;
    private Runnable hideTipTask;
    private Handler mainHandler;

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
            clearHoverState();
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
        MeetingManager.getInstance().setDeviceName(getDeviceName());
        MeetingDocs.getInstance().init(this, this.backupSerial, this.localUserId);
        MeetingDocs.getInstance().refresh(null, null);
        LoadingDialog.show(this, getString(R.string.entering), true);
        this.whiteboardSurface = new WySurface(this, 2);
        this.whiteboardSurface.setBackgroundResource(R.drawable.vis_surface_tile_bg);
        this.whiteboardSurface.setPadding(1, 1, 1, 1);
        this.whiteboardSurface.setDeviceBean(this.deviceId);
        this.whiteboardSurface.setVideoDeviceId("whiteboard");
        this.whiteboardSurface.setMarkToolListener(this);
        WySurface whiteboardWySurface = this.whiteboardSurface;
        whiteboardWySurface.setOnTouchListener(new SurfaceTouchListener(this, this.touchListener));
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
                this.remoteUserList.addItem(0, user);
            } else {
                this.remoteUserList.addItem(user);
            }
        }
        this.userCountText.setText(this.remoteUserList.getDataCount() + "");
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
                WySdk.getInstance().subscribeVideo(view, (WyStreamBean) remoteUser.getRemoteVideoMap().get(deviceId));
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
        applyWishResolution(s, -1);
        s.setAllowPanAtMinZoom(true);
        focusMainSurface();
        showOverlayImage();
        enterLandscape();
    }

    private void startDrag(WySurface surface, MotionEvent event) {
        resetDragState();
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

    private void saveHdmiSettings(String displayName, boolean allowHdmiControl, String resolution) {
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
                new Intent("com.brasalio.USB_PERMISSION"),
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

}
