package app.meeting;

import app.capture.PlaceholderVideoProcessor;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.user.VideoStates;
import info.emm.weiyicloud.widget.WySurface;

import java.util.HashMap;

import app.publish.PublishedStream;

import media.MediaType2;

import rtc.LocalStream;
import rtc.WyError;

import video.CaptureSource;
import video.VideoStream;

import org.webrtc.CameraVideoCapturer;

/**
 * One local video device, keyed by its video id: the capturer, the LocalStream it feeds (started
 * with type "video", the user id and the video id as "name"), the publication of that stream and
 * the surface showing it. An RTMP device (id "rtmptt-"...) has no capturer: the media server pulls
 * its picture, and the session keeps the publication and the RTMP session id.
 */
public class VideoSession implements VideoStates {

    interface StateListener {
        void onPublishError(String vid);
    }

    private final String vid;
    private final CaptureSource capturer;
    private final PlaceholderVideoProcessor processor;
    private final LocalStream stream;
    private PublishedStream connection;
    private boolean connected;
    private StateListener stateListener;
    private WySurface surface;
    private boolean attached;
    private boolean rendering;
    private boolean enabled = true;
    private int videoState;
    private String rtmpUrl;

    /**
     * A camera; the processor sits between it and the stream and shows the placeholder while
     * video is disabled.
     */
    VideoSession(CaptureSource capturer, PlaceholderVideoProcessor processor, String userId, String vid) {
        this.vid = vid;
        this.capturer = capturer;
        this.processor = processor;
        this.stream = new LocalStream(capturer);
        if (processor != null) {
            stream.setVideoProcessor(processor);
        }
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("type", "video");
        attributes.put("userId", userId);
        attributes.put("name", vid);
        stream.start(attributes);
    }

    /**
     * A USB camera, without placeholder.
     */
    VideoSession(CaptureSource capturer, String userId, String vid) {
        this(capturer, null, userId, vid);
    }

    /**
     * An RTMP device.
     */
    VideoSession(String userId, String vid) {
        this.vid = vid;
        this.capturer = null;
        this.processor = null;
        this.stream = null;
    }

    public String getDeviceId() {
        return vid;
    }

    LocalStream getSink() {
        return stream;
    }

    public VideoStream getStream() {
        return stream;
    }

    /**
     * True for an RTMP device.
     */
    boolean isLocal() {
        return capturer == null;
    }

    PublishedStream getConnection() {
        return connection;
    }

    /**
     * A publication error marks the session unpublished but keeps the publication, so the state
     * listener can hold it until a new publish replaces it.
     */
    synchronized void setConnection(PublishedStream publication) {
        this.connection = publication;
        this.connected = publication != null;
        if (publication == null) {
            return;
        }
        publication.setStreamListener(new PublishedStream.StreamListener() {
            @Override
            public void onMute(MediaType2 mediaType) {
            }

            @Override
            public void onUnmute(MediaType2 mediaType) {
            }

            @Override
            public void onError(WyError error) {
                StateListener listener;
                synchronized (VideoSession.this) {
                    if (connection != publication) {
                        return;
                    }
                    connected = false;
                    listener = stateListener;
                }
                if (listener != null) {
                    listener.onPublishError(vid);
                }
            }

            @Override
            public void onEnded() {
                synchronized (VideoSession.this) {
                    if (connection == publication) {
                        connection = null;
                        connected = false;
                    }
                }
            }
        });
    }

    void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    synchronized boolean isConnected() {
        return connected;
    }

    void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    @Override
    public synchronized boolean checkVideo(int state) {
        return videoState == state;
    }

    @Override
    public synchronized void onVideoState(int state) {
        this.videoState = state;
    }

    /**
     * Unpublishes on the background executor: the publication is closed and an RTMP pull is
     * stopped on the media server. The capture keeps running.
     */
    void releaseAsync() {
        BackgroundExecutor.getInstance().execute(takePublication());
    }

    /**
     * Takes the publication and the RTMP pull off this session; the task returned closes the one
     * and stops the other on the media server.
     */
    private Runnable takePublication() {
        final PublishedStream publication;
        final String rtmpSession;
        synchronized (this) {
            publication = connection;
            rtmpSession = rtmpUrl;
            connection = null;
            connected = false;
            rtmpUrl = null;
        }
        return new Runnable() {
            @Override
            public void run() {
                if (publication != null) {
                    publication.close();
                }
                if (rtmpSession != null) {
                    WySdk.getInstance().stopRtmpMedia(rtmpSession, null);
                }
            }
        };
    }

    /**
     * Unpublishes, stops the capture and frees the stream, the capturer and the placeholder.
     */
    void destroy() {
        takePublication().run();
        if (stream != null) {
            stopCapture();
            stream.release();
            capturer.dispose();
        }
        if (processor != null) {
            processor.releaseFrames();
        }
    }

    void renderTo(WySurface surface) {
        this.surface = surface;
        this.attached = true;
        if (stream != null) {
            surface.renderVideoStream(stream);
        }
    }

    /**
     * Takes the picture off the surface it was rendered to.
     */
    void detachSurface() {
        attached = false;
        WySurface shown = surface;
        surface = null;
        if (shown != null) {
            shown.removeVideoStream();
        }
    }

    /**
     * Whether the session is shown on a surface (renderTo until detachSurface).
     */
    boolean isAttached() {
        return attached;
    }

    void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isRendering() {
        return rendering;
    }

    public void setRendering(boolean rendering) {
        this.rendering = rendering;
    }

    /**
     * Enables or disables the video: while disabled the placeholder picture is sent instead.
     */
    void setVideoEnabled(boolean enabled) {
        this.enabled = enabled;
        if (processor != null) {
            processor.setEnabled(enabled);
        }
    }

    /**
     * Whether the video is enabled (see setVideoEnabled).
     */
    boolean isVideoEnabled() {
        return enabled;
    }

    /**
     * Toggles the pause: while paused the last picture is sent again.
     */
    void togglePause() {
        if (processor != null) {
            processor.togglePause();
        }
    }

    void setPaused(boolean paused) {
        if (processor != null && processor.isPaused() != paused) {
            processor.togglePause();
        }
    }

    /**
     * Whether the picture is paused.
     */
    boolean isPaused() {
        return processor != null && processor.isPaused();
    }

    boolean zoom(float level) {
        return capturer != null && capturer.zoomCamera(level);
    }

    boolean setExposure(int level) {
        return capturer != null && capturer.exposureCamera(level);
    }

    boolean focus(int x, int y, int width, int height) {
        return capturer != null && capturer.focusCamera(x, y, width, height);
    }

    void lockFocus(boolean lock) {
        if (capturer != null) {
            capturer.lockCameraFocus(lock);
        }
    }

    void lockExposure(boolean lock) {
        if (capturer != null) {
            capturer.lockCameraExposure(lock);
        }
    }

    void setTorch(boolean on) {
        if (capturer != null) {
            capturer.setLight(on);
        }
    }

    /**
     * The capturers offer no anti-banding control; the request has no effect.
     */
    void setAntiBandMode(int mode) {
    }

    /**
     * The capturers offer no pan-tilt control; the request has no effect.
     */
    void setPanTilt(int mode, int pan, int tilt) {
    }

    void setCaptureFormat(int width, int height, int fps) {
        if (capturer != null) {
            capturer.changeCaptureFormat(width, height, fps);
        }
    }

    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (capturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) capturer).switchCamera(handler);
        }
    }

    void stopCapture() {
        if (capturer == null) {
            return;
        }
        try {
            capturer.stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
