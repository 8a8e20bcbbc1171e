/*
 * Holds one RTMP device's identity (number, stream and play URLs, name, key) plus public control
 * and playback flags and private UI selection flags. The key is derived from the last path segment
 * of the stream URL whenever no key is supplied, and again each time the stream URL is set to a
 * non-empty value. Equality and hashing use only the key, so two beans with the same key count as
 * the same device in sets and maps, whatever their other fields hold.
 */
package info.emm.weiyicloud.model;

import java.util.Objects;

/**
 * RTMP设备信息封装
 */
public class RtmpDeviceBean implements Cloneable {
    public String controller;
    public boolean isControlled;
    public String  ptzId;
    public String  ptzToken;
    public boolean isPlaying;
    private String number;
    private String streamUrl;
    private String playUrl;
    private String name;
    private String key;
    private boolean isSelected;
    private boolean isChecked;

    public RtmpDeviceBean(String number, String streamUrl, String playUrl, String name, String key) {
        this.number = number;
        this.streamUrl = streamUrl;
        this.playUrl = playUrl;
        this.name = name;
        this.key = key;
        if ((key == null || key.isEmpty()) && (streamUrl != null && !streamUrl.isEmpty())) {
            this.key = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
        }
    }

    @Override
    public RtmpDeviceBean clone() {
        try {
            // Object.clone copies every field as is; all fields are Strings or primitives, so the
            // copy shares no mutable state with this bean.
            RtmpDeviceBean result = (RtmpDeviceBean) super.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RtmpDeviceBean that = (RtmpDeviceBean) o;
        // Only the key is compared, so beans that differ in name or URLs but share a key are
        // equal.
        return Objects.equals(key, that.key);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals; changing the key through setKey or setStreamUrl
        // changes this hash, so do not do it while the bean sits in a hash-based collection.
        return Objects.hash(key);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
        // Unlike the constructor, this overwrites any existing key, even one set through setKey; a
        // null or empty URL leaves the key unchanged.
        if (streamUrl != null && !streamUrl.isEmpty()) {
            this.key = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
        }
    }
}
