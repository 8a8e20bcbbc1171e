package info.emm.weiyicloud.vismed;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import meeting.RtcEngine;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import adapter.BaseListAdapter;

import routing.AudioRouteManager;

import callback.ChannelListener;
import callback.SurfaceMenuListener;

import audio.AudioCapture;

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
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class VisMedActivity extends AppCompatActivity
        implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner,
        ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener,
        VideoControlObserver, AudioCapture.AsrSessionListener,
        AudioCapture.AsrResultListener, AudioRouteManager.EventListener {

    private static final String logTag = "VisMedActivity";

    public int[] cameraResolution = {1280, 720, 30};
    public int[] streamSize = {1280, 720, 30};

    private String localUserName;
    String localUserId;
    BaseListAdapter<RemoteUser> remoteUserList;

    private WindowManager windowManager;
    private ViewGroup floatContainer;
    private RelativeLayout tipLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout fullScreenContainer;
    private ImageView expandIcon;
    private TextView sendText;
    ConcurrentHashMap<String, DeviceControlBean> deviceControlMap;
    private boolean cameraReady;

    private boolean lastDragAtEdge;
    private boolean active = false;
    private List<WySurface> surfaces = new ArrayList<>();
    private WySurface draggedSurface;
    private WyMeetingBean meetingBean;
    private FloatView floatView;
    private boolean inPipMode;
    private int activeIndex;
    private String channel;
    private ArrayMap<String, UsbSerialDriver> usbDrivers;
    private List<String> pendingMessages;
    private boolean usbPermissionPending;
    private String usbCameraId;
    private BigInteger requestId;
    private String connectionName;
    private String operationRoomId;
    private String backupSerial;
    private String activityId;
    private ImageView handIcon;
    private ImageView shareIcon;
    private ImageView filterIcon;
    private ImageView frontBlurIcon;
    private ImageView backgroundBlurIcon;
    private String appId;
    private String appKey;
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
                    applyWishResolution(surfaces.get(0), -1);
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
                        applyWishResolution(surfaces.get(i), -1);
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
                        applyWishResolution(surfaces.get(i), -1);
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
                        applyWishResolution(surfaces.get(i), 1);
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
                        applyWishResolution(surfaces.get(i), 1);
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
                        applyWishResolution(surfaces.get(i), 1);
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
                        applyWishResolution(surfaces.get(i), 2);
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
                        applyWishResolution(surfaces.get(i), 2);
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
                        applyWishResolution(surfaces.get(i), 2);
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
                        applyWishResolution(surfaces.get(i), 2);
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
                        applyWishResolution(surfaces.get(i), 2);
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
        WySurface surface = draggedSurface;
        if (surface == null) {
            return;
        }
        int targetIndex = surfaces.indexOf(surface);
        // The index and edge flag are read before clearDragState and the field resets below, which
        // would lose them.
        int originalIndex = activeIndex;
        boolean shouldUnpublish = lastDragAtEdge;
        clearDragState();
        surface.setTranslationX(0);
        surface.setTranslationY(0);
        surface.setElevation(0);
        surface.clearDragVisualState();
        // A negative saved z-order means none was recorded, so 1 is used.
        surface.setZOrder(dragStartZOrder >= 0 ? dragStartZOrder : 1);
        draggedSurface = null;
        activeIndex = -1;
        lastDragAtEdge = false;
        if (targetIndex < 1) {
            return;
        }
        if (WySdk.getInstance().isOtherChaimanSync()) {
            showTip(getString(R.string.chairman_limit));
            return;
        }
        // Dropping at the edge unpublishes that video instead of reordering it.
        if(shouldUnpublish){
            onVideoUnpublished(surface.getUser(),surface.getDeviceId());
            return;
        }
        // A drag that started on the main surface swaps it with the drop target; otherwise the two
        // side surfaces swap, and dropping onto the start slot does nothing.
        if (originalIndex == 0) {
            swapMainSurface(targetIndex);

        } else if (originalIndex > 0 && originalIndex != targetIndex) {
            swapSurfaces(targetIndex, originalIndex);
        }
    }

    private void updateOrientationIcon() {
        if (handIcon == null) {
            return;
        }
        boolean portrait = isPortraitOrientation();
        handIcon.setImageResource(portrait ? R.drawable.vis_ic_orient_to_land : R.drawable.vis_ic_orient_to_port);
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
            showTip(tips, 3000);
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
                    String vid = RtcEngine.getInstance().getCurrentUserId();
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
                    RtcEngine.getInstance().saveDeviceControls(deviceControlMap);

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

}
