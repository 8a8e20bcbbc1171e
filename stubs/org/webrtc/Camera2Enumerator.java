/*
 * Stand-in for WebRTC's org.webrtc.Camera2Enumerator. The stand-in device has one back and one
 * front camera, with the camera2 API's ids "0" and "1".
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    /**
     * Fixed ids, context ignored; WebRTC's enumerator asks CameraManager.
     */
    private static final String[] NAMES = {"0", "1"};

    public Camera2Enumerator(Context context) {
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
