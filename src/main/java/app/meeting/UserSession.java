/*
 * Holds the local meeting participant as a lazily created singleton, together with the USB and
 * RTMP capture devices currently selected for it. initUser or initUserWithProperty must run before
 * most methods, because they dereference user directly; only the extra-camera and main-device
 * getters check for null. updateCameras rebuilds the user's named camera list from its fixed
 * cameras plus the checked USB and RTMP devices. It then stops media for devices dropped since the
 * last call and replaces both device lists. Device ids are derived the same way there and in
 * isLocalDevice, so the two must change together.
 */
package app.meeting;

import android.hardware.usb.UsbDevice;
import android.util.ArrayMap;
import android.util.Log;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.RtmpDeviceBean;
import info.emm.weiyicloud.model.UsbDeviceBean;
import info.emm.weiyicloud.user.LocalUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ToastUtils;

class UserSession {
    private LocalUser user;
    private List<UsbDeviceBean> usbDevices = new ArrayList<>();
    private List<RtmpDeviceBean> rtmpDevices = new ArrayList<>();

    // 创建唯一实例的静态成员
    private static UserSession instance = null;

    // 外部访问本类实例的唯一访问点
    static UserSession getInstance() {
        // The check and the creation share one lock, so concurrent first calls still create only
        // one instance.
        synchronized (UserSession.class) {
            if (instance == null) {
                instance = new UserSession();
            }
        }
        return instance;
    }

    public String buildDeviceKey(UsbDevice device) {
        // Prefers the serial number and falls back to the device name. For example, user "u1" with
        // serial "ABC" gives "u1ABC". updateCameras and isLocalDevice both rely on this exact
        // format.
        return user.getUserId() + (device.getSerialNumber() != null ? device.getSerialNumber() : device.getDeviceName());
    }

    //region User
    void updateRole(String newType) {
        // Leaves the user untouched when the role is unchanged; the current role must be non-null
        // here.
        if (user.getRole().equals(newType)) {
            return;
        }

        user.setRole(newType);
    }

    public void renameCamera(String deviceId, String newName) {
        int i;
        // After the loop, i is the index of the first match, or the list size when nothing
        // matched.
        for (i = 0; i < user.getCamerasForName().size(); i++) {
            CameraBean bean = user.getCamerasForName().get(i);
            if (bean.getVideoDeviceId().equals(deviceId)) {
                bean.setCameraName(newName);
                break;
            }
        }

        // i is 0 when the first entry matched or when the list is empty. updateCameras places the
        // main camera first whenever it exists, so renaming it also renames the user.
        if (i == 0 && user.hasMainCamera()) {
            user.setNickName(newName);
        }
    }

    public void setCameraPause(String deviceId, boolean paused) {
        user.setCameraPause(deviceId, paused);
    }

    /**
     * Replaces the whole LocalUser, so cameras and flags from an earlier user are not carried
     * over.
     */
    void initUser(boolean hasCameraNew, String nickNameNew, String userDeviceIdNew, String userIdNew, String roleNew, String deviceTypeNew) {
        user = new LocalUser(userDeviceIdNew);
        user.setUserId(userIdNew);
        user.setNickName(nickNameNew);
        user.setRole(roleNew);
        user.setHasCamera(hasCameraNew);
        user.setDeviceType(deviceTypeNew);
    }

    /**
     * Same as initUser, and also stores the initial property string on the new user.
     */
    void initUserWithProperty(boolean hasCameraNew, String nickNameNew, String userDeviceIdNew, String userIdNew, String roleNew, String initProperty, String deviceTypeNew) {
        user = new LocalUser(userDeviceIdNew);
        user.setUserId(userIdNew);
        user.setNickName(nickNameNew);
        user.setRole(roleNew);
        user.setHasCamera(hasCameraNew);
        user.setDeviceType(deviceTypeNew);
        user.setInitProperty(initProperty);
    }

    public boolean hasControlRight() {
        return isChainMan() || isSpeaker();
    }

    public void setHasCamera(boolean hasCamera) {
        user.setHasCamera(hasCamera);
    }

    /**
     * Returns true when the caller should stop: the user is neither chairman nor speaker, and a
     * toast has asked them to apply for permission. Callers return early on true.
     */
    public boolean requirePermission() {
        if (!hasControlRight()) {
            ToastUtils.showResourceToast(R.string.pls_apply_for_the_permission_first);
            return true;
        }
        return false;
    }

