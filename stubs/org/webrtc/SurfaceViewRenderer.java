/*
 * Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer, with the members of the patched build the
 * code calls (recreateEglSurface, notifyOnNextArrival, updateMosaicArea, getFrameBase64). No EGL:
 * frames go to an EglRenderer, and the view draws the last frame on its own canvas.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView
        implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {

    private final EglRenderer eglRenderer;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private volatile int rotatedFrameWidth;
    private volatile int rotatedFrameHeight;
    private boolean enableFixedSize;
    private Bitmap shown;
    private long shownFrame = -1;

    public SurfaceViewRenderer(Context context) {
        this(context, null);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new EglRenderer("SurfaceViewRenderer");
        eglRenderer.setOnFrameRendered(this::postInvalidate);
        getHolder().addCallback(this);
        setWillNotDraw(false);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
        eglRenderer.init(sharedContext, this);
    }

    public void release() {
        eglRenderer.release();
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        eglRenderer.removeFrameListener(listener);
    }

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
        postInvalidate();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        requestLayout();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        // There is no main-thread check here, unlike WebRTC, which throws IllegalStateException
        // when this is called off the UI thread.
        enableFixedSize = enabled;
        updateSurfaceSize();
    }

    public void clearImage() {
        eglRenderer.clearImage();
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }

    /**
     * Non-stock. The stand-in draws on the view's canvas, so the "EGL surface" is there while the
     * renderer is initialised and attached to a window. The result starts with "surfaceLost" or
     * "surfaceInvalid" when it is not.
     */
    public String recreateEglSurface() {
        if (!eglRenderer.isInitialized()) {
            return "surfaceLost: renderer not initialised";
        }
        if (!isAttachedToWindow()) {
            return "surfaceInvalid: view not attached";
        }
        postInvalidate();
        return "recreated: frames=" + eglRenderer.getFrameCount();
    }

    /** Non-stock: runs callback once, when the next frame arrives. */
    public void notifyOnNextArrival(Runnable callback) {
        eglRenderer.notifyOnNextArrival(callback);
    }

    /** Non-stock: count areas of four fractions each (x, y, width, height), shown pixelated. */
    public void updateMosaicArea(int count, float[] areas) {
        eglRenderer.setMosaicAreas(count, areas);
        postInvalidate();
    }

    /** Non-stock: the frame on show as a Base64 JPEG, "" before the first frame. */
    public String getFrameBase64() {
        return eglRenderer.getFrameBase64();
    }

    public long getFrameCount() {
        return eglRenderer.getFrameCount();
    }

    @Override
    public void onFirstFrameRendered() {
        if (rendererEvents != null) {
            rendererEvents.onFirstFrameRendered();
        }
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (rendererEvents != null) {
            rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
        rotatedFrameWidth = rotation % 180 == 0 ? videoWidth : videoHeight;
        rotatedFrameHeight = rotation % 180 == 0 ? videoHeight : videoWidth;
        post(() -> {
            updateSurfaceSize();
            requestLayout();
        });
    }

    private void updateSurfaceSize() {
        if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0) {
            // This uses the whole rotated frame size, whereas WebRTC first crops it to the view's
            // aspect ratio and only calls setFixedSize when that size changes.
            getHolder().setFixedSize(rotatedFrameWidth, rotatedFrameHeight);
        } else {
            getHolder().setSizeFromLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxWidth = getDefaultSize(Integer.MAX_VALUE, widthSpec);
        int maxHeight = getDefaultSize(Integer.MAX_VALUE, heightSpec);
        Point size = rotatedFrameWidth == 0 || rotatedFrameHeight == 0 || maxWidth == 0 || maxHeight == 0
                ? new Point(maxWidth, maxHeight)
                : RendererCommon.getDisplaySize(scalingType, rotatedFrameWidth / (float) rotatedFrameHeight,
                maxWidth, maxHeight);
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
            size.x = maxWidth;
        }
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            size.y = maxHeight;
        }
        setMeasuredDimension(size.x, size.y);
    }

    /** Draws the last frame cropped to the view's aspect ratio (as the stock GL drawer does). */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        long frame = eglRenderer.imageVersion();
        if (frame != shownFrame) {
            shown = eglRenderer.currentBitmap(Math.max(1, width), Math.max(1, height));
            shownFrame = frame;
        }
        if (shown == null || width == 0 || height == 0) {
            return;
        }
        float scale = Math.max(width / (float) shown.getWidth(), height / (float) shown.getHeight());
        int srcWidth = Math.round(width / scale);
        int srcHeight = Math.round(height / scale);
        int left = (shown.getWidth() - srcWidth) / 2;
        int top = (shown.getHeight() - srcHeight) / 2;
        canvas.save();
        if (eglRenderer.isMirror()) {
            canvas.scale(-1f, 1f, width / 2f, 0f);
        }
        canvas.drawBitmap(shown, new Rect(left, top, left + srcWidth, top + srcHeight), new Rect(0, 0, width, height), null);
        canvas.restore();
    }

    /**
     * These three callbacks are empty here, whereas WebRTC creates the EGL surface on the holder's
     * Surface in surfaceCreated and releases it in surfaceDestroyed, and this stub draws in onDraw
     * instead.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
