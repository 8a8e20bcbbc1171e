/*
 * Manages the local media of a meeting client: camera, USB (UVC) and RTMP-backed video captures
 * held in one map keyed by device id, a single audio stream and a screen-share stream, all
 * published through ClientHolder. getInstance creates the one shared instance and the static
 * main-thread handler that every retry and recovery loop is posted to; while that handler is null,
 * those loops are skipped. publishVideo either publishes a capture's local stream directly or, for
 * RTMP ids, runs a chain of media-info request, SDP offer, answer and media start, guarded by
 * per-id epochs and retry counts. USB attach, connect and disconnect callbacks are serialised on a
 * single-thread executor, which keeps the device list and numbered video indexes and creates or
 * destroys the matching captures. RTMP device definitions are stored per user as JSON in
 * SharedPreferences and turned into placeholder captures when they are first loaded or added.
 */
package app.meeting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.serenegiant.usb.USBMonitor;

import app.capture.Camera1Source;
import app.capture.Camera2Source;
import app.capture.PlaceholderVideoProcessor;
import app.capture.ScreenCapturer;
import app.util.ToastUtils;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.hd.UvcCameraCapturer;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.RtmpDeviceBean;
import info.emm.weiyicloud.model.UsbDeviceBean;
import info.emm.weiyicloud.sdk.interfaces.DeviceConnectListener;
import info.emm.weiyicloud.sdk.interfaces.UsbConnectListenner;
import info.emm.weiyicloud.service.ScreenCaptureService;
import info.emm.weiyicloud.widget.WySurface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.rtc.AudioCapture;
import app.rtc.AudioCodec;
import app.rtc.AudioParam;
import app.rtc.CodecConfig;
import app.rtc.H264Profile;
import app.rtc.VideoCodec;
import app.rtc.VideoParam;

import media.MediaType2;

import rtc.LocalStream;
import rtc.ResultCallback;
import rtc.WyError;

import app.publish.PublishedStream;
import app.publish.StreamOptions;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Receives USB device callbacks as a DeviceConnectListener and per-capture callbacks as a
 * VideoSession.StateListener; onPublishStream registers it as the listener on each capture that
 * gets a connection.
 */
class MediaManager implements DeviceConnectListener, VideoSession.StateListener {
    private static final String TAG = "j";
    private static MediaManager instance;
    private Context context;
    private UsbConnectListenner usbListener;
    /**
     * Default format for UVC captures; only the first startUsbMonitor call, made while no monitor
     * exists, replaces these values.
     */
    private int captureWidth = 1280;
    private int captureHeight = 720;
    private int captureFps = 30;

    /**
     * Key forms: RTMP captures use "rtmptt-" + userId + device key, and USB captures use
     * UserSession.buildDeviceKey. Inserts are done under capturesLock.
     */
    private ArrayMap<String, VideoSession> captures = new ArrayMap<>();
    /**
     * Created lazily by ensureAudioSession and released by stopAudioPublish or releaseAll.
     */
    private LocalStream audioSession;
    /**
     * Audio counts as published only while this and audioSession are both non-null (see
     * isAudioPublished).
     */
    private PublishedStream publishStream;
    private LocalStream screenSession;
    private PublishedStream screenStream;
    private ScreenCapturer screenCapture;
    private ConnectionListener connectionListener;

    /**
     * One thread runs monitor setup, device-list changes and USB capture creation in submission
     * order, so usbDevices and usbVideoIndexes change one step at a time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();


    private USBMonitor usbMonitor;
    /**
     * Given true when an audio publish succeeds, false on every stopAudioPublish, and onFailed
     * when audio is already published or publishing fails.
     */
    private WyCallback<Boolean> publishAudioCallback;
    /**
     * Runs the 40 ms audio-level poll; a successful publish shuts down the old scheduler and
     * replaces it, and stopAudioPublish shuts it down.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Per video id, the connection that was live when onPublishError fired; the next successful
     * publish of that id closes and removes it.
     */
    private ArrayMap<String, PublishedStream> pendingStreams = new ArrayMap<>();
    /**
     * Static and created only with the first instance in getInstance.
     */
    static Handler mainHandler;
    private WyCallback<Integer> audioLevelCallback;
    private Object capturesLock = new Object();
    private Object pendingLock = new Object();
    /**
     * Null means not loaded yet; releaseAll resets it so the next reloadRtmpDevices reloads from
     * storage and rebuilds the RTMP captures.
     */
    List<RtmpDeviceBean> rtmpDevices = null;
    /**
     * The audio stream that reported an error, kept open while the recovery loop runs; closed on
     * the next successful publish or by stopAudioPublish.
     */
    private PublishedStream backupStream;

    // RTMP retry tracking: at most one pending retry Runnable per vid
    private ArrayMap<String, Number> retryCounts = new ArrayMap<>();
    /**
     * Per-vid generation counter bumped by resetRetry; a missing entry counts as 0, and media-info
     * callbacks carrying another value are ignored.
     */
    private final ArrayMap<String, Integer> epochs = new ArrayMap<>();
    /**
     * Lets resetRetry and releaseAll cancel the queued retry; the retry runnable removes its own
     * entry when it runs.
     */
    final ArrayMap<String, Runnable> retryTasks = new ArrayMap<>();

    /**
     * Connected USB video devices in connection order; startUsbMonitor swaps in a new list.
     */
    List<UsbDeviceBean> usbDevices = new ArrayList<>();
    SparseArray<UsbDeviceBean> usbDeviceSlots = new SparseArray<>();
    /**
     * Video indexes in use, kept as decimal strings such as "1" and "2"; handed out by
     * nextVideoIndex and freed on reconnect or disconnect.
     */
    ArrayList<String> usbVideoIndexes = new ArrayList<>();

    MediaManager() {
    }

    /**
     * Forwards the state to the capture with this id; an unknown id is only logged, together with
     * the RTMP capture summary.
     */
    public void onVideoState(String id, int state) {
        VideoSession session = captures.get(id);
        if (session == null) {
            Log.e("MuRtmpOpen", "onVideoState NPE-risk captureMissing vid=" + id + " state=" + state + " " + describeCaptures());
        } else {
            Log.i("MuRtmpOpen", "onVideoState ok vid=" + id + " state=" + state + " isRtmp=" + session.isLocal());
            session.onVideoState(state);
        }
    }

    /**
     * Builds a log summary of the RTMP captures only, e.g.
     * "captures=[rtmptt-u1cam(rtmp=true,pub=false);]" for one unpublished RTMP capture.
     */
    String describeCaptures() {
        StringBuilder sb = new StringBuilder().append("captures=[");
        synchronized (capturesLock) {
            for (int i = 0; i < captures.size(); i++) {
                String k = captures.keyAt(i);
                if (k == null) continue;
                // Keys without the "rtmptt" prefix (camera and USB captures) are left out of the
                // summary.
                if (!k.startsWith("rtmptt")) continue;
                VideoSession v = captures.valueAt(i);
                sb.append(k)
                        .append("(rtmp=").append(v != null && v.isLocal())
                        .append(",pub=").append(v != null && v.isConnected())
                        .append(");");
            }
        }
        sb.append(']');
        return sb.toString();
    }