    public boolean isMainDevice(String deviceId) {
        // This is a prefix match, so with main id "dev1" any id starting with "dev1", such as
        // "dev1x", counts as the main device.
        return deviceId.startsWith(user.getMainDeviceId());
    }

    public String getExtraCameraId() {
        // Returns null instead of throwing when no user has been initialised yet, like the other
        // null-checking getters.
        return user == null ? null : user.getExtraCameraDeviceId();
    }

    public void setHasExtraCamera(boolean hasExtraCamera) {
        user.setHasExtraCamera(hasExtraCamera);
    }

    public boolean isSelf(String userId) {
        return user.getUserId().equals(userId);
    }

    public void setExtraCameraName(String name) {
        if (user != null) {
            user.setExtraCameraName(name);
        }
    }

    public String getExtraUsbCameraId() {
        return user == null ? null : user.getExtraUsbCameraDeviceId();
    }

    public void setHasExtraUsbCamera(boolean hasExtraUsbCamera) {
        user.setHasExtraUsbCamera(hasExtraUsbCamera);
    }

    public String getMainDeviceId() {
        return user == null ? null : user.getMainDeviceId();
    }

    public void setHasRemarkFunc(boolean hasRemarkFunc) {
        user.setHasRemarkFunc(hasRemarkFunc);
    }

    public void setRaiseHand(boolean raised) {
        user.setRaiseHand(raised);
    }

    /**
     * Whether the device is the local device including main device, usb device and rtmp device
     */
    public boolean isLocalDevice(String deviceId) {
        // Rejects null and empty ids before any lookup, so an empty id never matches a device.
        if (deviceId == null || deviceId.isEmpty()) {
            return false;
        }

        if (isMainDevice(deviceId)) {
            return true;
        }

        // Keys are rebuilt from each stored device with buildDeviceKey, the same way updateCameras
        // built them.
        for (UsbDeviceBean bean : usbDevices) {
            String key = buildDeviceKey(bean.getDevice());
            if (key.equals(deviceId)) {
                return true;
            }
        }

        String userId = user.getUserId();
        for (RtmpDeviceBean bean : rtmpDevices) {
            String key = bean.getKey();
            // For user "u1" and key "k9" the expected id is "rtmptt-u1k9". Beans with a null or
            // empty key never match.
            if (key != null && !key.isEmpty() && deviceId.equals("rtmptt-" + userId + key)) {
                return true;
            }
        }

        return false;
    }

