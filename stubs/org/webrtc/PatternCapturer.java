/*
 * Part of the org.webrtc stand-in (not a stock class): the device behind the stand-in cameras,
 * screen capturer and network cameras. Once started it delivers frames of the asked size, at the
 * asked rate, from a timer thread to its CapturerObserver: grey bars (widened by the zoom, lifted by
 * the exposure and the light) under a band that moves down, tinted per device.
 */
package org.webrtc;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PatternCapturer implements VideoCapturer {
    private volatile byte tintU;
    private volatile byte tintV;
    private final boolean screencast;
    private volatile CapturerObserver observer;
    private volatile ScheduledExecutorService timer;
    private volatile Thread timerThread;
    private volatile int width;
    private volatile int height;
    private int framerate;
    private long frames;
    private volatile float zoom = 1f;
    private volatile int exposure;
    private volatile boolean light;

    public PatternCapturer(int tintU, int tintV, boolean screencast) {
        this.tintU = (byte) tintU;
        this.tintV = (byte) tintV;
        this.screencast = screencast;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null) {
            throw new IllegalStateException("startCapture before initialize");
        }
        stopTimer();
        this.width = width;
        this.height = height;
        this.framerate = Math.max(1, framerate);
        observer.onCapturerStarted(width > 0 && height > 0);
        if (width <= 0 || height <= 0) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PatternCapturer");
            t.setDaemon(true);
            timerThread = t;
            return t;
        });
        timer.scheduleAtFixedRate(this::deliverFrame, 0, 1_000_000L / this.framerate, TimeUnit.MICROSECONDS);
    }

    @Override
    public synchronized void stopCapture() {
        if (stopTimer()) {
            observer.onCapturerStopped();
        }
    }

    private boolean stopTimer() {
        if (timer == null) {
            return false;
        }
        timer.shutdownNow();
        if (Thread.currentThread() != timerThread) {
            try {
                timer.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        timer = null;
        return true;
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (timer != null) {
            startCapture(width, height, framerate);
        } else {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return screencast;
    }

    public synchronized boolean isCapturing() {
        return timer != null;
    }

    public void setTint(int u, int v) {
        tintU = (byte) u;
        tintV = (byte) v;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    private void deliverFrame() {
        int w = width;
        int h = height;
        long n = frames++;
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        byte[] row = new byte[w];
        int lift = exposure * 12 + (light ? 40 : 0);
        for (int x = 0; x < w; x++) {
            int bar = (int) (((x - w / 2f) / zoom + w / 2f) * 8 / w);
            row[x] = (byte) clamp(40 + Math.max(0, Math.min(7, bar)) * 24 + lift);
        }
        byte[] band = new byte[w];
        Arrays.fill(band, (byte) 235);
        ByteBuffer y = buffer.getDataY();
        int bandTop = (int) (n * 4 % h);
        for (int j = 0; j < h; j++) {
            y.position(j * buffer.getStrideY());
            y.put(((j - bandTop + h) % h) < Math.max(1, h / 16) ? band : row);
        }
        fill(buffer.getDataU(), tintU);
        fill(buffer.getDataV(), tintV);
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
    }

    private static void fill(ByteBuffer plane, byte value) {
        byte[] data = new byte[plane.capacity()];
        Arrays.fill(data, value);
        plane.put(data);
    }

    private static int clamp(int v) {
        return v < 16 ? 16 : (v > 235 ? 235 : v);
    }
}
