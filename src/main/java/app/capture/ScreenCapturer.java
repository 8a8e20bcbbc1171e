/*
 * Adapts the WebRTC Android screen capturer to CaptureSource as a SCREEN_CAST source, tracking the
 * current output size and notifying a static StopListener each time stopCapture runs.
 */
package app.capture;

import android.content.Intent;
import android.media.projection.MediaProjection;

import video.CaptureSource;
import video.VideoStream;

import org.webrtc.ScreenCapturerAndroid;

public class ScreenCapturer extends ScreenCapturerAndroid implements CaptureSource {

    /**
     * Static, so one listener is shared by every instance and replaced by each setStopListener
     * call.
     */
    private static StopListener stopListener;
    private int height;
    private int width;

    public ScreenCapturer(Intent projectionData, int width, int height) {
        // The callback adds nothing beyond the base onStop.
        super(projectionData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
            }
        });
        this.width = width;
        this.height = height;
    }

    public static void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    @Override
    public VideoStream.Sources.CaptureKind getType() {
        return VideoStream.Sources.CaptureKind.SCREEN_CAST;
    }

    @Override
    public int getFrameRate() {
        // Fixed at 30 whatever fps changeCaptureFormat was given.
        return 30;
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int fps) {
        // Stored before delegating so getWidth and getHeight report the new size.
        this.width = width;
        this.height = height;
        super.changeCaptureFormat(width, height, fps);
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
    public synchronized void stopCapture() {
        super.stopCapture();
        // Notified only after the parent has stopped; skipped while no listener is set.
        if (stopListener != null) {
            stopListener.onStopped();
        }
    }

    public interface StopListener {
        void onStopped();
    }
}
