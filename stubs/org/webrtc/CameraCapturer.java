/*
 * Stand-in for WebRTC's org.webrtc.CameraCapturer (base of Camera1Capturer and Camera2Capturer),
 * with the camera controls of the patched build the code calls (zoom, focus, exposure, their
 * locks, torch). The camera is a PatternCapturer; the controls change what it draws.
 */
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

abstract class CameraCapturer implements CameraVideoCapturer {
    static final float MAX_ZOOM = 8f;
    static final int MIN_EXPOSURE = -4;
    static final int MAX_EXPOSURE = 4;

    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private final PatternCapturer device = new PatternCapturer(128, 128, false);
    private volatile String cameraName;
    private CapturerObserver observer;
    private float zoom = 1f;
    private boolean focusLocked;
    private boolean exposureLocked;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
        tint();
    }

    // The back camera's picture is tinted blue, the front camera's red.
    private void tint() {
        if (enumerator.isFrontFacing(cameraName)) {
            device.setTint(110, 170);
        } else {
            device.setTint(170, 110);
        }
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        observer = capturerObserver;
        device.initialize(surfaceTextureHelper, applicationContext, capturerObserver);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        // WebRTC's capturer rejects an unknown name in its constructor; here it fails only at
        // start, via onCapturerStarted(false).
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Unknown camera: " + cameraName);
            }
            observer.onCapturerStarted(false);
            return;
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        device.startCapture(width, height, framerate);
    }

    @Override
    public synchronized void stopCapture() {
        if (device.isCapturing()) {
            device.stopCapture();
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        device.changeCaptureFormat(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Switches to the next camera of the enumerator while capturing. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        String error = null;
        synchronized (this) {
            if (names.length < 2) {
                error = "No camera to switch to.";
            } else if (!device.isCapturing()) {
                error = "Camera is not running.";
            } else {
                int index = Arrays.asList(names).indexOf(cameraName);
                cameraName = names[(index + 1) % names.length];
                tint();
            }
        }
        // The handler runs on the caller's thread before return; WebRTC's switch reports later
        // from the camera thread.
        if (switchEventsHandler == null) {
            return;
        }
        if (error != null) {
            switchEventsHandler.onCameraSwitchError(error);
        } else {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }

    /** Multiplies the zoom by factor (0 resets it), kept within 1..MAX_ZOOM; false when not capturing. */
    public synchronized boolean zoomCamera(float factor) {
        if (!device.isCapturing()) {
            return false;
        }
        zoom = factor == 0f ? 1f : Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        device.setZoom(zoom);
        return true;
    }

    /** Focuses on the point (x, y) of a width x height view; false when not capturing, locked or outside. */
    public synchronized boolean focusCamera(float x, float y, int width, int height) {
        return device.isCapturing() && !focusLocked && width > 0 && height > 0
                && x >= 0 && x <= width && y >= 0 && y <= height;
    }

    /** Sets the exposure compensation step; false when not capturing, locked or out of range. */
    public synchronized boolean exposureCamera(int level) {
        if (!device.isCapturing() || exposureLocked || level < MIN_EXPOSURE || level > MAX_EXPOSURE) {
            return false;
        }
        device.setExposure(level);
        return true;
    }

    public synchronized void lockCameraFocus(boolean lock) {
        focusLocked = lock;
    }

    public synchronized void lockCameraExposure(boolean lock) {
        exposureLocked = lock;
    }

    /** Torch on or off; only the back camera has one. */
    public synchronized void setLight(boolean on) {
        device.setLight(on && enumerator.isBackFacing(cameraName));
    }
}
