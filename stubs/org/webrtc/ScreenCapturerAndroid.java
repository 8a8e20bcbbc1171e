/*
 * Stand-in for WebRTC's org.webrtc.ScreenCapturerAndroid. There is no media projection here: the
 * screen is a PatternCapturer that delivers frames of the asked size while capturing.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final PatternCapturer screen = new PatternCapturer(128, 128, true);

    /**
     * Both arguments are ignored in this stub, whereas WebRTC keeps them to obtain the
     * MediaProjection and to report when it stops.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        screen.initialize(surfaceTextureHelper, applicationContext, capturerObserver);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        screen.startCapture(width, height, framerate);
    }

    @Override
    public synchronized void stopCapture() {
        screen.stopCapture();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        screen.changeCaptureFormat(width, height, framerate);
    }

    @Override
    public synchronized void dispose() {
        screen.dispose();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
