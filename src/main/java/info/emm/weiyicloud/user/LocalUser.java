/*
 * Models the local meeting participant: its camera list, pause and enable flags, and device
 * control settings, all of which it serializes into a property JSON object. The main camera is the
 * entry at index 0 of camerasForName whose id equals deviceId. HDMI and USB extra cameras use ids
 * built by appending -HDMI or -USB to deviceId. getState and setHasCamera recompute the numeric
 * state from whether a microphone and any camera are present, so the state follows the camera
 * list. toJsonProperties reads that same list together with deviceControlMap to build the
 * properties.
 */
package info.emm.weiyicloud.user;

import android.os.Build;
import android.util.Log;

import app.meeting.MeetingManager;

import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.DeviceControlBean;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 创建本地会议用户
 * </pre>
 */
public class LocalUser extends WyUser {

    /**
     * Base id for this user's cameras; the extra ids derive from it, e.g. abc gives abc-HDMI and
     * abc-USB.
     */
    private String deviceId = "";
    private boolean hasRemarkFunc = false;
    private boolean hasExtraCamera = false; //业务定义，是否拥有HDMI设备
    private boolean hasExtraUsbCamera = false; //业务定义，是否拥有USB设备
    /**
     * JSON text; when non-empty it is parsed into the extra field, and a parse failure skips the
     * fields put after it.
     */
    private String initProperty = "";//设备额外信息
    /**
     * Empty means the name falls back to the nickname plus _HDMI.
     */
    private String extraCameraName = "";
    private String extraUsbCameraName = "";

    public LocalUser(String deviceId) {
        this.deviceId = deviceId;
        // Starts at 3 (microphone and camera); getState recomputes it on every read.
        setState(3);
    }

    /**
     * Returns the map itself, so changes made by callers show up in toJsonProperties.
     */
    public Map<String, DeviceControlBean> getDeviceControlMap() {
        return deviceControlMap;
    }

    /**
     * 获取额外摄像头ID
     */
    public String getExtraCameraDeviceId() {
        return deviceId + "-HDMI";
    }

    public String getExtraCameraName() {
        // Example: nickname Tom with no name set gives Tom_HDMI.
        if (extraCameraName.equals("")) {
            return getNickName() + "_HDMI";
        }
        return extraCameraName;
    }

    public String getExtraUsbCameraDeviceId() {
        return deviceId + "-USB";
    }

    public String getExtraUsbCameraName() {
        if (extraUsbCameraName.equals("")) {
            return getNickName() + "_USB";
        }
        return extraUsbCameraName;
    }

    /**
     * 获取摄像头ID
     */
    public String getMainDeviceId() {
        return deviceId;
    }

    /**
     * Rewrites the stored state before returning it: microphone plus camera gives 3, microphone
     * only 1, camera only 2, neither 0. Example: a microphone and an empty camera list gives 1.
     */
    @Override
    public int getState() {
        // 状态: 3 有麦克风和摄像头, 1 仅麦克风, 2 仅摄像头, 0 都没有
        if (hasMicrophone()) {
            if (hasCamera()) {
                setState(3);
            } else {
                setState(1);
            }
        } else {
            if (hasCamera()) {
                setState(2);
            } else {
                setState(0);
            }
        }
        return super.getState();
    }

    @Override
    public boolean hasCamera() {
        // Any camera counts here, extra cameras included, not only the main one.
        return !(camerasForName == null || camerasForName.size() <= 0);
    }

    public boolean hasExtraCamera() {
        return hasExtraCamera;
    }

    public boolean hasExtraUsbCamera() {
        return hasExtraUsbCamera;
    }

    public boolean hasMainCamera() {
        // The main camera is only looked for at index 0, which is where setHasCamera inserts it.
        return !(camerasForName == null || camerasForName.size() <= 0) && camerasForName.get(0).getVideoDeviceId().equals(deviceId);
    }

    public boolean isCameraEnabled() {
        // The enable flag lives on the first camera; with no cameras the user reports enabled.
        if (camerasForName != null && camerasForName.size() > 0) {
            return camerasForName.get(0).isEnabled();
        }
        return true;
    }

    public boolean isExtraCameraPaused() {
        if (camerasForName != null) {
            for (final CameraBean cameraBean : camerasForName) {
                // Matches on the derived id; returns false when no such camera is listed.
                if (cameraBean.getVideoDeviceId().equals(getExtraCameraDeviceId())) {
                    return cameraBean.isPaused();
                }
            }
        }
        return false;
    }

    public boolean isExtraUsbCameraPaused() {
        if (camerasForName != null) {
            for (final CameraBean cameraBean : camerasForName) {
                if (cameraBean.getVideoDeviceId().equals(getExtraUsbCameraDeviceId())) {
                    return cameraBean.isPaused();
                }
            }
        }
        return false;
    }

    public boolean isMainCameraPaused() {
        if (camerasForName != null) {
            for (final CameraBean cameraBean : camerasForName) {
                if (cameraBean.getVideoDeviceId().equals(deviceId)) {
                    return cameraBean.isPaused();
                }
            }
        }
        return false;
    }

    /**
     * Only the first entry is changed, whichever camera it is.
     */
    public void setCameraEnable(boolean enabled) {
        if (camerasForName != null && camerasForName.size() > 0) {
            camerasForName.get(0).setEnable(enabled);
        }
    }

    /**
     * Stops at the first camera with this id; an unknown id changes nothing.
     */
    public void setCameraPause(final String videoDeviceId, final boolean paused) {
        if (camerasForName != null) {
            for (final CameraBean cameraBean : camerasForName) {
                if (cameraBean.getVideoDeviceId().equals(videoDeviceId)) {
                    cameraBean.setPaused(paused);
                    break;
                }
            }
        }
    }

