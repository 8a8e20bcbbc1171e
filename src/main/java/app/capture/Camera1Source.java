/*
 * Wraps the WebRTC Camera1 capturer as a CaptureSource of kind CAMERA. The static create factory
 * picks a device by facing through findCameraName, builds the capturer, and records the requested
 * width, height and frame rate for the getters to report; the capturer itself is not handed these
 * values here. The camera control overrides only forward to the Camera1Capturer methods of the
 * same name.
 */
package app.capture;

import video.CaptureSource;
import video.VideoStream;

import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;

public final class Camera1Source extends Camera1Capturer implements CaptureSource {

    private int frameRate;
    private int height;
    private int width;

    /**
     * Private so instances come only from create; no events handler is passed to the parent.
     */
    private Camera1Source(String cameraName, boolean captureToTexture) {
        super(cameraName, null, captureToTexture);
    }




    /**
     * Returns the first device whose facing matches the front flag, else the first device of any
     * facing. For devices "0" (back) and "1" (front) with front true, "0" is skipped and "1" is
     * returned. An empty device list throws at the index-zero fallback.
     */
    private static String findCameraName(boolean captureToTexture, boolean front) {

        CameraEnumerator enumerator = new Camera1Enumerator(captureToTexture);

        String cameraName = null;

        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name) && front) {
                cameraName = name;
                break;
            }


            if (enumerator.isBackFacing(name) && !front) {
                cameraName = name;
                break;
            }
        }

        if (cameraName == null) {
            cameraName = enumerator.getDeviceNames()[0];
        }
        return cameraName;
    }

    /**
     * captureToTexture is used both to enumerate devices and to build the capturer.
     */
    public static Camera1Source create(int width, int height, int frameRate, boolean captureToTexture,
                                       boolean front) {

        String cameraName = findCameraName(captureToTexture, front);

        Camera1Source capture = new Camera1Source(cameraName, captureToTexture);
        capture.width = width;
        capture.height = height;
        capture.frameRate = frameRate;

        return capture;
    }

    @Override
    public VideoStream.Sources.CaptureKind getType() {
        return VideoStream.Sources.CaptureKind.CAMERA;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public boolean exposureCamera(int i) {
        return super.exposureCamera(i);
    }

    @Override
    public boolean focusCamera(float v, float v1, int i, int i1) {
        return super.focusCamera(v, v1, i, i1);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void lockCameraExposure(boolean b) {
        super.lockCameraExposure(b);
    }

    @Override
    public void lockCameraFocus(boolean b) {
        super.lockCameraFocus(b);
    }

    @Override
    public void setLight(boolean b) {
        super.setLight(b);
    }

    @Override
    public boolean zoomCamera(float v) {
        return super.zoomCamera(v);
    }
}