    void unpublishCapture(String id) {
        // The retry is cancelled before the release, so a queued media-info retry cannot start
        // publishing a capture that is being released.
        resetRetry(id);
        VideoSession capture = captures.get(id);
        if (capture != null) {
            capture.releaseAsync();
        }
    }

    /**
     * Cancels the pending retry of the vid, moves it to a new epoch and clears its retry count.
     */
    private void resetRetry(String id) {
        // A null id has no retry state to reset.
        if (id == null) return;
        // Removing the task from the map and from the handler means at most one retry per vid is
        // ever queued.
        Runnable task = retryTasks.remove(id);
        if (task != null && mainHandler != null) {
            mainHandler.removeCallbacks(task);
        }
        Integer prev = epochs.get(id);
        // Example: a vid with no entry goes to epoch 1 and then to 2 on the next reset, so
        // callbacks created at epoch 0 or 1 become stale.
        epochs.put(id, prev != null ? prev + 1 : 1);
        // The next chain starts from zero and gets the full ten attempts in requestRtmpMediaInfo.
        retryCounts.put(id, 0);
    }

    /**
     * Result sink for every publish attempt of a video id: a stream on success, null on failure. A
     * null stream clears the capture's connection, ends the RTMP retry state and reports the
     * failure to the connection listener.
     */
    void onPublishStream(String id, PublishedStream streamHijacked) {
        VideoSession capture = captures.get(id);
        if (streamHijacked == null) {
            resetRetry(id);
        }
        if (capture != null) {
            capture.setConnection(streamHijacked);
            // Registering this manager as listener routes the capture's state changes and publish
            // errors back to onVideoState and onPublishError.
            capture.setStateListener(this);
        }
        if (streamHijacked == null && connectionListener != null) {
            connectionListener.publishVideoFailed(id, "请求媒体信息超时");
        }
    }


