// Stand-in for the UVCCamera library's UVCCamera (com.serenegiant.usb, not served): a USB video
// camera opened through a USBMonitor control block. There is no sensor: once previewing it delivers
// 30 frames a second of the preview size to the frame callback, in the pixel format asked of
// setFrameCallback (YUV420SP = NV12, U before V; NV21, V before U). Each frame is a test pattern:
// luma bands that move down one row a frame, on a red tint (U 90, V 240), so a chroma swap shows.
package com.serenegiant.usb;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_YUV420SP = 4;
    public static final int PIXEL_FORMAT_NV21 = 5;
    private static final int FPS = 30;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int width = 640, height = 480;
    private volatile IFrameCallback frameCallback;
    private volatile int pixelFormat = PIXEL_FORMAT_YUV420SP;
    private Thread preview;

    public synchronized void open(USBMonitor.UsbControlBlock block) {
        if (block.connection == null) {
            throw new UnsupportedOperationException("could not open " + block.device.getDeviceName());
        }
        ctrlBlock = block;
    }

    /** Both transfer formats (MJPEG, YUYV) are taken at any size; the callback gets decoded frames. */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        // frameFormat is ignored and any size is kept in this stub, while the library's
        // setPreviewSize throws IllegalArgumentException for a size the camera does not offer.
        this.width = width;
        this.height = height;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.pixelFormat = pixelFormat;
        this.frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || preview != null) {
            return;
        }
        final int w = width, h = height;
        preview = new Thread("UVCCamera-" + ctrlBlock.device.getDeviceName()) {
            @Override
            public void run() {
                ByteBuffer frame = ByteBuffer.allocateDirect(w * h * 3 / 2);
                byte[] row = new byte[w];
                byte[] chroma = new byte[w * h / 2];
                for (int n = 0; !isInterrupted(); n++) {
                    boolean nv21 = pixelFormat == PIXEL_FORMAT_NV21;
                    for (int i = 0; i + 1 < chroma.length; i += 2) {
                        chroma[i] = (byte) (nv21 ? 240 : 90);
                        chroma[i + 1] = (byte) (nv21 ? 90 : 240);
                    }
                    frame.clear();
                    for (int y = 0; y < h; y++) {
                        Arrays.fill(row, (byte) (((y + n) / 16) % 2 == 0 ? 60 : 190));
                        frame.put(row);
                    }
                    frame.put(chroma);
                    frame.flip();
                    IFrameCallback callback = frameCallback;
                    if (callback != null) {
                        callback.onFrame(frame);
                    }
                    try {
                        Thread.sleep(1000 / FPS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        preview.start();
    }

    public void stopPreview() {
        Thread t;
        synchronized (this) {
            t = preview;
            preview = null;
        }
        if (t != null) {
            t.interrupt();
            if (t != Thread.currentThread()) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void destroy() {
        stopPreview();
        frameCallback = null;
        synchronized (this) {
            ctrlBlock = null;
        }
    }
}
