/*
 * Hosts one SurfaceViewRenderer child that shows a WebRTC VideoTrack and places that child inside
 * this FrameLayout according to a ScalingType and the video frame size. The track is bound as a
 * sink only while the view is attached to a window: setVideoStream and onAttachedToWindow call
 * addRenderer, and onDetachedFromWindow or a track change calls removeRenderer. The sinkAttached
 * flag keeps these calls idempotent. Scaling type and frame dimensions are shared with onLayout
 * under one lock, and relayout re-runs onLayout directly when no layout pass is in progress.
 */
package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import app.meeting.LogHelper;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.widget.WyRenderer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.RendererEvents;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * A {@code android.widget.FrameLayout} which renders its associated {@link VideoTrack} through a
 * {@link SurfaceViewRenderer} and lays the renderer out according to the current {@link ScalingType}.
 */
public class LayoutAware
        extends FrameLayout {

    public interface RenderListener {
    }

    /**
     * Tags log output with another class's simple name, so these messages appear under that tag.
     */
    private static final String TAG = WyRenderer.class.getSimpleName();

    /**
     * Guards scalingType and the video width, height and rotation, so onLayout takes a consistent
     * snapshot of all four.
     */
    private final Object lock = new Object();

    private boolean mirrored;

    private RenderListener renderListener;

    private RendererEvents rendererEvents;

    /**
     * The {@link ScalingType} which specifies how {@link #videoTrack} is to be scaled within the
     * bounds of this {@code LayoutAware}.
     */
    private ScalingType scalingType;

    /**
     * The {@link SurfaceViewRenderer} instance which displays {@link #videoTrack} on the user interface.
     */
    private SurfaceViewRenderer surfaceViewRenderer;

    /**
     * The indicator which determines whether {@link #videoTrack} is rendered by
     * {@link #surfaceViewRenderer}.
     */
    private boolean sinkAttached;

    /**
     * The {@link VideoTrack} which is rendered by this instance.
     */
    private VideoTrack videoTrack;

    /**
     *  The reported width and height of {@link #videoTrack}.
     */
    private int videoWidth, videoHeight;

    /**
     * The reported rotation of {@link #videoTrack} in degrees.
     */
    private int videoRotation;

    private int zOrder;

    /**
     * Holds the reflected View.isInLayout method, or null when it cannot be found or does not
     * return boolean.
     */
    private static final Method inLayoutMethod;

    static {
        Method method = null;
        try {
            // getMethod searches public methods, including inherited ones. A NoSuchMethodException
            // simply leaves method null.
            method = LayoutAware.class.getMethod("isInLayout");
        } catch (NoSuchMethodException e) {
        }
        if (method != null && boolean.class.isAssignableFrom(method.getReturnType())) {
            inLayoutMethod = method;
        } else {
            inLayoutMethod = null;
        }
    }


    /**
     * Always asks the renderer to re-measure. Outside a layout pass it calls onLayout right away
     * with the current bounds, so the renderer moves without waiting for a pass. During a pass, a
     * false argument stops there, and true posts a retry for after the pass.
     */
    private void relayout(boolean inLayout) {
        final SurfaceViewRenderer surface = this.surfaceViewRenderer;
        if (surface != null)
            surface.requestLayout();
        if (!isInLayoutCompat()) {
            onLayout(inLayout, getLeft(), getTop(), getRight(), getBottom());
        } else {
            if (!inLayout)
                return;
            this.post(this::postRelayout);
        }

    }

    /**
     * Returns false when the method is unavailable or the reflective call fails, which makes
     * relayout lay out immediately.
     */
    private boolean isInLayoutCompat() {
        boolean rv = false;
        if (inLayoutMethod != null)
            try {
                rv = (boolean) inLayoutMethod.invoke(this);
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
        return rv;
    }

    /**
     * Runs from the message queue. It passes true, so if a layout pass is still running it posts
     * itself again.
     */
    private void postRelayout() {
        relayout(true);
    }

    /* 移除渲染器
    * */
    private void removeRenderer() {
        // Does nothing unless a sink was attached by addRenderer, so repeated detach or track
        // changes are harmless.
        if (sinkAttached) {
            if (videoTrack != null) {
                try {
                    // Failure here is only logged, so release and the state reset below still
                    // happen.
                    videoTrack.removeSink(surfaceViewRenderer);
                } catch (Throwable e) {
                    LogHelper.w(TAG, "Failed to remove renderer" + e);
                }
            }
            if (surfaceViewRenderer != null) {
                surfaceViewRenderer.release();
            }
            sinkAttached = false;
            // Zeroed sizes make the next onLayout collapse the renderer to an empty rectangle
            // under the FIT and BALANCED scaling types until new sizes are stored.
            synchronized (lock) {
                videoHeight = 0;
                videoRotation = 0;
                videoWidth = 0;
            }
            requestRelayout();
        }
    }

    private void requestRelayout() {
        relayout(false);
    }


    /**
     * 组件初始
     */
    private void addRenderer() {
        // Guards against initializing the renderer twice or adding it as a sink twice.
        if (sinkAttached) {
            return;
        }
        // With no track, or before window attachment, nothing happens and sinkAttached stays
        // false; onAttachedToWindow will try again later.
        if (videoTrack != null && ViewCompat.isAttachedToWindow(LayoutAware.this)) {
            // The renderer is initialized with the SDK's root EGL context rather than a private
            // one.
            EglBase eglBase = WySdk.getInstance().getRootEglBase();
            EglBase.Context context = eglBase.getEglBaseContext();
            if (context == null) {
                LogHelper.w(TAG, "Failed to render a VideoTrack!");
                return;
            }
            surfaceViewRenderer.init(context, rendererEvents);
            try {
                videoTrack.addSink(surfaceViewRenderer);
            } catch (Throwable e) {
                LogHelper.w(TAG, "Failed to add renderer" + e.getMessage());
                // On addSink failure the freshly initialized renderer is released and sinkAttached
                // stays false, so a later call can retry.
                surfaceViewRenderer.release();
                return;
            }
            sinkAttached = true;
        }
    }

    /**
     * 设置黑色背景
     */
    public void setBlackBackground() {
        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.setBackgroundColor(getResources().getColor(R.color.hd_color_main_black));
        }
    }

    public SurfaceViewRenderer getSurfaceViewRenderer() {
        return surfaceViewRenderer;
    }

    /**
     * 关联window
     */
    @Override
    protected void onAttachedToWindow() {
        // An IllegalStateException from addRenderer is ignored, and finally makes sure the
        // superclass call still happens.
        try {
            addRenderer();
        } catch (IllegalStateException ex) {

        } finally {
            super.onAttachedToWindow();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // finally runs the superclass detach even if removeRenderer throws.
        try {
            removeRenderer();
        } finally {
            super.onDetachedFromWindow();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // All renderer bounds computed below are relative to this view, with (0,0) at its top-left
        // corner.
        final int width = right - left;
        final int height = bottom - top;
        LogHelper.i(TAG, changed + "：onLayout left=" + left + " top=" + top + " right=" + right + " bottom=" + bottom + "  width=" + width + " height=" + height);
        // Lay out the renderer within this view according to the scaling type.
        if (width != 0 && height != 0) {
            int frameWidth, frameHeight, frameRotation;
            ScalingType scalingType;
            synchronized (lock) {
                frameWidth = videoWidth;
                frameHeight = videoHeight;
                frameRotation = videoRotation;
                scalingType = this.scalingType;
            }
            if (scalingType != null) switch (scalingType) {
                case SCALE_ASPECT_FIT:
                    // Fit frame, leave space if aspect ratio mismatches.
                    if (frameHeight != 0 && frameWidth != 0) {
                        final int scaledWidth, scaledHeight;
                        // A rotation of 90 or 270 swaps the frame's width and height before the
                        // aspect ratios are compared.
                        if (frameRotation % 180 == 0) {
                            scaledWidth = frameWidth;
                            scaledHeight = frameHeight;
                        } else {
                            scaledWidth = frameHeight;
                            scaledHeight = frameWidth;
                        }
                        final Point layoutSize = new Point();
                        // Compares aspect ratios by cross-multiplying, with no division. Example:
                        // frame 640x480, view 1000x500 gives 480000 < 320000, which is false, so
                        // the height is filled. Width is 640*500/480 = 666 in integer math, then
                        // left = 167 and right = 833.
                        if (scaledHeight * width < scaledWidth * height) {
                            layoutSize.x = width;
                            // The division is integer division done before Math.round, so the size
                            // is truncated, not rounded.
                            layoutSize.y = Math.round(scaledHeight * width / scaledWidth);
                        } else {
                            layoutSize.x = Math.round(scaledWidth * height / scaledHeight);
                            layoutSize.y = height;
                        }
                        // Centers the fitted rectangle, leaving equal bars on both sides of the
                        // shorter axis.
                        left = (width - layoutSize.x) / 2;
                        top = (height - layoutSize.y) / 2;
                        right = left + layoutSize.x;
                        bottom = top + layoutSize.y;
                    } else {
                        left = top = right = bottom = 0;
                    }
                    break;
                case SCALE_ASPECT_FILL:
                    // The renderer gets the whole area. It receives the same scaling type in
                    // setScalingType, which decides how the frame is cropped.
                    left = 0;
                    top = 0;
                    right = width;
                    bottom = height;
                    break;
                case SCALE_ASPECT_BALANCED:
                    if (frameHeight != 0 && frameWidth != 0) {
                        // The displayed aspect ratio of the frame: for 640x480 it is 1.333 at
                        // rotation 0 and 0.75 at rotation 90.
                        float scale = frameRotation % 180 == 0 ? (float) frameWidth / frameHeight : (float) frameHeight / frameWidth;
                        Point layoutSize = RendererCommon.getDisplaySize(scalingType, scale, width, height);
                        left = (width - layoutSize.x) / 2;
                        top = (height - layoutSize.y) / 2;
                        right = left + layoutSize.x;
                        bottom = top + layoutSize.y;
                    } else {
                        left = top = right = bottom = 0;
                    }
                    break;
                // For any other type, and when scalingType is null, the renderer gets the
                // arguments unchanged, and those are in the parent's coordinates.
                default:
                    break;
            }
        }
        else{
            // A view with zero width or height collapses the renderer to an empty rectangle.
            right = 0;
            bottom = 0;
            left = 0;
            top = 0;
        }
        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.layout(
                    left,
                    top,
                    right,
                    bottom
            );
        }

    }


    public void setMirror(boolean mirror) {
        // Acts only on a change, so repeat calls do not trigger a relayout.
        if (mirrored != mirror) {
            mirrored = mirror;
            surfaceViewRenderer.setMirror(mirrored);
            requestRelayout();
        }

    }
    public void setRenderListenner(RenderListener renderListenner){
        this.renderListener = renderListenner;
    }

    /**
     * Sets the {@link ScalingType} which specifies how the {@link VideoTrack} associated with
     * this {@code LayoutAware} is to be scaled within the bounds of this {@code LayoutAware}.
     *
     * @param scalingType the {@code ScalingType} which specifies how the associated {@code VideoTrack} is to
     * be scaled within the bounds of this {@code LayoutAware}
     */
    public void setScalingType(ScalingType scalingType) {
        // Both the field and the renderer's own scaling type change under the lock. relayout runs
        // after the lock is released.
        synchronized (lock) {
            this.scalingType = scalingType;
            if (surfaceViewRenderer != null) {
                surfaceViewRenderer.setScalingType(scalingType);
                surfaceViewRenderer.requestLayout();
            }
        }
        relayout(false);
    }

    /**
     * Sets the {@link VideoTrack} to be rendered by this {@code LayoutAware}.
     *
     * @param videoTrack the {@code VideoTrack} to be rendered by this {@code LayoutAware}
     */
    public void setVideoStream(VideoTrack videoTrack) {
        // Passing the current track again does nothing. Switching from a track to null paints the
        // background black before unbinding. Going from null to a track binds first and then
        // paints it. Switching from one track to another rebinds with no background change.
        VideoTrack oldVideoTrack = this.videoTrack;
        if (oldVideoTrack != videoTrack) {
            if (oldVideoTrack != null) {
                if (videoTrack==null){
                    setBlackBackground();
                }
                removeRenderer();
            }
            this.videoTrack = videoTrack;
            if (videoTrack != null) {
                addRenderer();
                if (oldVideoTrack == null){
                    setBlackBackground();
                }
            }
        }

    }


    @Override
    public void setVisibility(int visibility) {
        // Clears pending animations and applies the same visibility straight to the renderer child
        // as well as to this view.
        clearAnimation();
        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.clearAnimation();
            surfaceViewRenderer.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    /**
     * Sets the z order of the renderer surface.
     */
    public void setZOrder(int zOrder) {
        // The value is stored even when there is no renderer, but only the renderer calls below
        // use it.
        this.zOrder = zOrder;
        if (surfaceViewRenderer == null) {
            return;
        }
        surfaceViewRenderer.setZ(zOrder);
        // Maps -1 to 2 onto the surface ordering flags: -1 clears both flags, 0 clears media
        // overlay, 1 sets media overlay, 2 sets on-top. Other values change only the elevation set
        // above.
        switch (zOrder) {
            case -1:
                surfaceViewRenderer.setZOrderOnTop(false);
                surfaceViewRenderer.setZOrderMediaOverlay(false);
                break;
            case 0:
                surfaceViewRenderer.setZOrderMediaOverlay(false);
                break;
            case 1:
                surfaceViewRenderer.setZOrderMediaOverlay(true);
                break;
            case 2:
                surfaceViewRenderer.setZOrderOnTop(true);
                break;
            default:
                break;
        }

    }

    /**
     * Child pressed state is shown at once, with no delay for a possible scroll.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Creates the renderer and adds it as the only child. It stays uninitialized until addRenderer
     * binds a track.
     */
    protected LayoutAware(Context context) {
        super(context);
        surfaceViewRenderer = new SurfaceViewRenderer(context);
        addView(surfaceViewRenderer);
    }
}