    /**
     * Lazily creates the instance under the class lock; mainHandler is created in the same step
     * and is not replaced on later calls.
     */
    public static MediaManager getInstance() {
        synchronized (MediaManager.class) {

            if (instance == null) {
                instance = new MediaManager();
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return instance;
    }

    /**
     * The screen-capture stop listener is static and reads this.context only when capture stops,
     * so it stops the service with the context set most recently.
     */
    public void attachContext(Context context) {
        this.context = context;
        ScreenCapturer.setStopListener(new ScreenCapturer.StopListener() {
            public void onStopped() {
                ScreenCaptureService.stop(MediaManager.this.context);
            }
        });

    }

    /**
     * Runs on the USB executor. Only a call made while no monitor exists stores the context,
     * listener and capture format and registers a new monitor; later calls do nothing until
     * unregisterUsb clears the monitor.
     */
    public void startUsbMonitor(final Context context, final UsbConnectListenner usbListener, final int width, final int height, final int fps) {
        this.executor.execute(new Runnable() {
            public void run() {
                if (MediaManager.this.usbMonitor == null) {
                    MediaManager.this.context = context;
                    MediaManager.this.usbListener = usbListener;
                    MediaManager.this.captureWidth = width;
                    MediaManager.this.captureHeight = height;
                    MediaManager.this.captureFps = fps;
                    MediaManager.this.usbDevices = new ArrayList<>();
                    MediaManager.this.usbMonitor = new USBMonitor(context, MediaManager.this);
                    MediaManager.this.usbMonitor.register();
                }

            }
        });
    }

    /**
     * Tears down everything in order: destroys captures under the lock, drops the RTMP list,
     * releases audio, cancels all handler work, then stops screen and audio publishing and queues
     * USB unregistration.
     */
    public void releaseAll() {
        synchronized (this.capturesLock) {
            for (String k : this.captures.keySet()) {
                VideoSession v = this.captures.get(k);
                if (v != null) {
                    v.destroy();
                }
            }
            this.captures.clear();
        }
        rtmpDevices = null;
        // audioSession is nulled here, so stopAudioPublish below closes the published stream
        // without releasing the session a second time.
        if (audioSession != null) {
            audioSession.release();
            audioSession = null;
        }
        if (mainHandler != null) {
            for (int i = 0; i < retryTasks.size(); i++) {
                Runnable t = retryTasks.valueAt(i);
                if (t != null) mainHandler.removeCallbacks(t);
            }
            retryTasks.clear();
            // Also removes the five-second recovery runnables posted by setPublishStream and
            // onPublishError, which are not tracked in retryTasks.
            mainHandler.removeCallbacksAndMessages(null);
        }
        stopScreenStream();
        stopAudioPublish();
        unregisterUsb();
    }


    /**
     * True when the Camera1 enumerator reports at least one device.
     */
    public boolean hasCamera() {
        CameraEnumerator enumerator = new Camera1Enumerator(true);
        enumerator.getDeviceNames();
        return enumerator.getDeviceNames().length > 0;
    }

    /**
     * The audio-level poller is shut down before the stream is closed, so it stops asking a closed
     * stream for stats. publishAudioCallback is always given false, whether or not a stream existed.
     */
    public void stopAudioPublish() {
        if (this.scheduler != null) {
            this.scheduler.shutdown();
            this.scheduler = null;
        }
        if (this.backupStream != null) {
            this.backupStream.close();
            this.backupStream = null;
        }

        if (this.publishStream != null) {
            this.publishStream.close();
            this.publishStream = null;
            if (this.audioSession != null) {
                this.audioSession.release();
                this.audioSession = null;
            }
            if (this.publishAudioCallback != null) {

                // The callback hears false after a stop whether or not a stream was open.
                this.publishAudioCallback.onSuccess(false);
            }
        } else if (this.publishAudioCallback != null) {
            this.publishAudioCallback.onSuccess(false);
        }

    }

    public void setAudioLevelCallback(WyCallback<Integer> audioLevelCallback) {
        this.audioLevelCallback = audioLevelCallback;
    }

    /**
     * Closes the published screen stream first, then stops and disposes the capturer, releases the
     * local stream and stops the capture service; each step skips null fields, so repeated calls
     * are harmless.
     */
    public void stopScreenStream() {
        if (this.screenStream != null) {

            this.screenStream.close();
            this.screenStream = null;
        }

        if (this.screenCapture != null) {
            this.screenCapture.stopCapture();
            this.screenCapture.dispose();
            this.screenCapture = null;
        }

        if (this.screenSession != null) {
            this.screenSession.release();
            this.screenSession = null;
        }

        ScreenCaptureService.stop(this.context);
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Screen sharing counts as active only once a published stream is stored, not while the
     * capturer alone is running.
     */
    public boolean isScreenActive() {
        return this.screenStream != null;
    }

    /**
     * Creates and starts the local screen stream but does not publish it; startScreenPublish
     * publishes it afterwards. Example: a 1280x720 request on a portrait display captures at
     * 720x1280.
     */
    public void startScreenStream(Intent intent, int width, int height) {
        // Swap to device orientation so portrait phones capture portrait frames.
        int[] oriented = computeCaptureSize(this.context, width, height);
        Log.i("j", "creatScreenStream request=" + width + "x" + height + " oriented=" + oriented[0] + "x" + oriented[1]);
        this.screenCapture = new ScreenCapturer(intent, oriented[0], oriented[1]);
        this.screenSession = new LocalStream(this.screenCapture);
        // These attributes mark the local stream as a screen stream of the current user.
        HashMap<String, String> streamAttributes = new HashMap<>();
        streamAttributes.put("type", "screen");
        streamAttributes.put("userId", UserSession.getInstance().getUserId());
        this.screenSession.start(streamAttributes);
    }

    public LocalStream getScreenSession() {
        return this.screenSession;
    }

    /**
     * Installs a listener whose onError keeps the failed stream in backupStream and starts a
     * 5-second recovery loop. The loop republishes audio with force=true until publishStream is
     * set again, and it exits if the audio session was released. The backup is closed once a new
     * publish succeeds, or by stopAudioPublish, which also ends the loop.
     */
    public void setPublishStream(PublishedStream publishStream) {
        this.publishStream = publishStream;
        if (this.publishStream != null) {
            this.publishStream.setStreamListener(new PublishedStream.StreamListener() {
                public void onUnmute(MediaType2 mediaType) {
                }


                public void onMute(MediaType2 mediaType) {
                }

                public void onError(WyError error) {
                    // Moving the stream to backupStream makes isAudioPublished false, which
                    // startAudioPublish needs before it will publish again.
                    backupStream = MediaManager.this.publishStream;
                    MediaManager.this.publishStream = null;
                    if (connectionListener != null) {
                        connectionListener.showConnectionError("网络异常，正在尝试恢复");
                    }

                    if (mainHandler != null) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Ends the loop once audio has been released or the backup was
                                // closed by a successful publish or by stopAudioPublish.
                                if (audioSession == null || backupStream == null) return;
                                // Another path has already republished audio, so this loop stops
                                // here.
                                if (MediaManager.this.publishStream != null) {
                                    return;
                                }

                                if (connectionListener != null) {
                                    connectionListener.showConnectionError("网络异常，正在尝试恢复");
                                }

                                // force=true bypasses the five-second throttle that applies to
                                // unforced publishes.
                                startAudioPublish(true);
                                // The runnable posts itself again, so it fires every five seconds
                                // until one of the guards above returns.
                                mainHandler.postDelayed(this, 5000);
                            }
                        }, 5000);
                    }


                }

                public void onEnded() {
                    // A normal end clears the stream without keeping a backup, so no recovery loop
                    // starts.
                    MediaManager.this.publishStream = null;
                }
            });
        }

    }

    /**
     * Camera switching applies only to the capture of the main device id.
     */
    public void setCameraSwitchHandler(CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.switchCamera(cameraSwitchHandler);
        }

    }

    /**
     * Does nothing if a capture already exists for the id. A missing camera shows up as
     * ArrayIndexOutOfBoundsException and is logged as "Camera not found"; a NullPointerException
     * leaves the generic message. Either way no capture is stored.
     */
    public void createCameraCapture(String id, int width, int height, int fps) {
        VideoSession existing = this.captures.get(id);
        if (existing != null) {
            return;
        }

        String errorMsg = "Creat video stream fail";

        try {
            Camera1Source cap = Camera1Source.create(width, height, fps, true, true);
            String userId = UserSession.getInstance().getUserId();
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_disable);
            // The placeholder processor gets the capture size and the video_disable bitmap.
            VideoSession capture = new VideoSession(cap, new PlaceholderVideoProcessor(width, height, bitmap), userId, id);
            // Only a fully built session is stored, so a failure above leaves the map unchanged.
            synchronized (capturesLock) {
                captures.put(id, capture);
            }
            return;
        } catch (ArrayIndexOutOfBoundsException err) {
            errorMsg = "Camera not found ";
        } catch (NullPointerException err1) {

        }
        LogHelper.w("wy", errorMsg);

    }

    /**
     * Same flow as createCameraCapture; the only difference is the last flag passed to
     * Camera1Source.create, which is false here.
     */
    public void createAlternateCameraCapture(String id, int width, int height, int fps) {
        VideoSession existing = this.captures.get(id);
        if (existing != null) {
            return;
        }

        String errorMsg = "Creat video stream fail";

        try {
            Camera1Source cap = Camera1Source.create(width, height, fps, true, false);
            String userId = UserSession.getInstance().getUserId();
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_disable);
            VideoSession capture = new VideoSession(cap, new PlaceholderVideoProcessor(width, height, bitmap), userId, id);
            synchronized (capturesLock) {
                captures.put(id, capture);
            }
            return;
        } catch (ArrayIndexOutOfBoundsException err) {
            errorMsg = "Camera not found ";
        } catch (NullPointerException err1) {

        }
        LogHelper.w("wy", errorMsg);

    }

    /**
     * Same tag as the RTMP publishing log lines elsewhere in this class, so they can be filtered
     * together.
     */
    private static final String TAG_MUSEXEC = "MuRtmpOpen";

    /**
     * Renders the capture into the surface; a published RTMP capture is also subscribed
     * through the room session.
     */
    public void attachSurface(String id, WySurface surface) {
        VideoSession collect = this.captures.get(id);
        Log.i(TAG_MUSEXEC, "attach vid=" + id + " captureNull=" + (collect == null) + " isRtmp=" + (collect != null && collect.isLocal()) + " published=" + (collect != null && collect.isConnected()) + " " + describeCaptures());
        if (collect != null) {
            collect.renderTo(surface);
        }
        if (collect != null && collect.isLocal() && collect.isConnected()) {
            RoomSession.getInstance().subscribeVideoByDevice(surface, id);
        }
    }

    /**
     * No-op for an unknown id.
     */
    public void setAttached(String id, boolean attached) {
        VideoSession capture = this.captures.get(id);
        if (capture != null) {
            capture.setAttached(attached);
        }

    }

    public void togglePause(String id) {
        VideoSession capture = this.captures.get(id);
        if (capture != null) {
            capture.togglePause();
        }
    }

    /**
     * Removes the capture from the map before destroying it, so later lookups no longer find a
     * destroyed session.
     */
    public void releaseCapture(String id) {
        VideoSession capture = this.captures.get(id);
        if (capture != null) {
            this.captures.remove(id);
            capture.destroy();
        }

    }

    /**
     * Same steps as releaseCapture.
     */
    public void removeCapture(String id) {
        VideoSession capture = this.captures.get(id);
        if (capture != null) {
            this.captures.remove(id);
            capture.destroy();
        }

    }

    /**
     * Same flow as createCameraCapture but built on Camera2Source, which also takes the context.
     */
    public void createStereoCapture(String id, int width, int height, int fps) {
        VideoSession existing = this.captures.get(id);
        if (existing != null) {
            return;
        }

        String errorMsg = "Creat video stream fail";

        try {
            Camera2Source cap = Camera2Source.create(width, height, fps, false, true, context);
            String userId = UserSession.getInstance().getUserId();
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_disable);
            VideoSession capture = new VideoSession(cap, new PlaceholderVideoProcessor(width, height, bitmap), userId, id);
            synchronized (capturesLock) {
                captures.put(id, capture);
            }
            return;
        } catch (ArrayIndexOutOfBoundsException err) {
            errorMsg = "Camera not found ";
        } catch (NullPointerException err1) {

        }
        LogHelper.w("wy", errorMsg);

    }

    /**
     * Stops rendering only; the capture stays in the map.
     */
    public void detachSurface(String id) {
        VideoSession capture = this.captures.get(id);
        if (capture != null) {
            capture.detachSurface();
        }
    }

    /**
     * Returns null when the id has no capture (a remote device).
     */
    public LocalStream getCaptureSession(String id) {
        synchronized (capturesLock) {
            VideoSession capture = this.captures.get(id);
            return capture != null ? capture.getSink() : null;
        }
    }

    /**
     * Reads under capturesLock, like getCaptureSession.
     */
    public VideoSession getCapture(String id) {
        synchronized (capturesLock) {
            return this.captures.get(id);
        }
    }

    /**
     * Re-enables video on the main device capture; no-op when there is none.
     */
    public void resumeCapture() {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.setVideoEnabled(true);
        }

    }

    /**
     * Disables video on the main device capture without removing or unpublishing it.
     */
    public void suspendCapture() {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.setVideoEnabled(false);
        }

    }

    /**
     * Returns false when there is no main capture; otherwise returns the capture's own result.
     */
    public boolean setZoomLevel(float zoomLevel) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        return capture != null && capture.zoom(zoomLevel);
    }

    public boolean setExposure(int exposure) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        return capture != null && capture.setExposure(exposure);
    }

    public boolean focusCamera(int l, int t, int r, int b) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        return capture != null && capture.focus(l, t, r, b);
    }

    public void setFocusDistance(float distance) {
    }

    public LocalStream getAudioSession() {
        return this.audioSession;
    }

    public void setAntiBandMode(int mode) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.setAntiBandMode(mode);
        }

    }

    public void setCameraLight(boolean on) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.setTorch(on);
        }
    }

    public void panTiltCamera(int mode, int pan, int tilt) {

        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.setPanTilt(mode, pan, tilt);
        }
    }

    /**
     * Applies the new format to the extra camera, not the main device.
     */
    public void setExtraCameraFormat(int width, int height, int fps) {

        VideoSession capture = this.captures.get(UserSession.getInstance().getExtraCameraId());
        if (capture != null) {
            capture.setCaptureFormat(width, height, fps);
        }
    }

    /**
     * Same as setExtraCameraFormat but for the main device capture.
     */
    public void adjustCaptureParams(int width, int height, int fps) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.setCaptureFormat(width, height, fps);
        }

    }

    /**
     * Returns early if the capture is already connected. For RTMP captures, resetRetry starts a
     * new epoch, so any earlier media-info chain is abandoned. State 1 is reported before
     * publishing. RTMP ids go through the media-info and SDP chain. Other ids publish the capture
     * session with H264 then VP8. A successful publish closes any stream kept in pendingStreams by
     * onPublishError.
     */
    void publishVideo(String id) {
        VideoSession collect = this.captures.get(id);
        Log.i(TAG_MUSEXEC, "publishVideo enter vid=" + id + " captureNull=" + (collect == null) + " isRtmp=" + (collect != null && collect.isLocal()) + " hasPublished=" + isPublished(id) + " " + describeCaptures());

        // An id whose capture already has a connection is never published twice.
        if (getInstance().isPublished(id)) {
            return;
        }
        VideoSession captureX = this.captures.get(id);
        // Only RTMP captures use epochs and retry counts, so only they get a reset here.
        if (captureX != null && captureX.isLocal()) {
            resetRetry(id);
        }
        getInstance().onVideoState(id, 1);
        VideoParam videoParam = new VideoParam(new CodecConfig(VideoCodec.H264));
        VideoParam vp8Param = new VideoParam(new CodecConfig(VideoCodec.VP8));
        StreamOptions streamOptions = StreamOptions.builder()
                .addVideo(videoParam)
                .addVideo(vp8Param)
                .build();
        // Shared by both branches: a failure goes through onPublishStream(id, null), which also
        // resets the retry state; a success first closes any stream that onPublishError kept for
        // this id.
        ResultCallback<PublishedStream> callback = new ResultCallback<PublishedStream>() {
            public void onError(WyError error) {

                LogHelper.w(TAG, "publishError" + error.message);
                getInstance().onPublishStream(id, null);
            }

            public void onSuccess(PublishedStream data) {
                if (pendingStreams.get(id) != null) {
                    pendingStreams.get(id).close();
                    pendingStreams.remove(id);
                }
                getInstance().onPublishStream(id, data);
            }
        };

        // isLocal marks the RTMP-backed captures; they publish through the media-info chain, not
        // through a local stream.
        if (captures.get(id) != null && captures.get(id).isLocal()) {
            Log.i(TAG_MUSEXEC, "publishVideo rtmpBranch vid=" + id);
            requestRtmpMediaInfo(id, callback);
        } else {
            Log.i(TAG_MUSEXEC, "publishVideo webrtcBranch vid=" + id + " streamNull=" + (getInstance().getCaptureSession(id) == null));
            ClientHolder.getInstance().publish(getInstance().getCaptureSession(id), streamOptions, callback);
        }
    }

    /**
     * Handles the RTMP media info reply; replies from an older epoch are ignored
     * and failures are retried after one second.
     */
    class MediaInfoCallback implements WyCallback<Map<String, Object>> {
        /**
         * The epoch is fixed when the request is made, so a reply can be checked against resets
         * that happened while it was in flight.
         */
        final String vid;
        final int epoch;
        final String userId;
        final ResultCallback<PublishedStream> callback;
        final MediaManager manager;

        MediaInfoCallback(MediaManager manager, String vid, int epoch, String userId, ResultCallback<PublishedStream> callback) {
            this.manager = manager;
            this.vid = vid;
            this.epoch = epoch;
            this.userId = userId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Map<String, Object> mediaInfo) {
            if (!manager.isEpochCurrent(vid, epoch)) {
                Log.i("MuRtmpOpen", "getRtmpMediaInfo onSuccess ignored stale vid=" + vid + " epoch=" + epoch);
                return;
            }
            // Reads width and height as Numbers from the "video" entry; e.g.
            // {"video":{"width":1920,"height":1080}} publishes at 1920x1080.
            Map<String, Number> videoInfo = (Map<String, Number>) mediaInfo.get("video");
            int width = videoInfo.get("width").intValue();
            int height = videoInfo.get("height").intValue();
            manager.publishRtmpStream(vid, userId, "video", width, height, callback);
        }

        @Override
        public void onFailed(WyError error) {
            if (!manager.isEpochCurrent(vid, epoch)) {
                Log.i("MuRtmpOpen", "getRtmpMediaInfo onFailed ignored stale vid=" + vid + " epoch=" + epoch);
                return;
            }
            // A retry is queued after one second and recorded in retryTasks so resetRetry can
            // cancel it; without a handler, no retry is queued and nothing is reported.
            if (mainHandler != null) {
                RetryRunnable runnable = new RetryRunnable(this);
                manager.retryTasks.put(vid, runnable);
                mainHandler.postDelayed(runnable, 1000);
            }
        }

        /**
         * Removes its own retryTasks entry, then checks the epoch again before sending a new
         * media-info request with the same publish callback.
         */
        class RetryRunnable implements Runnable {
            final MediaInfoCallback owner;

            RetryRunnable(MediaInfoCallback owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                owner.manager.retryTasks.remove(owner.vid);
                if (!owner.manager.isEpochCurrent(owner.vid, owner.epoch)) return;
                owner.manager.requestRtmpMediaInfo(owner.vid, owner.callback);
            }
        }
    }

    /**
     * Example: a request sent before any reset carries epoch 0 and matches a missing entry; after
     * one resetRetry the map holds 1, so that request is stale.
     */
    private boolean isEpochCurrent(String vid, int epoch) {
        Integer current = epochs.get(vid);
        return (current == null ? 0 : current) == epoch;
    }

    /**
     * The count goes up before it is checked, so calls 1 to 10 send a request and the eleventh
     * reports a timeout. With one-second retries that is about ten seconds of failures. The
     * timeout reaches onPublishStream(null), which resets the count to 0.
     */
    private void requestRtmpMediaInfo(String vid, ResultCallback<PublishedStream> callback) {
        int epoch = epochs.get(vid) == null ? 0 : epochs.get(vid);
        Number retryCount = retryCounts.get(vid);
        int count = retryCount == null ? 0 : retryCount.intValue();
        count++;
        retryCounts.put(vid, count);
        if (count > 10) {
            Log.w("MuRtmpOpen", "getRtmpMediaInfo timeout vid=" + vid + " retry=" + count + " epoch=" + epoch);
            callback.onError(new WyError("request media info timeout"));
            return;
        }
        String userId = UserSession.getInstance().getUserId();
        Log.i("MuRtmpOpen", "getRtmpMediaInfo request vid=" + vid + " retry=" + count + " epoch=" + epoch);
        // Removing the "rtmptt-" + userId prefix leaves the device key: with userId "u1", the vid
        // "rtmptt-u1cam" queries "cam".
        WySdk.getInstance().getRtmpMediaInfo(vid.replace("rtmptt-" + userId, ""), new MediaInfoCallback(this, vid, epoch, userId, callback));
    }

    // Fetches the RTMP SDP offer, negotiates the answer and then starts the RTMP media session.
    void publishRtmpStream(String targetAddr, String userId, String mediaType, int width, int height, ResultCallback<PublishedStream> callback) {

        RtmpDeviceBean rtmpDevice = null;
        // The first device whose key appears in the vid is used; a device removed by
        // updateRtmpDevices ends the chain with "rtmpDeviceBean deleted".
        for (RtmpDeviceBean rtmpDeviceBean : rtmpDevices) {
            if (targetAddr.contains(rtmpDeviceBean.getKey())) {
                rtmpDevice = rtmpDeviceBean;
                break;
            }
        }
        if (null == rtmpDevice) {
            callback.onError(new WyError("rtmpDeviceBean deleted"));
            return;
        }

        String streamId = rtmpDevice.getStreamUrl();

        WySdk.getInstance().getRtmpMediaSdpOffer(streamId, new WyCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                // The offer's sdp goes to createRtmpAnswer, while ufrag, pwd, ssrc and cname are
                // kept for startRtmpMedia; the local names do not match the keys they are read
                // from.
                String rtmpApiUrl = data.get("sdp").toString();
                String rtmpPassword = data.get("ufrag").toString();
                String rtmpLoginId = data.get("pwd").toString();
                int rtmpServiceId = ((Number) data.get("ssrc")).intValue();
                String rtmpUserAgent = data.get("cname").toString();
                ResultCallback<String[]> answerCallback = new ResultCallback<String[]>() {
                    @Override
                    public void onSuccess(String[] data2) {
                        // The answer result holds the answer SDP at index 0 and a session key at
                        // index 1.
                        String sdp = data2[0];
                        String sessionKey = data2[1];

                        // The device is looked up again because updateRtmpDevices may have
                        // replaced the list while the answer was being built.
                        RtmpDeviceBean rtmpDeviceBean = null;
                        for (RtmpDeviceBean rtmpDeviceBean1 : rtmpDevices) {
                            if (targetAddr.contains(rtmpDeviceBean1.getKey())) {
                                rtmpDeviceBean = rtmpDeviceBean1;
                                break;
                            }
                        }

                        if (null == rtmpDeviceBean) {
                            callback.onError(new WyError("rtmpDeviceBean deleted"));
                            return;
                        }

                        WySdk.getInstance().startRtmpMedia(rtmpDeviceBean.getStreamUrl(), sessionKey, rtmpPassword, rtmpLoginId, rtmpServiceId, rtmpUserAgent, new WyCallback<Map<String, Object>>() {
                            @Override
                            public void onSuccess(Map<String, Object> dataEx) {
                                // The session id from the reply is stored on the capture; the
                                // answer SDP, that session id, the apiUrl and the returned sdp are
                                // then passed to connectRtmpSession.
                                String key = dataEx.get("sessionid").toString();
                                String offer = dataEx.get("sdp").toString();
                                String url = dataEx.get("apiUrl").toString();
                                VideoSession captureExist = captures.get(targetAddr);
                                if (captureExist != null) {
                                    captureExist.setRtmpUrl(key);
                                }
                                ClientHolder.getInstance().connectRtmpSession(sdp, key, url, offer);
                            }

                            @Override
                            public void onFailed(WyError error) {
                                callback.onError(new WyError("startRtmpMedia failed"));
                            }
                        });
                    }

                    @Override
                    public void onError(WyError error) {
                        // A failed answer is only logged; this branch does not call the publish
                        // callback.
                        LogHelper.w(TAG, "answerCallback onFailure:" + error.message);
                    }
                };
                // The publish callback is passed to createRtmpAnswer; within this chain it is only
                // called with errors.
                ClientHolder.getInstance().createRtmpAnswer(
                        targetAddr, userId, mediaType, width, height, rtmpApiUrl, callback, answerCallback
                );
            }

            @Override
            public void onFailed(WyError error) {
                callback.onError(new WyError("getRtmpMediaSdpOffer error"));
            }
        });
    }

    /**
     * Published means the capture exists and holds a connection.
     */
    public boolean isPublished(String id) {
        VideoSession capture = this.captures.get(id);
        return capture != null && capture.isConnected();
    }

    public boolean isPaused(String id) {
        VideoSession capture = this.captures.get(id);
        return capture != null ? capture.isPaused() : false;
    }

    /**
     * Recomputes the capture size from the current one and reconfigures at 30 fps only when it
     * changed; e.g. 1280x720 becomes 720x1280 after turning to portrait. Failures are logged and
     * the old format is kept.
     */
    public void updateScreenOrientation() {
        if (screenCapture != null && isScreenActive()) {
            int[] oriented = computeCaptureSize(context, screenCapture.getWidth(), screenCapture.getHeight());
            if (oriented[0] != screenCapture.getWidth() || oriented[1] != screenCapture.getHeight()) {
                try {
                    Log.i("j", "updateScreenCaptureForDisplayOrientation " + screenCapture.getWidth() + "x" + screenCapture.getHeight() + " -> " + oriented[0] + "x" + oriented[1]);
                    screenCapture.changeCaptureFormat(oriented[0], oriented[1], 30);
                } catch (Exception e) {
                    Log.w("j", "updateScreenCaptureForDisplayOrientation failed", e);
                }
            }
        }
    }

    /**
     * Computes the capture size for the current display orientation: the long side
     * becomes the height on portrait displays (heightPixels > widthPixels) and the width
     * otherwise. Falls back to 1280x720 when a requested side is not positive.
     */
    public static int[] computeCaptureSize(Context context, int requestWidth, int requestHeight) {
        // Sides are sorted first, so (720, 1280) and (1280, 720) give the same result.
        int reqW = Math.max(requestWidth, requestHeight);
        int reqH = Math.min(requestWidth, requestHeight);
        // A zero or negative side, e.g. (0, 720), falls back to 1280x720.
        if (reqW <= 0 || reqH <= 0) {
            reqW = 1280;
            reqH = 720;
        }
        boolean displayPortrait = false;
        // Without a context the display is treated as landscape.
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            displayPortrait = dm.heightPixels > dm.widthPixels;
        }
        if (displayPortrait) {
            return new int[]{reqH, reqW};
        }
        return new int[]{reqW, reqH};
    }

    public void onPreviewReady() {
    }

    public void onCaptureSizeChanged(int width, int height) {
    }

    /**
     * Acts on the main device capture only.
     */
    public void lockCameraFocus(boolean lock) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.lockFocus(lock);
        }
    }

    /**
     * Ends any RTMP retry chain for the id. A capture that is not connected is set back to state
     * 0; a connected one is left as it is.
     */
    void stopCapture(String id) {
        resetRetry(id);
        VideoSession capture = this.captures.get(id);
        if (capture == null) {
            return;
        }
        if (!capture.isConnected()) {
            capture.onVideoState(0);
        }
    }

    public void lockCameraExposure(boolean lock) {
        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            capture.lockExposure(lock);
        }
    }

    /**
     * Goes through the five-second throttle because force is false.
     */
    void restartAudio() {
        startAudioPublish(false);
    }

    /**
     * Publishes the audio session. An unforced call runs when lastPublishTime is 0 and records the
     * time; a second call within 5000 ms returns silently; a later one proceeds with replace=true.
     * Example: calls at t=0, 3000 and 6000 ms publish, skip, and publish with replace. Forced
     * calls skip the throttle and use replace=false.
     */
    synchronized void startAudioPublish(boolean force) {
        // The session must exist before the published check and before publishWithRetry reads it.
        ensureAudioSession();
        if (getInstance().isAudioPublished()) {
            if (publishAudioCallback != null) {
                publishAudioCallback.onFailed(new WyError("audio already published"));
            }
            return;
        }
        boolean replace = false;
        if (!force) {
            long current = System.currentTimeMillis();
            if (lastPublishTime == 0) {
                lastPublishTime = current;
            } else if (current - lastPublishTime > 5000) {
                replace = true;
            } else {
                return;
            }
        }
        AudioParam opusParam = new AudioParam(AudioCodec.OPUS);
        AudioParam pcmuParam = new AudioParam(AudioCodec.PCMU);
        AudioParam aacParam = new AudioParam(AudioCodec.AAC);
        // Audio codecs are offered in the order AAC, OPUS, PCMU.
        StreamOptions streamOptions = StreamOptions.builder()
                .addAudio(aacParam)
                .addAudio(opusParam)
                .addAudio(pcmuParam)
                .build();
        ResultCallback<PublishedStream> callback = new ResultCallback<PublishedStream>() {
            @Override
            public void onSuccess(PublishedStream publishedStream) {
                if (backupStream != null) {
                    backupStream.close();
                    backupStream = null;
                }

                // Resetting the timestamp on success or error lets the next unforced call publish
                // at once.
                lastPublishTime = 0;
                getInstance().setPublishStream(publishedStream);
                if (publishAudioCallback != null) {
                    publishAudioCallback.onSuccess(true);
                }
                // Shutting down the old poller first keeps a single poll running per published
                // stream.
                if (scheduler != null) {
                    scheduler.shutdown();
                }
                scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (publishStream != null) {
                                if (audioLevelCallback != null) {
                                    publishStream.getStats(new ResultCallback<RTCStatsReport>() {
                                        @Override
                                        public void onSuccess(RTCStatsReport statsReport) {
                                            Map<String, RTCStats> map = statsReport.getStatsMap();
                                            for (RTCStats value : map.values()) {
                                                Map<String, Object> objectMap = value.getMembers();
                                                if (objectMap.containsKey("audioLevel")) {
                                                    // Scales the first audioLevel found to 1..101; e.g.
                                                    // 0.25 gives 26, and 0.0 gives 1.
                                                    int score = (int) ((Double) objectMap.get("audioLevel") * 100.0) + 1;
                                                    audioLevelCallback.onSuccess(score);
                                                    break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(WyError error) {

                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {

                        }

                    }
                }, 40, 40, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onError(WyError error) {
                lastPublishTime = 0;
                // Clears publishStream without installing a listener, so no recovery loop is
                // started here.
                setPublishStream(null);
                if (publishAudioCallback != null) {
                    publishAudioCallback.onFailed(error);
                }
            }
        };
        ClientHolder.getInstance().publishWithRetry(getAudioSession(), streamOptions, callback, replace);
    }

    /**
     * Creates and starts the audio stream once; later calls return the existing one untouched.
     */
    public void ensureAudioSession() {
        if (audioSession != null) {
            return;
        }
        AudioCapture capture = new AudioCapture();
        audioSession = new LocalStream(capture);
        HashMap<String, String> streamAttributes = new HashMap<>();
        streamAttributes.put("type", "audio");
        streamAttributes.put("userId", UserSession.getInstance().getUserId());
        audioSession.start(streamAttributes);

    }

    /**
     * Returns the live list rather than a copy.
     */
    public synchronized List<UsbDeviceBean> getUsbDevices() {
        return this.usbDevices;
    }

    /**
     * Starts the local screen stream at once, then publishes it on the background executor with
     * H264 baseline and VP8 video plus OPUS, PCMU and AAC audio. Success stores the stream and
     * asks the room to start screen sharing; failure tears everything down through
     * stopScreenStream.
     */
    void startScreenPublish(Intent data, int width, int height) {
        MediaManager.getInstance().startScreenStream(data, width, height);

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                VideoParam videoParam = new VideoParam(new CodecConfig(VideoCodec.H264, H264Profile.BASELINE), 2000);
                VideoParam videoParam2 = new VideoParam(VideoCodec.H265);
                VideoParam videoParam3 = new VideoParam(new CodecConfig(VideoCodec.VP8));
                VideoParam videoParam4 = new VideoParam(VideoCodec.VP9);
                AudioParam audioParam = new AudioParam(AudioCodec.OPUS);
                AudioParam audioParam2 = new AudioParam(AudioCodec.PCMU);
                AudioParam audioParam3 = new AudioParam(AudioCodec.AAC);
                StreamOptions streamOptions = StreamOptions.builder()
                        .addVideo(videoParam)
                        .addVideo(videoParam3)
                        .addAudio(audioParam)
                        .addAudio(audioParam2)
                        .addAudio(audioParam3)
                        .build();
                ClientHolder.getInstance().publish(getInstance().getScreenSession(), streamOptions, new ResultCallback<PublishedStream>() {
                    @Override
                    public void onSuccess(PublishedStream stream) {

                        getInstance().setScreenStream(stream);
                        RoomSession.getInstance().requestScreenShare();
                    }

                    @Override
                    public void onError(WyError error) {
                        getInstance().stopScreenStream();
                    }
                });
            }
        });
    }

    /**
     * onEnded clears the field only if it still holds this stream, so a late end from an older
     * stream cannot clear a newer one.
     */
    public void setScreenStream(PublishedStream stream) {
        this.screenStream = stream;

        if (stream != null) {
            stream.setStreamListener(new PublishedStream.StreamListener() {
                @Override
                public void onUnmute(MediaType2 type) {
                }

                @Override
                public void onMute(MediaType2 type) {
                }

                @Override
                public void onError(WyError error) {
                }

                @Override
                public void onEnded() {
                    if (MediaManager.this.screenStream == stream) {
                        MediaManager.this.screenStream = null;
                    }
                }
            });
        }
    }

    @Override
    public void onPublishError(String id) {
        if (connectionListener != null) {
            connectionListener.showConnectionError("网络异常，正在尝试恢复");
        }
        pendingStreams.put(id, getCaptureStream(id));

        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isPublished(id)) {
                        return;
                    }
                    if (connectionListener != null) {
                        connectionListener.showConnectionError("网络异常，正在尝试恢复");
                    }
                    publishVideo(id);
                    mainHandler.postDelayed(this, 5000);
                }
            }, 5000);
        }
    }

    /**
     * The capture's current connection, or null for an unknown id.
     */
    public PublishedStream getCaptureStream(String id) {
        VideoSession capture = this.captures.get(id);
        return capture != null ? capture.getConnection() : null;
    }

    /**
     * Loads on first use and returns clones, so callers cannot change the held list; changes go
     * through updateRtmpDevices. Loading here creates no captures, and afterwards
     * reloadRtmpDevices sees a non-null list and skips creating them.
     */
    public synchronized List<RtmpDeviceBean> getRtmpDevices() {
        if (rtmpDevices == null) {
            rtmpDevices = loadRtmpDevices();
        }
        return rtmpDevices.stream().map(RtmpDeviceBean::clone).collect(Collectors.toList());
    }

    /**
     * False when no main capture exists.
     */
    public boolean isCameraEnabled() {

        VideoSession capture = this.captures.get(UserSession.getInstance().getMainDeviceId());
        if (capture != null) {
            return capture.isVideoEnabled();
        }
        return false;
    }

    public boolean isSurfaceAttached(String id) {
        VideoSession capture = this.captures.get(id);
        return capture != null ? capture.isAttached() : false;
    }

    /**
     * Both must be set; the audio error handler clears publishStream so this turns false while
     * recovery runs.
     */
    public boolean isAudioPublished() {
        return this.audioSession != null && this.publishStream != null;
    }

    /**
     * Only on API 23 and later, and only when overlay permission is missing. NEW_TASK is added so
     * the settings screen can be started from a non-activity context.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            ToastUtils.showToast(context.getString(R.string.pls_apply_window_premission));
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void setPublishAudioCallback(WyCallback<Boolean> callback) {
        this.publishAudioCallback = callback;
    }

    @Override
    public void onAttach(UsbDevice device) {
        // Runs on the USB executor, so it is ordered with connect and disconnect handling.
        this.executor.execute(new Runnable() {
            public void run() {
                boolean isVideo = false;
                //if the device has at least one interface
                if (device.getInterfaceCount() > 0) {
                    //search for the video control interface (class 14, subclass 1)
                    for (int i = 0; i < device.getInterfaceCount(); i++) {

                        UsbInterface usbInterface = device.getInterface(i);

                        if (usbInterface.getInterfaceClass() == 14 && usbInterface.getInterfaceSubclass() == 1) {
                            isVideo = true;
                            break;
                        }
                    }
                }
                // Permission is requested only for video devices and only while the monitor is
                // registered.
                if (isVideo && usbMonitor != null) {
                    MediaManager.this.usbMonitor.requestPermission(device);
                }
                LogHelper.i(TAG, "onAttach_device: " + device.getProductName() + "_isVideo: " + isVideo);
            }
        });

    }

    @Override
    public void onCancel(UsbDevice device) {
        LogHelper.i(TAG, "onCancel");
    }

    @Override
    public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock controlBlock, boolean isMaster) {
        LogHelper.i(TAG, "onConnect" + device.getProductName());
        this.executor.execute(new Runnable() {
            public void run() {
                UsbDeviceBean bean = new UsbDeviceBean(device);
                //if the device exists
                if (MediaManager.this.usbDevices.contains(bean)) {
                    UsbDeviceBean existing = MediaManager.this.usbDevices.get(MediaManager.this.usbDevices.indexOf(bean));
                    String index = existing.getIndex();
                    MediaManager.this.usbVideoIndexes.remove(index);
                    MediaManager.this.usbDevices.remove(bean);
                }

                //add the new device
                MediaManager.this.usbDevices.add(bean);
                // The bean is added before this call, so the list size already counts the new
                // device when the index range is scanned.
                bean.setVideoIndex(MediaManager.this.nextVideoIndex());
                MediaManager.this.createUsbCapture(device, controlBlock);
            }
        });
    }

    @Override
    public void onDettach(UsbDevice device) {
        LogHelper.i(TAG, "onDettach");

    }

    @Override
    public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock controlBlock) {
        LogHelper.i(TAG, "onDisconnect" + device.getProductName());
        this.executor.execute(new Runnable() {
            public void run() {
                UsbDeviceBean bean = new UsbDeviceBean(device);
                if (!MediaManager.this.usbDevices.contains(bean)) {
                    return;
                }
                UsbDeviceBean existing = usbDevices.get(MediaManager.this.usbDevices.indexOf(bean));
                MediaManager.this.usbVideoIndexes.remove(existing.getIndex());
                MediaManager.this.usbDevices.remove(existing);
                VideoSession capture = MediaManager.this.captures.get(UserSession.getInstance().buildDeviceKey(device));
                if (capture != null) {
                    capture.destroy();
                }
                synchronized (MediaManager.this.capturesLock) {
                    captures.remove(UserSession.getInstance().buildDeviceKey(device));
                }
                if (usbListener != null) {
                    Log.e(TAG, "run: onDisconnect");
                    usbListener.onDetach(device);
                }
            }
        });
    }

    /**
     * Queued on the executor, so it runs after any USB work already submitted.
     */
    public void unregisterUsb() {
        this.executor.execute(new Runnable() {
            public void run() {
                MediaManager.this.usbDevices.clear();
                if (MediaManager.this.usbMonitor != null) {
                    MediaManager.this.usbMonitor.unregister();
                    MediaManager.this.usbMonitor = null;
                }

            }
        });
    }

    /**
     * Returns the lowest free index in 1..size and records it. Example: three devices with "1" and
     * "3" in use give "2". When every index in range is taken, "1" is returned without being
     * recorded.
     */
    public String nextVideoIndex() {
        //indexes start at 1
        for (int index = 1; index < this.usbDevices.size() + 1; index++) {
            //take the first index that is not in use yet
            //indexes are released when a usb camera is reconnected or disconnected
            if (!this.usbVideoIndexes.contains("" + index)) {
                this.usbVideoIndexes.add("" + index);
                return "" + index;
            }

        }
        return "1";
    }

    /**
     * Runs on the executor and releases, stops and unpauses the capture, but keeps the device in
     * usbDevices. The listener hears onDetach even when no capture exists.
     */
    public void stopUsbCapture(final UsbDeviceBean usbDeviceBean) {
        this.executor.execute(new Runnable() {
            public void run() {
                String id = UserSession.getInstance().buildDeviceKey(usbDeviceBean.getDevice());
                VideoSession capture = MediaManager.this.captures.get(id);
                if (capture != null) {
                    capture.releaseAsync();
                    capture.stopCapture();
                    capture.setPaused(false);
                }

                if (MediaManager.this.usbListener != null) {
                    LogHelper.w(TAG, "stopUsbCapture: ");
                    MediaManager.this.usbListener.onDetach(usbDeviceBean.getDevice());
                }

            }
        });
    }

    /**
     * Any existing capture for the device key is destroyed before the replacement is built at the
     * stored format. The USB listener hears onConnect only when the new session was stored;
     * exceptions are logged.
     */
    private void createUsbCapture(UsbDevice currentDevice, USBMonitor.UsbControlBlock currentControlBlock) {
        LogHelper.i(TAG, "onConnect");
        //if the device exists
        VideoSession captureX = captures.get(UserSession.getInstance().buildDeviceKey(currentDevice));
        if (captureX != null) {
            //release capture
            captureX.destroy();
        }
        try {
            UvcCameraCapturer capturer = new UvcCameraCapturer(this.captureWidth, this.captureHeight, this.captureFps);
            capturer.onConnect(currentDevice, currentControlBlock);

            String id = UserSession.getInstance().buildDeviceKey(currentDevice);
            String userId = UserSession.getInstance().getUserId();
            VideoSession session = new VideoSession(capturer, userId, id);
            synchronized (capturesLock) {
                captures.put(UserSession.getInstance().buildDeviceKey(currentDevice), session);
            }
            if (this.usbListener != null) {
                this.usbListener.onConnect(currentDevice);
            }
        } catch (Exception e) {
            LogHelper.w(TAG, e.getMessage());
        }
    }

    /**
     * On the first load, creates a placeholder capture for every stored device; later calls only
     * log. Both the USB and RTMP lists are then pushed to UserSession, and user properties are
     * synced.
     */
    public void reloadRtmpDevices() {
        if (rtmpDevices == null) {
            rtmpDevices = loadRtmpDevices();
            String userId = UserSession.getInstance().getUserId();
            Log.i(TAG_MUSEXEC, "updateMedials firstLoad userId=" + userId + " spCount=" + rtmpDevices.size());
            for (RtmpDeviceBean bean : rtmpDevices) {
                String vid = "rtmptt-" + userId + bean.getKey();
                VideoSession session = new VideoSession(userId, vid);
                synchronized (capturesLock) {
                    captures.put(vid, session);
                }
                Log.i(TAG_MUSEXEC, "updateMedials putCapture vid=" + vid + " key=" + bean.getKey() + " checked=" + bean.isChecked() + " selected=" + bean.isSelected());

            }
        } else {
            Log.i(TAG_MUSEXEC, "updateMedials skipCaptureReload listSize=" + rtmpDevices.size() + " " + describeCaptures());
        }

        UserSession.getInstance().updateCameras(usbDevices, rtmpDevices);
        RoomSession.getInstance().syncUserProperties();
    }

    /**
     * Each user has a preferences file named userId + "_rtmp_devices" with the JSON list under
     * "devices"; a missing entry gives an empty list.
     */
    private List<RtmpDeviceBean> loadRtmpDevices() {
        String userId = UserSession.getInstance().getUserId();
        SharedPreferences sp = context.getSharedPreferences(userId + "_rtmp_devices", Context.MODE_PRIVATE);
        String json = sp.getString("devices", null);
        if (json == null) {
            return new ArrayList<>();
        }
        Type listType = new TypeToken<List<RtmpDeviceBean>>() {
        }.getType();
        return new Gson().fromJson(json, listType);
    }

    /**
     * apply writes the JSON in the background, so a read right after sees the new value in memory
     * even before it reaches disk.
     */
    private void saveRtmpDevices() {
        String userId = UserSession.getInstance().getUserId();
        SharedPreferences sp = context.getSharedPreferences(userId + "_rtmp_devices", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("devices", new Gson().toJson(rtmpDevices));
        editor.apply();
    }

    /**
     * Replaces the list and adds captures only for keys that have none; captures of devices no
     * longer listed stay in the map. The reloadRtmpDevices call that follows only syncs
     * UserSession, because the list is no longer null. The list is then saved.
     */
    public void updateRtmpDevices(List<RtmpDeviceBean> rtmpDeviceBeans) {
        rtmpDevices = rtmpDeviceBeans;
        String userId = UserSession.getInstance().getUserId();
        Log.i(TAG_MUSEXEC, "updateRtmpDevices begin userId=" + userId + " inCount=" + (rtmpDeviceBeans == null ? -1 : rtmpDeviceBeans.size()) + " " + describeCaptures());
        for (RtmpDeviceBean rtmpDeviceBean : rtmpDevices) {
            String vid = "rtmptt-" + userId + rtmpDeviceBean.getKey();
            if (captures.get(vid) != null) {
                Log.i(TAG_MUSEXEC, "updateRtmpDevices exist vid=" + vid + " key=" + rtmpDeviceBean.getKey() + " checked=" + rtmpDeviceBean.isChecked() + " selected=" + rtmpDeviceBean.isSelected());
                continue;
            }
            VideoSession session = new VideoSession(userId, vid);
            synchronized (capturesLock) {
                captures.put(vid, session);
            }
            Log.i(TAG_MUSEXEC, "updateRtmpDevices putNew vid=" + vid + " key=" + rtmpDeviceBean.getKey() + " checked=" + rtmpDeviceBean.isChecked() + " selected=" + rtmpDeviceBean.isSelected());
        }
        reloadRtmpDevices();
        saveRtmpDevices();
        Log.i(TAG_MUSEXEC, "updateRtmpDevices done " + describeCaptures());
    }

    public void stopCaptureManager(String deviceKey) {

    }

    /**
     * 0 means no unforced audio publish is in flight; otherwise it holds the time the last one
     * started.
     */
    private long lastPublishTime = 0;
}
