/*
 * Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper. No GL texture here: it only hands out a
 * SurfaceTexture for capturers that want a Surface to draw into.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    private SurfaceTexture surfaceTexture;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // Both arguments are ignored; WebRTC's helper starts a thread of this name with its own
        // EGL context.
        return new SurfaceTextureHelper();
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
        return surfaceTexture;
    }

    public synchronized void dispose() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
