/*
 * Models one meeting participant: identity, nickname, device type, role, a combined microphone and
 * camera state, audio level and audio state, avatar, camera list, per-device PTZ control settings
 * and video marks. updateProperties fills most fields from a participant properties JSON, and
 * toJsonProperties writes a subset of them back. Device control lookups consult deviceControlMap
 * before rtmpDeviceBeanMap. Marks are kept in two maps keyed by video device id, an initial set
 * and a later set, which the query and removal methods treat together. Equality and hashing use
 * only userId.
 */
package info.emm.weiyicloud.user;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.meeting.LogHelper;
import app.meeting.MeetingManager;

import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.RtmpDeviceBean;
import info.emm.weiyicloud.model.VideoMarkBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 参会人信息类
 *
 */

public class WyUser  implements AudioStates {
    private static final String TAG = "WyUser";
    private String userId;
    private String username;
    private String deviceType;
    /**
     * hasMicrophone is true for 1 and 3 and hasCamera for 2 and 3, so 0 means neither and 3 means
     * both.
     */
    private int state = 0;
    private int audioLevel = 0;
    private String role = "presenter";
    private String properties;
    /**
     * setCamerasForName replaces the list wholesale, but updateProperties clears and refills it in
     * place, so a list passed to the setter is itself modified by a later update.
     */
    protected List<CameraBean> camerasForName = new ArrayList<>();
    /**
     * Filled only from videoControlSettings in updateProperties; takes priority over
     * rtmpDeviceBeanMap in getControlType and getPtzId.
     */
    protected ArrayMap<String, DeviceControlBean> deviceControlMap = new ArrayMap<>();
    protected ArrayMap<String, RtmpDeviceBean> rtmpDeviceBeanMap = new ArrayMap<>();

    /**
     * Each mark map maps a video device id to a list of VideoMarkBean. A list is created on its
     * first add and may stay in the map empty after removals.
     */
    private Map<String, List> videoMarkData = new HashMap<>();
    private Map<String, List> videoMarkInitData = new HashMap<>();
    /**
     * Guarded by synAudio in both checkAudio and onAudioState.
     */
    private transient int audioState = 0;
    final transient Object synAudio = new Object();
    private boolean raiseHand = false;
    private String avatarUrl = "";

    /**
     * Set by setAudioLevel and cleared by getAudioLevel, so isAudioLevelChanged reports whether a
     * level arrived since the last read.
     */
    private boolean audioLevelChanged = false;

    public static final String PC = "pc";
    public static final String ANDROID = "Android";
    public static final String IOS = "Ios";
    public static final String TV = "TV";

    /**
     * Appends to the list for videoDeviceId, creating and storing the list on first use;
     * duplicates are not filtered. The init variant below does the same on the other map.
     */
    public void addVideoMarkData(String videoDeviceId, String userId, String content) {
        List<VideoMarkBean> videoMarkBeans;
        if (!videoMarkData.containsKey(videoDeviceId)) {
            videoMarkBeans = new ArrayList<>();
            videoMarkData.put(videoDeviceId, videoMarkBeans);
        } else {
            videoMarkBeans = videoMarkData.get(videoDeviceId);
        }
        videoMarkBeans.add(new VideoMarkBean(userId, content));
    }

    public void addVideoMarkInitData(String videoDeviceId, String userId, String content) {
        List<VideoMarkBean> videoMarkBeans;
        if (!videoMarkInitData.containsKey(videoDeviceId)) {
            videoMarkBeans = new ArrayList<>();
            videoMarkInitData.put(videoDeviceId, videoMarkBeans);
        } else {
            videoMarkBeans = videoMarkInitData.get(videoDeviceId);
        }
        videoMarkBeans.add(new VideoMarkBean(userId, content));
    }

