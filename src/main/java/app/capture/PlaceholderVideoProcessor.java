package app.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

/**
 * A custom video processor that displays a placeholder when video is disabled.
 * This processor should be inserted between the camera capturer and the VideoSink.
 */
public class PlaceholderVideoProcessor implements VideoProcessor {
    
    /**
     * Set through setSink. Frames delivered before a sink is set would hit a null sink.
     */
    private VideoSink sink;
    private VideoFrame placeholderFrame;

    private int width;
    private int height;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private int maxCropX;
    private int maxCropY;
    /**
     * Integer pan step: 1 for widths from 1280 to 2559, and 0 below 1280.
     */
    private int step;

    private int pendingX;
    private int pendingY;

    private boolean paused = false;

    private boolean enabled = true;
    private VideoFrame cachedFrame = null;
    private ReentrantLock frameLock = new ReentrantLock(true);
    
    /**
     * The placeholder bitmap passed in is recycled during construction, so the caller must not use
     * it afterwards.
     */
    public PlaceholderVideoProcessor(int width, int height, Bitmap placeholder1) {
        setSourceSize(width, height);
        createPlaceholderFrame(width, height, placeholder1);
    }
    
    /**
     * Updates the size of the source frame for scaling calculations
     */
    private void setSourceSize(int srcWidth, int srcHeight) {
        width = srcWidth;
        height = srcHeight;
        cropX = 0;
        cropY = 0;
        cropWidth = srcWidth;
        cropHeight = srcHeight;
        maxCropX = 0;
        maxCropY = 0;
        // Example: a 2560-wide source gives a step of 2.
        this.step = srcWidth / 1280;
    }

    /**
     * Creates a placeholder frame to display when video is disabled
     */
    private void createPlaceholderFrame(int width, int height, Bitmap placeholder1) {
        // Create a new Bitmap
        Bitmap placeholderView = Bitmap.createScaledBitmap(placeholder1, 118, 118, true);

        // Create a blank Bitmap for the new View image
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Create a Canvas and draw the new View image on it
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(38, 38, 38);

        Paint ell_paint = new Paint();
        // Icon scaled to 118x118, centred horizontally and lifted 30 px above the vertical centre.
        canvas.drawBitmap(placeholderView, (width - placeholderView.getWidth()) / 2, (height - placeholderView.getHeight()) / 2 - 30, ell_paint);


        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FF6D6D6D"));
        paint.setAntiAlias(true);
        paint.setTextSize(16);
        canvas.drawText("视频已禁用", (width - (int) paint.measureText("视频已禁用")) / 2,
                (height - placeholderView.getHeight()) / 2 + placeholderView.getHeight() - 20, paint);


        // Convert the Bitmap to a VideoFrame.I420Buffer
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        // Convert the Bitmap image into the I420Buffer buffer
        copyBitmapToI420(bitmap, buffer);

        // Create a VideoFrame using the buffer
        placeholderFrame = new VideoFrame(buffer, 0, 0);
        // All three bitmaps are freed here because the placeholder now lives only in the I420
        // buffer.
        placeholder1.recycle();
        placeholderView.recycle();
        bitmap.recycle();
    }

    /**
     * Releases the cached and placeholder frames. It is safe to call twice because each field is
     * nulled after release.
     */
    public void releaseFrames() {
        if (cachedFrame != null) {
            cachedFrame.release();
            cachedFrame = null;
        }
        if (placeholderFrame != null) {
            placeholderFrame.release();
            placeholderFrame = null;
        }
    }

