/*
 * Stand-in for WebRTC's org.webrtc.EglRenderer. No GL: it keeps the last frame it received with the
 * frame count and size, reports the first frame and size changes to its RendererEvents, serves
 * frame listeners with a Bitmap of the frame, and turns the frame into pixels for display.
 */
package org.webrtc;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything runs on the thread that calls onFrame: arrival callbacks, renderer events, frame
 * listeners and the rendered hook all finish before it returns. WebRTC's EglRenderer instead hands
 * each frame to its own render thread and draws it with OpenGL.
 */
public class EglRenderer implements VideoSink {

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private static final class ListenerAndScale {
        final FrameListener listener;
        final float scale;

        ListenerAndScale(FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    protected final String name;
    private final Object lock = new Object();
    private final List<ListenerAndScale> frameListeners = new ArrayList<>();
    private final List<Runnable> arrivalCallbacks = new ArrayList<>();
    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private VideoFrame lastFrame;
    private long frameCount;
    private long imageVersion;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean firstFrameRendered;
    private boolean mirror;
    private float[] mosaicAreas = new float[0];
    private int mosaicCount;
    private Runnable onFrameRendered;

    public EglRenderer(String name) {
        this.name = name;
    }

    /**
     * sharedContext is ignored, and no thread or EGL context is created; WebRTC's renderer starts
     * its render thread and an EGL context shared with it here.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            initialized = true;
            this.rendererEvents = rendererEvents;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    /**
     * Only the kept frame and the queued callbacks are dropped here, while WebRTC's renderer also
     * shuts down its render thread and EGL surface.
     */
    public void release() {
        synchronized (lock) {
            initialized = false;
            dropFrame();
            frameListeners.clear();
            arrivalCallbacks.clear();
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        List<Runnable> arrivals;
        List<ListenerAndScale> listeners;
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            frame.retain();
            dropFrame();
            lastFrame = frame;
            frameCount++;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            int width = frame.getBuffer().getWidth();
            int height = frame.getBuffer().getHeight();
            resized = width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            events = rendererEvents;
            arrivals = new ArrayList<>(arrivalCallbacks);
            arrivalCallbacks.clear();
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        for (Runnable arrival : arrivals) {
            arrival.run();
        }
        if (events != null && resized) {
            events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                    frame.getRotation());
        }
        if (events != null && first) {
            events.onFirstFrameRendered();
        }
        for (ListenerAndScale entry : listeners) {
            entry.listener.onFrame(entry.scale == 0f ? null : toBitmap(frame, entry.scale));
        }
        Runnable rendered = onFrameRendered;
        if (rendered != null) {
            rendered.run();
        }
    }

    private void dropFrame() {
        imageVersion++;
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }

    /** The listener gets the next frame once, as a Bitmap scaled by scale (null when scale is 0). */
    public void addFrameListener(FrameListener listener, float scale) {
        synchronized (lock) {
            frameListeners.add(new ListenerAndScale(listener, scale));
        }
    }

    public void removeFrameListener(FrameListener listener) {
        synchronized (lock) {
            for (int i = frameListeners.size() - 1; i >= 0; i--) {
                if (frameListeners.get(i).listener == listener) {
                    frameListeners.remove(i);
                }
            }
        }
    }

    /**
     * The flag is only stored and no output uses it, while WebRTC's renderer flips its on-screen
     * image.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    boolean isMirror() {
        return mirror;
    }

    /** Drops the frame on show; the next frame counts as a first frame again. */
    public void clearImage() {
        // No surface is cleared here, unlike WebRTC's renderer, which clears its surface on the
        // render thread.
        synchronized (lock) {
            dropFrame();
            firstFrameRendered = false;
        }
    }

    void notifyOnNextArrival(Runnable callback) {
        synchronized (lock) {
            arrivalCallbacks.add(callback);
        }
    }

    void setMosaicAreas(int count, float[] areas) {
        synchronized (lock) {
            mosaicCount = count;
            mosaicAreas = areas.clone();
        }
    }

    void setOnFrameRendered(Runnable onFrameRendered) {
        this.onFrameRendered = onFrameRendered;
    }

    boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    /** Changes whenever the image on show changes (new frame, cleared, released). */
    long imageVersion() {
        synchronized (lock) {
            return imageVersion;
        }
    }

    public long getFrameCount() {
        synchronized (lock) {
            return frameCount;
        }
    }

    public int getFrameWidth() {
        synchronized (lock) {
            return frameWidth;
        }
    }

    public int getFrameHeight() {
        synchronized (lock) {
            return frameHeight;
        }
    }

    /** The frame on show, at most maxWidth x maxHeight, with the mosaic areas pixelated; null if none. */
    Bitmap currentBitmap(int maxWidth, int maxHeight) {
        VideoFrame frame;
        synchronized (lock) {
            if (lastFrame == null) {
                return null;
            }
            frame = lastFrame;
            frame.retain();
        }
        try {
            VideoFrame.Buffer b = frame.getBuffer();
            float scale = Math.min(1f, Math.min(maxWidth / (float) b.getWidth(), maxHeight / (float) b.getHeight()));
            return toBitmap(frame, scale);
        } finally {
            frame.release();
        }
    }

    /** The frame on show as a JPEG in Base64, or "" before the first frame. */
    String getFrameBase64() {
        Bitmap bitmap = currentBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE);
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private Bitmap toBitmap(VideoFrame frame, float scale) {
        int width = Math.max(1, Math.round(frame.getBuffer().getWidth() * scale));
        int height = Math.max(1, Math.round(frame.getBuffer().getHeight() * scale));
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        float[] areas;
        int count;
        synchronized (lock) {
            areas = mosaicAreas;
            count = mosaicCount;
        }
        try {
            int[] pixels = FrameOps.toArgb(i420, width, height, areas, count);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } finally {
            i420.release();
        }
    }
}
