/*
 * Wraps the WebRTC Camera2 capturer as a CaptureSource of kind CAMERA, resolving a device name
 * through an enumerator built on the given Context. The create factory chooses between two
 * lookups, builds the capturer, and records the requested size and frame rate for the getters to
 * report. The camera control overrides only forward to the Camera2Capturer methods of the same
 * name.
 */
package app.capture;

import android.content.Context;

import video.CaptureSource;
import video.VideoStream;

import org.webrtc.Camera2Capturer;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;

public final class Camera2Source extends Camera2Capturer implements CaptureSource {

    private int frameRate;
    private int height;
    private int width;


    /**
     * Private so instances come only from create; no events handler is passed to the parent.
     */
    private Camera2Source(String cameraName, Context context) {
        super(context, cameraName, null);
    }


    /**
     * Scans every device without stopping, so the last back-facing name wins: with back cameras
     * "0" and "2", "2" is returned. With no back camera it falls back to the first device, and an
     * empty device list throws at that index.
     */
    private static String findBackCameraName(Context context) {
        CameraEnumerator enumerator = new Camera2Enumerator(context);

        String cameraName = null;
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isBackFacing(name)) {
                cameraName = name;
            }
        }

        if (cameraName == null) {
            cameraName = enumerator.getDeviceNames()[0];
        }
        return cameraName;
    }


    /**
     * Returns the first device facing the requested way, else the first device overall, so the
     * front flag is only a preference. An empty device list throws at the index-zero fallback.
     */
    private static String findCameraName(Context context, boolean front) {

        CameraEnumerator enumerator = new Camera2Enumerator(context);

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
     * The back flag takes precedence, and front is read only when back is false, so back and front
     * both true still yield a back camera.
     */
    public static Camera2Source create(int width, int height, int frameRate, boolean front, boolean back, Context context) {

        String cameraName = back ?
                findBackCameraName(context)
                : findCameraName(context, front);

        Camera2Source capture = new Camera2Source(cameraName, context);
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