    /**
     * Copies the contents of a Bitmap to an I420Buffer
     */
    public void copyBitmapToI420(Bitmap bitmap, JavaI420Buffer buffer) {
        // Check the dimensions of the Bitmap
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A size mismatch returns silently and leaves the buffer untouched. For the placeholder,
        // that means it keeps whatever allocate gave it.
        if (width != buffer.getWidth() || height != buffer.getHeight()) {
            return;
        }

        // I420Buffer has three planes: Y, U, and V
        ByteBuffer yBuffer = buffer.getDataY();
        ByteBuffer uBuffer = buffer.getDataU();
        ByteBuffer vBuffer = buffer.getDataV();

        // Create a ByteBuffer with a capacity equal to the Bitmap's size
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        // Copy the contents of the Bitmap into the ByteBuffer
        bitmap.copyPixelsToBuffer(byteBuffer);

        int yIndex = 0;
        int uIndex = 0;
        int vIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Each pixel takes 4 bytes read as R, G, B; the fourth byte is skipped. Example:
                // pixel (i=2, j=1) in a 10-wide bitmap starts at byte 48.
                int r = byteBuffer.get(j * width * 4 + i * 4) & 0xFF;
                int g = byteBuffer.get(j * width * 4 + i * 4 + 1) & 0xFF;
                int b = byteBuffer.get(j * width * 4 + i * 4 + 2) & 0xFF;

                // Convert RGB to YUV
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // Write YUV values to the corresponding planes of the I420Buffer
                yBuffer.put(yIndex++, (byte)(y < 0 ? 0 : (y > 255 ? 255 : y)));
                // I420 chroma is subsampled 2x2, so only the top-left pixel of each 2x2 block
                // writes U and V. This assumes the chroma plane stride equals (width+1)/2.
                if (j % 2 == 0 && i % 2 == 0) {
                    uBuffer.put(uIndex++, (byte)(u < 0 ? 0 : (u > 255 ? 255 : u)));
                    vBuffer.put(vIndex++, (byte)(v < 0 ? 0 : (v > 255 ? 255 : v)));
                }
            }
        }
    }
    
    /**
     * Sets whether video is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Returns whether video is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Returns whether video capture is paused
     */
    public boolean isPaused() {
        return paused;
    }
    
    /**
     * Toggles the paused state
     */
    public void togglePause() {
        // Resuming drops the cached frame, so the next pause caches a fresh frame.
        paused = !paused;
        if (!paused && cachedFrame != null) {
            cachedFrame.release();
            cachedFrame = null;
        }
    }

    @Override
    public void onCapturerStarted(boolean b) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Disabled takes precedence over paused. Incoming frames are replaced by the placeholder
        // with the live timestamp; if there is no placeholder, nothing is sent.
        if (!enabled) {
            // When disabled, send placeholder frames
            if (placeholderFrame != null) {
                VideoFrame placeholderCopy = new VideoFrame(
                    placeholderFrame.getBuffer(), 
                    placeholderFrame.getRotation(), 
                    videoFrame.getTimestampNs()
                );
                sink.onFrame(placeholderCopy);
            }
            return;
        }
        
        // When paused, send the cached frame
        if (paused) {
            if (cachedFrame != null) {
                // Use the cached frame but update the timestamp
                VideoFrame pausedFrame = new VideoFrame(cachedFrame.getBuffer(), cachedFrame.getRotation(), videoFrame.getTimestampNs());
                sink.onFrame(pausedFrame);
                return;
            } else {
                // If no cached frame exists yet, store the current frame

                final int frameWidth = videoFrame.getBuffer().getWidth();
                final int frameHeight = videoFrame.getBuffer().getHeight();

                // The first frame after pausing is converted to I420 and cached. It is still
                // forwarded live below, because this branch does not return.
                final VideoFrame.I420Buffer i420Buffer = videoFrame.getBuffer().toI420();

                final JavaI420Buffer newI420Buffer = JavaI420Buffer.wrap(frameWidth, frameHeight, 
                                i420Buffer.getDataY(), i420Buffer.getStrideY(),
                                i420Buffer.getDataU(), i420Buffer.getStrideU(),
                                i420Buffer.getDataV(), i420Buffer.getStrideV(), i420Buffer::release);

                this.cachedFrame = new VideoFrame(newI420Buffer, videoFrame.getRotation(), videoFrame.getTimestampNs());
            }
        }
        
        // Normal case: send the actual video frame
        sink.onFrame(videoFrame);
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame, FrameAdaptationParameters frameAdaptationParameters) {
        // Only sources wider than 1280 get pan/crop handling, with the output fixed at 1280x720.
        // Smaller frames keep the incoming parameters.
        if (frameAdaptationParameters.cropWidth > 1280) {
            {
                // A fair lock guards the crop offsets and pending deltas. The pending deltas are
                // only read and cleared here.
                frameLock.lock();
                if (pendingX != 0 ) {
                    // The pending delta is applied on every frame until the offset hits 0 or its
                    // maximum, which clamps it and clears the pending value.
                    cropX += pendingX;
                    if (cropX < 0) {
                        cropX = 0;
                        pendingX = 0;
                    } else if (cropX > maxCropX) {
                        cropX = maxCropX;
                        pendingX = 0;
                    }
                }

                if (pendingY != 0) {
                    cropY += pendingY;
                    if (cropY < 0) {
                        cropY = 0;
                        pendingY = 0;
                    } else if (cropY > maxCropY) {
                        cropY = maxCropY;
                        pendingY = 0;
                    }
                }

                frameAdaptationParameters = new VideoProcessor.FrameAdaptationParameters(cropX, cropY,
                        cropWidth,
                        cropHeight, 1280, 720, frameAdaptationParameters.timestampNs, frameAdaptationParameters.drop);
                frameLock.unlock();
            }
        }

        // This overload releases its adapted frame after forwarding. A null result means the frame
        // was dropped.
        VideoFrame adaptedFrame = VideoProcessor.applyFrameAdaptationParameters(videoFrame, frameAdaptationParameters);
        if (adaptedFrame != null) {
            onFrameCaptured(adaptedFrame);
            adaptedFrame.release();
        }
    }

    @Override
    public void setSink(VideoSink videoSink) {
        sink = videoSink;
    }
}