    @Override
    public boolean checkAudio(int state) {
        synchronized (synAudio) {
            return audioState == state;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        WyUser wyUser = (WyUser) object;
        return Objects.equals(userId, wyUser.userId);
    }

    /**
     * Reading the level clears the changed flag, so if several consumers poll isAudioLevelChanged,
     * only the first to call this sees the change.
     */
    public int getAudioLevel() {
        audioLevelChanged = false;
        return audioLevel;
    }

    /**
     * Returns the trimmed URL unchanged when it starts with http. Otherwise it prefixes the host
     * URL and /n1/api, adding a slash only when the path lacks one. Example: "/a.png" and "a.png"
     * both become <host>/n1/api/a.png, and an invalid value gives an empty string.
     */
    public String getAvatarUrl() {
        if (!hasValidAvatarUrl()) {
            return "";
        }
        String trimmed = avatarUrl.trim();
        if (trimmed.startsWith("http")) {
            return trimmed;
        }
        if (trimmed.startsWith("/")) {
            return MeetingManager.getInstance().getHostUrl() + "/n1/api" + trimmed;
        }
        return MeetingManager.getInstance().getHostUrl() + "/n1/api/" + trimmed;
    }

    public List<CameraBean> getCamerasForName() {
        return camerasForName;
    }

    /**
     * An entry in deviceControlMap wins with its own type. An RTMP entry yields "PTZ" only when
     * both its ptzId and ptzToken are non-null and non-empty. Anything else gives an empty string.
     */
    public String getControlType(String videoDeviceId) {
        if (deviceControlMap.containsKey(videoDeviceId)) {
            return deviceControlMap.get(videoDeviceId).getType();
        } else if (rtmpDeviceBeanMap.containsKey(videoDeviceId)
                && rtmpDeviceBeanMap.get(videoDeviceId).ptzId != null && !rtmpDeviceBeanMap.get(videoDeviceId).ptzId.isEmpty()
                && rtmpDeviceBeanMap.get(videoDeviceId).ptzToken != null && !rtmpDeviceBeanMap.get(videoDeviceId).ptzToken.isEmpty()) {
            return "PTZ";
        } else {
            return "";
        }
    }

    /**
     * Returns null when the index is at or beyond the list size, or when the list is null.
     */
    public String getDeviceId(int index) {
        if (camerasForName != null && camerasForName.size() > index) {
            return camerasForName.get(index).getVideoDeviceId();
        }
        return null;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getNickName() {
        return username;
    }

    public String getProperties() {
        return properties;
    }

    /**
     * Uses the same lookup order as getControlType, but returns an RTMP entry's ptzId without
     * checking that it is non-empty.
     */
    public String getPtzId(String videoDeviceId) {
        if (deviceControlMap.containsKey(videoDeviceId)) {
            return deviceControlMap.get(videoDeviceId).getPtzId();
        } else if (rtmpDeviceBeanMap.containsKey(videoDeviceId)) {
            return rtmpDeviceBeanMap.get(videoDeviceId).ptzId;
        } else {
            return "";
        }
    }

    /**
     * Reads only rtmpDeviceBeanMap; a ptzToken parsed from videoControlSettings lives in
     * deviceControlMap and is not returned here.
     */
    public String getPtzToken(String videoDeviceId) {
        if (rtmpDeviceBeanMap.containsKey(videoDeviceId)) {
            return rtmpDeviceBeanMap.get(videoDeviceId).ptzToken;
        } else {
            return "";
        }
    }

    public String getRole() {
        return role;
    }

    public int getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * For an unknown device, returns a fresh list that is not stored, so adding to it records
     * nothing; addVideoMarkData is the way to store a mark.
     */
    public List<VideoMarkBean> getVideoMarkData(String videoDeviceId) {
        if (!videoMarkData.containsKey(videoDeviceId)) {
            return new ArrayList<>();
        }
        return videoMarkData.get(videoDeviceId);
    }

    public List<VideoMarkBean> getVideoMarkInitData(String videoDeviceId) {
        if (!videoMarkInitData.containsKey(videoDeviceId)) {
            return new ArrayList<>();
        }
        return videoMarkInitData.get(videoDeviceId);
    }

    public boolean hasCamera() {
        return state == 2 || state == 3;
    }

    /**
     * True when either map holds a non-empty list for the device; an empty list left behind by
     * removals counts as no data.
     */
    public boolean hasMarkData(String videoDeviceId) {
        boolean hasVideoMark = videoMarkInitData.containsKey(videoDeviceId)
                && videoMarkInitData.get(videoDeviceId).size() > 0;
        if (!hasVideoMark) {
            hasVideoMark = videoMarkData.containsKey(videoDeviceId)
                    && videoMarkData.get(videoDeviceId).size() > 0;
        }
        return hasVideoMark;
    }

    public boolean hasMicrophone() {
        return state == 1 || state == 3;
    }

    /**
     * After trimming, rejects null, blank, and the literal words null and undefined in any letter
     * case.
     */
    public boolean hasValidAvatarUrl() {
        if (TextUtils.isEmpty(avatarUrl)) {
            return false;
        }
        String trimmed = avatarUrl.trim();
        return !trimmed.isEmpty()
                && !"null".equalsIgnoreCase(trimmed)
                && !"undefined".equalsIgnoreCase(trimmed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId);
    }

    public boolean isAudioLevelChanged() {
        return audioLevelChanged;
    }

    /**
     * For a RemoteUser, audio is open when its remote audio stream has audio or an audio
     * subscription exists. For the local device the published state from MeetingManager decides,
     * and for any other user a state of 1 or 3.
     */
    public boolean isAudioOpen() {
        boolean isOpen = false;
        if (this instanceof RemoteUser) {
            RemoteUser remoteUser = (RemoteUser) this;
            if (remoteUser.getRemoteAudioStream() != null &&
                    remoteUser.getRemoteAudioStream().hasAudio()) {
                isOpen = true;
            } else if (remoteUser.getAudioSubscription() != null) {
                isOpen = true;
            }
        } else {
            if (MeetingManager.getInstance().isLocalDevice(userId)) {
                isOpen = MeetingManager.getInstance().isAudioPublished();
            } else {
                isOpen = state == 1 || state == 3;
            }
        }
        return isOpen;
    }

    public boolean isChainMan() {
        return "chairman".equals(role);
    }

    public boolean isHideUser() {
        return "stealth".equals(role);
    }

    public boolean isMobile() {
        return ANDROID.equalsIgnoreCase(deviceType) || IOS.equalsIgnoreCase(deviceType);
    }

    public boolean isRaiseHand() {
        return raiseHand;
    }

    public boolean isSpeaker() {
        return "speaker".equals(role);
    }

    public boolean isTV() {
        return TV.equalsIgnoreCase(deviceType);
    }

    @Override
    public void onAudioState(int audioState) {
        synchronized (synAudio) {
            this.audioState = audioState;
        }
    }

    public void removeAllVideoMarkData() {
        videoMarkInitData.clear();
        videoMarkData.clear();
    }

    /**
     * Keeps only the marks whose author is markUserId, in both maps. Matching beans are collected
     * first and removed afterwards, because removing from a list inside a for-each over it throws
     * ConcurrentModificationException.
     */
    public void removeAllVideoMarkDataExclude(String markUserId) {
        for (List<VideoMarkBean> temp : videoMarkInitData.values()) {
            List<VideoMarkBean> removed = new ArrayList<>();
            for (VideoMarkBean bean : temp) {
                if (!bean.getMarkUserId().equals(markUserId)) {
                    removed.add(bean);
                }
            }
            temp.removeAll(removed);
        }

        for (List<VideoMarkBean> temp : videoMarkData.values()) {
            List<VideoMarkBean> removed = new ArrayList<>();
            for (VideoMarkBean bean : temp) {
                if (!bean.getMarkUserId().equals(markUserId)) {
                    removed.add(bean);
                }
            }
            temp.removeAll(removed);
        }
    }

    /**
     * The inverse of removeAllVideoMarkDataExclude: drops every mark authored by markUserId from
     * both maps and leaves the lists in place even when they become empty.
     */
    public void removeVideoMarkData(String markUserId) {
        for (List<VideoMarkBean> temp : videoMarkInitData.values()) {
            List<VideoMarkBean> removed = new ArrayList<>();
            for (VideoMarkBean bean : temp) {
                if (bean.getMarkUserId().equals(markUserId)) {
                    removed.add(bean);
                }
            }
            temp.removeAll(removed);
        }

        for (List<VideoMarkBean> temp : videoMarkData.values()) {
            List<VideoMarkBean> removed = new ArrayList<>();
            for (VideoMarkBean bean : temp) {
                if (bean.getMarkUserId().equals(markUserId)) {
                    removed.add(bean);
                }
            }
            temp.removeAll(removed);
        }
    }

    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
        this.audioLevelChanged = true;
    }

    public void setAvatarUrl(String url) {
        this.avatarUrl = url == null ? "" : url;
    }

    public void setCamerasForName(List<CameraBean> camerasForName) {
        this.camerasForName = camerasForName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Keeps the microphone part of state and sets the camera part. Example: state 1 with true
     * gives 3, state 3 with false gives 1, and state 0 with true gives 2.
     */
    public void setHasCamera(boolean hasCamera) {
        setState(hasMicrophone() ? hasCamera ? 3 : 1 : hasCamera ? 2 : 0);
    }

    public void setNickName(String name) {
        this.username = name;
    }

    public void setRaiseHand(boolean flag) {
        raiseHand = flag;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setRtmpDeviceBeanMap(ArrayMap<String, RtmpDeviceBean> rtmpDeviceBeanMap) {
        this.rtmpDeviceBeanMap = rtmpDeviceBeanMap;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Writes username, deviceType, state, role, each camera's name and id, and the ids of paused
     * cameras; avatar, control settings and isForbidDefaultVideo are not included. On a
     * JSONException the partly filled object is still returned.
     */
    public JSONObject toJsonProperties() {
        JSONObject object = new JSONObject();
        try {
            object.put("username", username);
            object.put("deviceType", deviceType);
            object.put("state", state);
            object.put("role", role);
            JSONArray camerasForName = new JSONArray();
            JSONArray pauseVideos = new JSONArray();
            for (CameraBean bean : this.camerasForName) {
                JSONObject temp = new JSONObject();
                temp.put("cameraName", bean.getCameraName());
                temp.put("videoDeviceId", bean.getVideoDeviceId());

                camerasForName.put(temp);
                if (bean.isPaused()) {
                    pauseVideos.put(bean.getVideoDeviceId());
                }
            }
            object.put("camerasForName", camerasForName);
            object.put("pauseVideos", pauseVideos);
        } catch (JSONException e) {
            e.printStackTrace();
            LogHelper.w(TAG, "toJson: " + e.getMessage());
        }

        return object;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"userId\":\"").append(userId).append('\"');
        sb.append(",\"username\":\"").append(username).append('\"');
        sb.append(",\"deviceType\":\"").append(deviceType).append('\"');
        sb.append(",\"state\":").append(state);
        sb.append(",\"role\":\"").append(role).append('\"');
        sb.append(",\"camerasForName\":\"").append(camerasForName).append('\"');
        sb.append('}');
        return sb.toString();
    }

    /**
     * The raw JSON is stored in properties before parsing. username, deviceType, state and role
     * are required; a missing one throws to the caller and leaves the fields assigned before it
     * already updated.
     */
    public void updateProperties(JSONObject jsonObject) throws JSONException {
        LogHelper.i(TAG, "updateProperties: " + jsonObject.toString());
        properties = jsonObject.toString();
        username = jsonObject.getString("username");
        deviceType = jsonObject.getString("deviceType");
        state = jsonObject.getInt("state");
        role = jsonObject.getString("role");
        try {
            // Holds the text of the pauseVideos array; a camera is marked paused when its id
            // occurs within this text.
            String pauseVideo = "";
            if (jsonObject.has("pauseVideos")) {
                JSONArray pauseArray = jsonObject.getJSONArray("pauseVideos");
                if (pauseArray != null) {
                    pauseVideo = pauseArray.toString();
                }
            }
            // deviceControlMap is cleared only when videoControlSettings is present, so an update
            // without it keeps the previous settings. Each listed key must exist in every entry,
            // or the exception ends the rest of the update.
            if (jsonObject.has("videoControlSettings")) {
                JSONArray videoControlSettings = jsonObject.getJSONArray("videoControlSettings");
                deviceControlMap.clear();
                if (videoControlSettings != null) {
                    for (int i = 0; i < videoControlSettings.length(); i++) {
                        JSONObject obj = videoControlSettings.getJSONObject(i);
                        String videoDeviceId = obj.getString("videoDeviceId");
                        String ptzId = obj.getString("ptzId");
                        String ptzToken = obj.getString("ptzToken");
                        String snId = obj.getString("snId");
                        String snPwd = obj.getString("snPwd");
                        String mode = obj.getString("mode");
                        String type = obj.getString("type");
                        String usbId = obj.getString("usbId");
                        // Accepts a boolean, a number (non-zero means true) or the string "true"
                        // or "1", ignoring case and surrounding spaces; any other type leaves
                        // false. Example: " TRUE " becomes true and 0 becomes false.
                        boolean allowBeikong = false;
                        Object allowBeikongValue = obj.get("allowBeikong");
                        if (allowBeikongValue instanceof Boolean) {
                            allowBeikong = (Boolean) allowBeikongValue;
                        } else if (allowBeikongValue instanceof Number) {
                            allowBeikong = ((Number) allowBeikongValue).intValue() != 0;
                        } else if (allowBeikongValue instanceof String) {
                            String rawValue = ((String) allowBeikongValue).trim().toLowerCase();
                            allowBeikong = "true".equals(rawValue) || "1".equals(rawValue);
                        }
                        boolean allowAutoBeikong = false;
                        Object allowAutoBeikongValue = obj.get("allowAutoBeikong");
                        if (allowAutoBeikongValue instanceof Boolean) {
                            allowAutoBeikong = (Boolean) allowAutoBeikongValue;
                        } else if (allowAutoBeikongValue instanceof Number) {
                            allowAutoBeikong = ((Number) allowAutoBeikongValue).intValue() != 0;
                        } else if (allowAutoBeikongValue instanceof String) {
                            String rawValue = ((String) allowAutoBeikongValue).trim().toLowerCase();
                            allowAutoBeikong = "true".equals(rawValue) || "1".equals(rawValue);
                        }

                        DeviceControlBean deviceControlBean = new DeviceControlBean(usbId, ptzId, ptzToken, snId, snPwd, videoDeviceId, mode, type, allowBeikong, allowAutoBeikong);
                        deviceControlMap.put(videoDeviceId, deviceControlBean);
                    }
                }
            }

            // A missing camerasForName throws here, which skips the camera list,
            // isForbidDefaultVideo and avatarUrl steps but keeps the control settings parsed
            // above.
            JSONArray camerasForName = jsonObject.getJSONArray("camerasForName");
            this.camerasForName.clear();

            if (camerasForName != null) {
                for (int i = 0; i < camerasForName.length(); i++) {
                    JSONObject obj = camerasForName.getJSONObject(i);
                    String videoDeviceId = obj.getString("videoDeviceId");
                    String cameraName = obj.getString("cameraName");
                    CameraBean bean = new CameraBean(videoDeviceId);
                    bean.setCameraName(cameraName);
                    if (pauseVideo.contains(videoDeviceId)) {
                        bean.setPaused(true);
                    }
                    this.camerasForName.add(bean);
                }
            }

            // Applies only to the first camera: the string "1" disables it; otherwise the value is
            // read as a boolean and true disables it.
            if (jsonObject.has("isForbidDefaultVideo") && this.camerasForName.size() > 0) {
                if (jsonObject.getString("isForbidDefaultVideo").equals("1")) {
                    this.camerasForName.get(0).setEnable(false);
                } else {
                    this.camerasForName.get(0).setEnable(!jsonObject.getBoolean("isForbidDefaultVideo"));
                }
            }

            // Overwrites the avatar only when the key is present; hasValidAvatarUrl still filters
            // whatever value is stored.
            if (jsonObject.has("avatarUrl")) {
                avatarUrl = jsonObject.optString("avatarUrl", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
