/* Stand-in for WebRTC's org.webrtc.CameraEnumerator: the cameras a capturer can open. */
package org.webrtc;

/**
 * WebRTC's interface also declares getSupportedFormats and createCapturer.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);
}