    public JSONObject toUserJson() {
        JSONObject json = new JSONObject();

        // A JSONException is only printed, so the caller may receive a partly filled object.
        try {
            json.put("userId", user.getUserId());
            json.put("properties", getJsonProperties());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    //endregion

    //region Cameras
    void updateCameras(List<UsbDeviceBean> usbDeviceBeans, List<RtmpDeviceBean> rtmpDeviceBeans) {
        // All results are gathered in fresh collections and only swapped in at the end, so the
        // stop loops below can still compare against the previous selection.
        List<UsbDeviceBean> newUsbDeviceBeans = new ArrayList<>();
        List<CameraBean> newCamerasForName = new ArrayList<>();
        List<RtmpDeviceBean> newRtmpDeviceBeans = new ArrayList<>();
        android.util.ArrayMap<String, RtmpDeviceBean> newRtmpMap = new android.util.ArrayMap<>();

        //region 合并新旧摄像头列表
        if (user.hasMainCamera()) {
            CameraBean cb = new CameraBean(user.getMainDeviceId());
            cb.setCameraName(user.getNickName());
            // Only the main camera entry carries the enabled flag; the other entries keep
            // CameraBean's default.
            cb.setEnable(user.isCameraEnabled());
            cb.setPaused(user.isMainCameraPaused());
            newCamerasForName.add(cb);
        }

        if (user.hasExtraCamera()) {
            CameraBean cb = new CameraBean(user.getExtraCameraDeviceId());
            cb.setCameraName(user.getExtraCameraName());
            cb.setPaused(user.isExtraCameraPaused());
            newCamerasForName.add(cb);
        }

        if (user.hasExtraUsbCamera()) {
            CameraBean cb = new CameraBean(user.getExtraUsbCameraDeviceId());
            cb.setCameraName(user.getExtraUsbCameraName());
            cb.setPaused(user.isExtraUsbCameraPaused());
            newCamerasForName.add(cb);
        }

        for (UsbDeviceBean bean : usbDeviceBeans) {
            // The checked flag becomes the selected flag: checked devices are kept and named,
            // unchecked ones are deselected.
            if (bean.isChecked()) {
                bean.setSelected(true);
                newUsbDeviceBeans.add(bean);

                CameraBean cameraBean = new CameraBean(buildDeviceKey(bean.getDevice()));
                cameraBean.setCameraName(bean.getVideoName());
                newCamerasForName.add(cameraBean);
            } else {
                bean.setSelected(false);
            }
        }

        // Each previously selected USB device missing from the new selection has its capture
        // stopped. contains compares with equals, so bean equality decides what counts as the same
        // device.
        for (UsbDeviceBean bean : usbDevices) {
            if (!newUsbDeviceBeans.contains(bean)) {
                MediaManager.getInstance().stopUsbCapture(bean);
            }
        }
        //endregion

        //region Rtmp设备同 usb 摄像头
        for (RtmpDeviceBean bean : rtmpDeviceBeans) {
            if (bean.isChecked()) {
                bean.setSelected(true);
                newRtmpDeviceBeans.add(bean);

                CameraBean cameraBean = new CameraBean("rtmptt-" + user.getUserId() + bean.getKey());
                cameraBean.setCameraName(bean.getName());
                newCamerasForName.add(cameraBean);

                // The map is keyed by the same "rtmptt-" id given to the camera entry, so capture
                // lookups and camera names line up.
                newRtmpMap.put(cameraBean.getVideoDeviceId(), bean);

                android.util.Log.i("MuRtmpOpen", "updateCameras addRtmpCam vid=" + cameraBean.getVideoDeviceId() + " key=" + bean.getKey() + " name=" + bean.getName() + " captureNull=" + (MediaManager.getInstance().getCapture(cameraBean.getVideoDeviceId()) == null));
            } else {
                bean.setSelected(false);
            }
        }

        for (RtmpDeviceBean bean : rtmpDevices) {
            if (!newRtmpDeviceBeans.contains(bean)) {
                String videoDeviceId = "rtmptt-" + user.getUserId() + bean.getKey();
                android.util.Log.i("MuRtmpOpen", "updateCameras unplayRtmp vid=" + videoDeviceId + " key=" + bean.getKey());
                MediaManager.getInstance().stopCapture(videoDeviceId);
                MediaManager.getInstance().unpublishCapture(videoDeviceId);
                MediaManager.getInstance().detachSurface(videoDeviceId);
            }
        }
        //endregion

        user.setCamerasForName(newCamerasForName);
        // The whole RTMP map is replaced rather than merged, so devices that are no longer checked
        // disappear from it.
        user.setRtmpDeviceBeanMap(newRtmpMap);

        // sync usbDeviceBeans
        usbDevices = newUsbDeviceBeans;
        // The lists are reassigned last because the loops above must still iterate over the
        // previous selection.
        rtmpDevices = newRtmpDeviceBeans;
    }
    //endregion

    //region Properties
    public void updateDeviceControls(Map<String, DeviceControlBean> deviceControlBeans) {
        user.updateDeviceControls(deviceControlBeans);
    }

    public void setCameraEnabled(boolean enable) {
        user.setCameraEnable(enable);
    }
    //endregion

    //region Getter
    protected LocalUser getUser() {
        return user;
    }

    public String getUserId() {
        return user.getUserId();
    }

    public String getNickName() {
        return user.getNickName();
    }

    public boolean hasExtraCamera() {
        return user.hasExtraCamera();
    }

    public boolean hasExtraUsbCamera() {
        return user.hasExtraUsbCamera();
    }

    public boolean hasMainCamera() {
        return user.hasMainCamera();
    }

    public boolean isChainMan() {
        return user.isChainMan();
    }

    public boolean isHideUser() {
        return user.isHideUser();
    }

    public boolean isSpeaker() {
        return user.isSpeaker();
    }

    /**
     * No mute-chat state reaches this client, so sending chat is never forbidden.
     */
    public boolean isMessageForbidden() {
        return false;
    }

    public JSONObject getJsonProperties() {
        return user.toJsonProperties();
    }
    //endregion
}
