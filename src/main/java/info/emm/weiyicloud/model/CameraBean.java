package info.emm.weiyicloud.model;

import java.util.Objects;

/**
 * One named camera of a participant. Equality and hashing use only the video device id, so a bean
 * built from a bare id matches the user's camera with that id.
 */
public class CameraBean {
    /**
     * Final because equals and hashCode use only this id; changing it would lose the bean inside
     * hash sets and maps.
     */
    private final String videoDeviceId;
    private String cameraName;
    /**
     * A new camera starts enabled and not paused.
     */
    private boolean enable = true;
    private boolean paused = false;

    public CameraBean(String videoDeviceId) {
        this.videoDeviceId = videoDeviceId;
    }

    public String getVideoDeviceId() {
        return videoDeviceId;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public boolean isEnabled() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraBean)) {
            return false;
        }
        // Two beans whose ids are both null are equal.
        return Objects.equals(videoDeviceId, ((CameraBean) o).videoDeviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(videoDeviceId);
    }

    @Override
    public String toString() {
        // A name that was never set prints as null inside the quotes.
        return "{\"videoDeviceId\":\"" + videoDeviceId + "\",\"cameraName\":\"" + cameraName + "\"}";
    }
}
