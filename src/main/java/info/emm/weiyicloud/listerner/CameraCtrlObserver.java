/*
 * A callback contract for device control: switching camera and audio on or off, zoom, light,
 * exposure and focus with their locks, pan-tilt, bandwidth rate, volume and screen-off.
 */
package info.emm.weiyicloud.listerner;

public interface CameraCtrlObserver {
    void setCameraEnable(boolean enable);
    void setAudioEnable(boolean enable);
    void setCameraZoom(int value);
    void setCameraLight(boolean enable);
    void setCameraExposure(boolean enable);
    void lockCameraExposure(boolean lock);
    void setCameraFocus(int x, int y, int width, int height);
    void lockCameraFocus(boolean flag);
    void setBand(int rate);
    void setVolume(int value);
    void setPanTilt(int pan, int tilt, boolean anim);
    void resetPanTilt();
    void setScreenOff(boolean flag);
}
