/*
 * Stand-in for WebRTC's org.webrtc.Camera1Enumerator. The stand-in device has one back and one
 * front camera, named as the camera1 API names them.
 */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    /**
     * Fixed names here; WebRTC's enumerator asks the device's camera API.
     */
    private static final String[] NAMES = {
            "Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};

    public Camera1Enumerator() {
        this(true);
    }

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return NAMES[1].equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return NAMES[0].equals(deviceName);
    }
}
