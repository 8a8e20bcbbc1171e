/*
 * Stand-in for the RTC conference SDK's capture source: a capturer that tells its kind, size and
 * frame rate. The camera controls do nothing by default (camera sources inherit working ones from
 * org.webrtc.Camera1Capturer/Camera2Capturer).
 */
package video;

import org.webrtc.VideoCapturer;

public interface CaptureSource extends VideoCapturer {
    VideoStream.Sources.CaptureKind getType();

    int getFrameRate();

    int getWidth();

    int getHeight();

    default boolean zoomCamera(float factor) {
        return false;
    }

    default boolean focusCamera(float x, float y, int width, int height) {
        return false;
    }

    default boolean exposureCamera(int level) {
        return false;
    }

    default void lockCameraFocus(boolean lock) {
    }

    default void lockCameraExposure(boolean lock) {
    }

    default void setLight(boolean on) {
    }
}
