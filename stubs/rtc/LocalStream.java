/*
 * Stand-in for the RTC conference SDK's local media stream: a capturer feeding a VideoSource and its
 * VideoTrack, or the microphone. start() sets the attributes and starts the capture; release()
 * ends the track and every publication of the stream.
 */
package rtc;

import app.rtc.AudioCapture;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import video.CaptureSource;
import video.VideoStream;

public class LocalStream extends VideoStream {
    final CaptureSource capturer;
    final AudioCapture audioCapture;
    private final VideoSource source;
    private final SurfaceTextureHelper surfaceTextureHelper;
    final List<Runnable> releaseHooks = new CopyOnWriteArrayList<>();
    private long audioStartedAt = -1;
    private long audioMillis;
    private volatile boolean released;

    public LocalStream(CaptureSource capturer) {
        this.capturer = capturer;
        audioCapture = null;
        RtcFactory factory = RtcFactory.getInstance();
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", factory.encoderContext());
        source = new VideoSource();
        videoTrack = new VideoTrack("video-" + UUID.randomUUID(), source);
        capturer.initialize(surfaceTextureHelper, factory.context(), source.getCapturerObserver());
    }

    /**
     * No microphone is opened here, unlike a real audio stream, which captures sound; this stub
     * only counts wall time between start and release.
     */
    public LocalStream(AudioCapture audioCapture) {
        capturer = null;
        this.audioCapture = audioCapture;
        source = null;
        surfaceTextureHelper = null;
    }

    public void start(HashMap<String, String> attributes) {
        for (java.util.Map.Entry<String, String> entry : attributes.entrySet()) {
            if (entry.getValue() != null) {
                this.attributes.put(entry.getKey(), entry.getValue());
            }
        }
        if (capturer != null) {
            capturer.startCapture(capturer.getWidth(), capturer.getHeight(), capturer.getFrameRate());
        } else {
            synchronized (this) {
                if (audioStartedAt < 0) {
                    audioStartedAt = System.currentTimeMillis();
                }
            }
        }
    }

    /** Puts processor between the capturer and the track (org.webrtc.VideoSource#setVideoProcessor). */
    public void setVideoProcessor(VideoProcessor processor) {
        if (source != null) {
            source.setVideoProcessor(processor);
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (capturer != null) {
            videoTrack.dispose();
            source.dispose();
            surfaceTextureHelper.dispose();
        }
        synchronized (this) {
            audioMillis = audioMillis();
            audioStartedAt = -1;
        }
        for (Runnable hook : releaseHooks) {
            hook.run();
        }
    }

    boolean isReleased() {
        return released;
    }

    /** How long the microphone has been recording. */
    synchronized long audioMillis() {
        return audioMillis + (audioStartedAt < 0 ? 0 : System.currentTimeMillis() - audioStartedAt);
    }
}
