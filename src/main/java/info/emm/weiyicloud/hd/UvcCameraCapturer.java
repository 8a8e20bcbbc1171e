/*
 * Feeds frames from a USB video class camera into a WebRTC capturer observer. onConnect opens the
 * device, picks a preview format and starts preview with this object as the frame callback, while
 * initialize supplies the observer that onFrame hands frames to. dispose stops and destroys the
 * open camera and releases the surface. The camera field is read and replaced under a shared lock.
 * Width, height and frame rate are fixed by the constructor and reported back through the getters.
 */
package info.emm.weiyicloud.hd;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import video.CaptureSource;
import video.VideoStream;

import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

public class UvcCameraCapturer implements CaptureSource, IFrameCallback {


    private static final String TAG = "f";
    private Context context;
    private int width;
    private int height;
    private int frameRate;

    public UvcCameraCapturer(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    private Surface surface;

    @Override
    public VideoStream.Sources.CaptureKind getType() {

        // Reported as a camera source, matching isScreencast returning false.
        return VideoStream.Sources.CaptureKind.CAMERA;
    }

    /**
     * Guards the camera field across onConnect, dispose and changeCaptureFormat.
     */
    private final Object lock = new Object();

    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {

        Log.d(TAG, "onConnect");

        // A reconnect destroys any camera already open before a new one is opened.
        synchronized (lock) {
            if (camera != null) {
                camera.destroy();
                camera = null;
            }
        }


        // The new camera is set up in a local variable and stored in the field only once preview
        // is running, so on any early return the field stays null.
        final UVCCamera camera1 = new UVCCamera();
        try {
            camera1.open(ctrlBlock);
        } catch (UnsupportedOperationException e) {


            e.printStackTrace();

            return;
        }

        // try MJPEG first, fall back to YUYV
        try {
            // An IllegalArgumentException here is taken to mean the size is not offered in MJPEG,
            // which leads to the YUYV attempt.
            camera1.setPreviewSize(width,
                    height, UVCCamera.FRAME_FORMAT_MJPEG);
            Log.d(TAG, "onConnect_MJPEG");

        } catch (IllegalArgumentException e) {

            try {
                camera1.setPreviewSize(width,
                        height, UVCCamera.FRAME_FORMAT_YUYV);
                Log.d(TAG, "onConnect_YUYV");

            } catch (IllegalArgumentException e1) {

                Log.w(TAG, "unsupport frameformat");
                // Neither format was accepted, so the camera is destroyed and never stored.
                camera1.destroy();
                return;
            }
        }
        // NV21 frames, as onFrame wraps every buffer as NV21.
        camera1.setFrameCallback(this, UVCCamera.PIXEL_FORMAT_NV21);
        camera1.startPreview();


        synchronized (lock) {
            camera = camera1;
        }
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }


    @Override
    public void changeCaptureFormat(int width, int height, int frameRate) {

        Log.d(TAG, "changeCaptureFormat");

        synchronized (lock) {
            startCapture(width, height, frameRate);

        }
    }

    @Override
    public void dispose() {

        Log.d(TAG, "dispose");

        synchronized (lock) {
            // Runs only while a camera is open; afterwards the field is null and onConnect can
            // open a new one.
            if (camera != null) {
                surface.release();
                surface = null;
                camera.stopPreview();
                camera.destroy();
                camera = null;
            }
        }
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
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {

        Log.d(TAG, "initialize");
        // Within this class the surface is only created here and released in dispose.
        surface = new Surface(surfaceTextureHelper.getSurfaceTexture());
        this.capturerObserver = capturerObserver;
        this.context = applicationContext;
    }

    @Override
    public boolean isScreencast() {

        Log.d(TAG, "isScreencast");
        return false;
    }


    private CapturerObserver capturerObserver;
    /**
     * Package-private; onConnect and dispose change it only while holding lock.
     */
    UVCCamera camera;

    @Override
    public void onFrame(ByteBuffer frame) {
        // Preview starts in onConnect, before initialize hands over the observer.
        if (capturerObserver == null) return;
        // Copies the bytes into a new array for each frame, so the frame does not point into the
        // camera's callback buffer; a 640x480 NV21 frame is 640*480*3/2 = 460800 bytes.
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);

        // VideoFrame takes nanoseconds, so wall-clock milliseconds are scaled: 1500 ms becomes
        // 1,500,000,000 ns, still at millisecond resolution.
        long timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());


        // The constructor's width and height describe the bytes, so they must match the preview
        // size set in onConnect; the null release callback means nothing extra is freed when the
        // buffer is released.
        NV21Buffer nv21Buffer = new NV21Buffer(bytes, width, height, null);
        // Rotation 0 passes frames on in the orientation the camera delivers them.
        final VideoFrame videoFrame = new VideoFrame(nv21Buffer, 0, timestamp);
        capturerObserver.onFrameCaptured(videoFrame);
        // Drops this method's reference once the observer has been given the frame.
        videoFrame.release();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        Log.d(TAG, "startCapture: ");
    }

    @Override
    public void stopCapture() {

    }
}