    public void setExtraCameraName(final String extraCameraName) {
        this.extraCameraName = extraCameraName;
    }

    public void setExtraUsbCameraName(final String extraUsbCameraName) {
        this.extraUsbCameraName = extraUsbCameraName;
    }

    /**
     * Adds or removes the main camera at index 0, then recomputes the state. Adding skips when the
     * main camera is already present, and that early return also skips the state update.
     */
    @Override
    public void setHasCamera(boolean hasCamera) {
        if (hasCamera) {
            // If MeetingManager reports no camera, nothing is added but the state is still
            // recomputed.
            if (MeetingManager.getInstance().hasCamera()) {
                if (!hasMainCamera()) {
                    CameraBean bean = new CameraBean(deviceId);
                    bean.setCameraName(getNickName());
                    // Inserted at index 0 so hasMainCamera, isCameraEnabled and setCameraEnable
                    // find it.
                    camerasForName.add(0, bean);
                } else return;
            }
        } else {
            if (hasMainCamera()) {
                // Removes only when the main camera heads the list; extra cameras stay.
                camerasForName.remove(0);
            }
        }

        // Same mapping as getState: 3, 1, 2 or 0.
        if (hasMicrophone()) {
            if (hasCamera()) {
                setState(3);
            } else {
                setState(1);
            }
        } else {
            if (hasCamera()) {
                setState(2);
            } else {
                setState(0);
            }
        }
    }

    public void setHasExtraCamera(final boolean hasExtraCamera) {
        this.hasExtraCamera = hasExtraCamera;
    }

    public void setHasExtraUsbCamera(final boolean hasExtraUsbCamera) {
        this.hasExtraUsbCamera = hasExtraUsbCamera;
    }

    public void setHasRemarkFunc(boolean hasRemarkFunc) {
        this.hasRemarkFunc = hasRemarkFunc;
    }

    public void setInitProperty(String initProperty) {
        this.initProperty = initProperty;
    }

    /**
     * 转换本地用户属性为JSONObject
     */
    @Override
    public JSONObject toJsonProperties() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", getNickName());
            jsonObject.put("deviceType", getDeviceType());
            jsonObject.put("state", getState());
            jsonObject.put("role", getRole());

            JSONArray camerasForNameBeans = new JSONArray();
            JSONArray pauseVideos = new JSONArray();
            JSONArray videoControlSettings = new JSONArray();
            JSONArray controlVideoOnline = new JSONArray();

            // For each camera this lists its name and id, adds the id to pauseVideos when paused,
            // and adds control settings when deviceControlMap has that id.
            for (final CameraBean cameraBean : camerasForName) {
                JSONObject cameraObj = new JSONObject();
                cameraObj.put("cameraName", cameraBean.getCameraName());
                cameraObj.put("videoDeviceId", cameraBean.getVideoDeviceId());
                cameraObj.put("deviceModel", Build.MODEL);
                camerasForNameBeans.put(cameraObj);
                if (cameraBean.isPaused()) {
                    pauseVideos.put(cameraBean.getVideoDeviceId());
                }

                if (deviceControlMap.containsKey(cameraBean.getVideoDeviceId())) {
                    final DeviceControlBean controlBean = deviceControlMap.get(cameraBean.getVideoDeviceId());
                    JSONObject controlObj = new JSONObject();
                    controlObj.put("usbId", controlBean.getId());
                    controlObj.put("videoDeviceId", controlBean.getVid());
                    controlObj.put("type", controlBean.getType());
                    controlObj.put("mode", controlBean.getMode());
                    controlObj.put("allowBeikong", controlBean.isEnabled());
                    controlObj.put("allowAutoBeikong", controlBean.isAuto());
                    controlObj.put("ptzId", controlBean.getPtzId());
                    controlObj.put("ptzToken", "");
                    controlObj.put("snId", "");
                    controlObj.put("snPwd", "");
                    videoControlSettings.put(controlObj);

                    // Only controls that have started are listed as online, together with the
                    // controlling user.
                    if (controlBean.started) {
                        JSONObject controlOnlineObj = new JSONObject();
                        controlOnlineObj.put("userId", getUserId());
                        controlOnlineObj.put("videoDeviceId", controlBean.getVid());
                        controlOnlineObj.put("controlUserId", controlBean.controller);
                        controlVideoOnline.put(controlOnlineObj);
                    }
                }
            }

            if (initProperty != null && initProperty.length() > 0) {
                jsonObject.put("extra", new JSONObject(initProperty));
            }

            // isForbidDefaultVideo is true only when a first camera exists and is disabled.
            if (camerasForName != null && camerasForName.size() > 0) {
                if (!camerasForName.get(0).isEnabled()) {
                    jsonObject.put("isForbidDefaultVideo", true);
                } else {
                    jsonObject.put("isForbidDefaultVideo", false);
                }
            } else {
                jsonObject.put("isForbidDefaultVideo", false);
            }

            // A null avatar is sent as an empty string.
            jsonObject.put("avatarUrl", getAvatarUrl() != null ? getAvatarUrl() : "");
            jsonObject.put("camerasForName", camerasForNameBeans);
            jsonObject.put("pauseVideos", pauseVideos);
            jsonObject.put("hasRemarkFunc", hasRemarkFunc);

            jsonObject.put("videoControlSettings", videoControlSettings);
            jsonObject.put("controlVideoOnline", controlVideoOnline);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("USB", "xxx toJsonProperties: " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * Replaces every entry rather than merging, so a key missing from deviceControls loses its
     * settings.
     */
    public void updateDeviceControls(final Map<String, DeviceControlBean> deviceControls) {
        deviceControlMap.clear();
        deviceControlMap.putAll(deviceControls);
    }
}
