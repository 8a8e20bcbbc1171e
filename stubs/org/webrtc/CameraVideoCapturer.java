/* Stand-in for WebRTC's org.webrtc.CameraVideoCapturer: a camera capturer that can switch cameras. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * WebRTC's handler also has onCameraDisconnected, onCameraFreezed and onFirstFrameAvailable.
     */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
