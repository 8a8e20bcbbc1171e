/*
 * Hosts a WebRTC SurfaceViewRenderer, feeds it one video track and lays the surface out itself to
 * fit, fill or balance it against the reported frame size. setVideoStream picks the track, while
 * attachRenderer and detachRenderer, driven by window attach and detach, create or release the
 * surface, initialise it with the SDK's shared EGL context and add or remove it as the track's
 * sink. Frame size, rotation and scaling type are shared with the renderer callback under
 * layoutLock, and track and attach state sit under trackLock. A relayout missed while hidden is
 * replayed when the view becomes visible.
 */
package info.emm.weiyicloud.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.meeting.LogHelper;

import app.camera.LayoutAware;

import soltevex.Logs;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import video.VideoStream;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class WyRenderer extends FrameLayout {

    private static final String LOG_TAG = "WyRenderer";
    /**
     * EGL context taken from the SDK's root EglBase; every surface created here is initialised
     * with it, and attachRenderer refuses to start when it is null.
     */
    private EglBase.Context sharedContext;
    private VideoTrack videoTrack;
    /**
     * Guards videoTrack and rendererAttached across setVideoStream, attachRenderer and
     * detachRenderer.
     */
    private final Object trackLock = new Object();

    /**
     * True from surfaceView.init in attachRenderer until detachRenderer; while true the surface is
     * the current track's sink.
     */
    private boolean rendererAttached =  false;
    /**
     * Last mirror value applied; setMirror only acts when the requested value differs from this
     * one.
     */
    private boolean mirror = false;

    private Context context;
    private SurfaceViewRenderer surfaceView;

    private RenderListener renderListener;

    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    /**
     * Last frame size and rotation from the renderer callback, written under layoutLock and reset
     * to zero on detach; zero means no frame yet, which collapses FIT and BALANCED layouts to an
     * empty rectangle.
     */
    private int frameHeight = 0;
    private int frameRotation = 0;
    private int frameWidth = 0;

    /**
     * Guards frame size, rotation and scalingType between the renderer's resolution callback and
     * onLayout.
     */
    private final Object layoutLock = new Object();

    /**
     * Mosaic rectangles by stream id, each a list of top, bottom, left, right; kept here so
     * attachRenderer can push them to a freshly created surface.
     */
    private HashMap<String, List<Float>> mosaicAreas = new HashMap<>();

    /**
     * Requested hardware scaler state, reapplied after each onLayout and after forceRelayout's
     * posted step.
     */
    private boolean hardwareScalerEnabled = true;
    /** 异步 relayout 窗口内收到 setVisibility INVISIBLE 时置 true，等可见后补一轮强制重建。 */
    private boolean pendingRelayout = false;

    public WyRenderer(@NonNull Context context) {
        this(context, null);
    }

    public WyRenderer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WyRenderer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Creates the first surface eagerly and reads the shared EGL context from the WySdk singleton
     * at construction time.
     */
    public WyRenderer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        surfaceView = new SurfaceViewRenderer(context);
        sharedContext = WySdk.getInstance().getRootEglBase().getEglBaseContext();
        addView(surfaceView);
        setMirror(false);
        setBackgroundColor(getResources().getColor(R.color.vis_dark_color));
    }

    /**
     * Called from the renderer's resolution callback. Compares and stores the new values under
     * layoutLock, keeping the old ones for logging, so only a real change triggers work; for
     * example 640x480@0 followed by 640x480@90 changes only rotation but still counts.
     */
    private void updateFrameSize(int width, int height, int rotation) {

        boolean changed;
        int oldWidth;
        int oldHeight;
        int oldRotation;
        synchronized (layoutLock) {
            changed = false;
            oldWidth = frameWidth;
            oldHeight = frameHeight;
            oldRotation = frameRotation;

            if (frameHeight != height) {
                changed = true;
                frameHeight = height;
            }

            if (frameRotation != rotation) {
                changed = true;
                frameRotation = rotation;
            }

            if (frameWidth != width) {
                changed = true;
                frameWidth = width;
            }
        }

        if (changed) {
            // When hidden, a pending relayout is recorded so setVisibility rebuilds the layout
            // once the view turns visible.
            boolean hidden = !isShown() || getVisibility() != VISIBLE;
            if (hidden) {
                pendingRelayout = true;
            }
            boolean oldPortrait = oldHeight > oldWidth;
            // Orientation accounts for rotation: 640x480@90 has width greater than height yet is
            // shown portrait.
            boolean newPortrait = rotation % 180 == 0 ? height > width : width > height;
            android.util.Log.i("MuOrient", "recvFrame renderer=" + hashCode()
                    + " from=" + oldWidth + "x" + oldHeight + "@" + oldRotation
                    + " to=" + width + "x" + height + "@" + rotation
                    + " display=" + (oldPortrait ? "P" : "L") + "->" + (newPortrait ? "P" : "L")
                    + " hidden=" + hidden + " view=" + getWidth() + "x" + getHeight());
            android.util.Log.i("MuAspect", "frameResChanged renderer=" + hashCode()
                    + " from=" + oldWidth + "x" + oldHeight + "@" + oldRotation
                    + " to=" + width + "x" + height + "@" + rotation
                    + " orient=" + (oldPortrait ? "P" : "L") + "->"
                    + (newPortrait ? "P" : "L")
                    + " hidden=" + hidden
                    + " pendingRelayout=" + pendingRelayout
                    + " scalerOn=" + hardwareScalerEnabled
                    + " view=" + getWidth() + "x" + getHeight()
                    + " vis=" + getVisibility());
            // Posted so the relayout runs on the view's thread whatever thread the callback came
            // from; newFrame=true also lays the surface out with the hardware scaler off.
            post(this::relayoutOnFrameChange);
            // 在主线程通知监听者帧尺寸已变化
            runOnMainThread(this::handleFrameChanged);
        }
    }

    private void relayoutOnFrameChange() {
        relayout(true);
    }

    private void handleFrameChanged() {
        Logs.logDebug(LOG_TAG, "onFrameResolutionChanged: ");
        if (null!=renderListener){
            renderListener.frameChanged();
        }
    }

    /**
     * All calls come on the main thread: onRender after attach, startRender on the first frame,
     * stopRender after detach, frameChanged on a resolution change.
     */
    public interface RenderListener {
        void onRender();

        void startRender();

        void stopRender();

        void frameChanged();
    }

    /**
     * Looks up the public boolean isInLayout() by reflection and caches a found method; when none
     * is found the lookup runs again on the next call and isInLayoutPass reports false.
     */
    static class InLayoutMethodHolder{
        private static Method cachedMethod = null;

        public static Method getInLayoutMethod(){
            if(cachedMethod == null){
                lookupInLayoutMethod();
            }
            return cachedMethod;
        }

        static void lookupInLayoutMethod() {
            Method m;
            try {
                m = WyRenderer.class.getMethod("isInLayout");
                // Only a primitive boolean return is accepted, since isInLayoutPass casts the
                // result to Boolean.
                if(!m.getReturnType().isPrimitive() ||
                        m.getReturnType() != boolean.class){
                    m = null;
                }
            }catch(NoSuchMethodException nsm){
                m = null;
            }
            cachedMethod = m;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            android.util.Log.i("MuVideo", "WyRenderer.onAttachedToWindow hash=" + hashCode() + " track=" + (videoTrack != null) + " rendererAttached=" + rendererAttached);
            attachRenderer();
            if (null!=renderListener){
                renderListener.onRender();
            }
        } catch (IllegalStateException e){

        } finally {
            super.onAttachedToWindow();
        }
        LogHelper.i(LOG_TAG,"onAttachedToWindow: ");
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            detachRenderer();

        } finally {
            super.onDetachedFromWindow();

        }
    }

    /**
     * Recomputes the surface rectangle. Outside a layout pass onLayout runs at once with the
     * current bounds; inside one it is not re-entered: a newFrame relayout is posted to run after
     * the pass, and a plain one is left to the layout already requested.
     */
    private void relayout(boolean newFrame) {
        if (surfaceView != null){
            surfaceView.requestLayout();
        }

        if (!isInLayoutPass()){
            onLayout(newFrame, getLeft(), getTop(), getRight(), getBottom());
        } else {
            if (newFrame){
                post(this::relayoutOnLayoutPost);
            }
        }
    }
    private void requestRelayout(){
        relayout(false);
    }

    private void relayoutOnLayoutPost(){
        relayout(true);

    }

    /**
     * False when isInLayout is unavailable or the reflective call fails.
     */
    private boolean isInLayoutPass() {
        Method lm = InLayoutMethodHolder.getInLayoutMethod();
        if(lm != null){
            try {
                return (Boolean) (lm.invoke(this));
            } catch (IllegalAccessException | InvocationTargetException e) {
                return false;
            }
        } else {
            return false;
        }
    }
    @Override
    protected void onLayout(boolean neChanged, int i, int i1, int i2, int i3) {
        int height = i3 - i1;
        int width = i2 - i;
        LogHelper.i(LOG_TAG,neChanged + "：onLayout left=" + i + " top=" + i1 + " right=" + i2 + " bottom=" + i3 + "  width="+width+" height="+height);

        if(height != 0 && width != 0){
            int frameHeight;
            int frameRotation;
            int frameWidth;
            RendererCommon.ScalingType scalingType;

            // Snapshot under the lock so one layout uses a consistent frame size, rotation and
            // scaling type.
            synchronized (layoutLock){
                frameHeight = this.frameHeight;
                frameRotation = this.frameRotation;
                frameWidth = this.frameWidth;
                scalingType = this.scalingType;
            }

            switch (scalingType){
                case SCALE_ASPECT_FIT:{
                    // rotation 为 90/270 时按宽高对调后的帧尺寸计算 letterbox。
                    if(frameHeight == 0 || frameWidth == 0){
                        i2 = 0; i3 = 0; i = 0; i1 = 0;
                        break;
                    }
                    int rotatedWidth, rotatedHeight;
                    // Example: a 640x480 frame at rotation 90 is displayed as 480x640.
                    if(frameRotation % 180 == 0){
                        rotatedWidth = frameWidth;
                        rotatedHeight = frameHeight;
                    } else {
                        rotatedWidth = frameHeight;
                        rotatedHeight = frameWidth;
                    }
                    Point size = new Point();
                    // Cross-multiplied aspect comparison: parent 1080x1920 with display frame
                    // 480x640 gives 691200 < 921600, so width limits, the surface is 1080x1440,
                    // and centring gives LTRB 0,240,1080,1680.
                    if(width * rotatedHeight < height * rotatedWidth){
                        size.x = width;
                        size.y = Math.round((float)(width * rotatedHeight) / rotatedWidth);
                    } else {
                        size.y = height;
                        size.x = Math.round((float)(height * rotatedWidth) / rotatedHeight);
                    }
                    i = (width - size.x) / 2;
                    i1 = (height - size.y) / 2;
                    i2 = i + size.x;
                    i3 = i1 + size.y;
                    if (neChanged) {
                        android.util.Log.i("MuAspect", "onLayout FIT renderer=" + hashCode()
                                + " frame=" + frameWidth + "x" + frameHeight + "@" + frameRotation
                                + " displayFrame=" + rotatedWidth + "x" + rotatedHeight
                                + " parent=" + width + "x" + height
                                + " surface=" + size.x + "x" + size.y
                                + " letterbox LTRB=" + i + "," + i1 + "," + i2 + "," + i3
                                + " scalerOn=" + hardwareScalerEnabled);
                    }
                    break;
                }
                case SCALE_ASPECT_FILL:{
                    // FILL gives the surface the whole view; cropping is left to the renderer,
                    // which was given the same scaling type.
                    i2 = width; i3 = height; i = 0; i1 = 0;
                    break;
                }
                case SCALE_ASPECT_BALANCED:{
                    if(frameHeight == 0 || frameWidth == 0){
                        i2 = 0; i3 = 0; i = 0; i1 = 0;
                        break;
                    }
                    // Aspect ratio is inverted for 90 or 270 rotation;
                    // RendererCommon.getDisplaySize then picks the balanced size, centred as for
                    // FIT.
                    float frameAspectRatio = (frameRotation % 180 == 0) ? (float)frameWidth / (float) frameHeight :
                            (float)frameHeight / (float) frameWidth;
                    Point size = RendererCommon.getDisplaySize(scalingType, frameAspectRatio, width, height);
                    i = (width - size.x) / 2;
                    i1 = (height - size.y) / 2;
                    i2 = i + size.x;
                    i3 = i1 + size.y;
                    break;
                }
            }
        } else {
            // A zero-sized view collapses the surface to an empty rectangle.
            i = i2 = 0;
            i1 = i3 = 0;
        }

        if (surfaceView != null){
            // On a new frame, or when the scaler is off, the surface is laid out with the scaler
            // disabled, and the requested scaler state is restored right after layout.
            if (neChanged || !hardwareScalerEnabled){
                surfaceView.setEnableHardwareScaler(false);
            }
            surfaceView.layout(i, i1, i2, i3);
            surfaceView.setEnableHardwareScaler(hardwareScalerEnabled);
        }
    }

    /**
     * Stored so onLayout and finishForceRelayout reapply it after they turn the scaler off.
     */
    public void setHardwareScalerEnabled(boolean enabled){
        hardwareScalerEnabled = enabled;
        if(surfaceView != null){
            surfaceView.setEnableHardwareScaler(enabled);
        }
    }
    /**
     * Requires surfaceView to exist; attachRenderer flips the field first so this call sees a
     * difference and reapplies the current value to a new surface.
     */
    public void setMirror(boolean mirror) {
        if (this.mirror != mirror) {
            this.mirror = mirror;
            surfaceView.setMirror(mirror);
            requestRelayout();
        }
    }

    /**
     * Replaces any previous listener; null stops all callbacks.
     */
    public void setRenderListenner(RenderListener listener) {
        this.renderListener = listener;
    }

    /**
     * Stores the type under layoutLock so onLayout reads it consistently, forwards it to the
     * surface, then relays out.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (layoutLock) {
            this.scalingType = scalingType;
            if (surfaceView != null){
                surfaceView.setScalingType(this.scalingType);
                surfaceView.requestLayout();
            }
        }

        relayout(false);

    }

    /**
     * Switches tracks on the main thread. The same track that is null or already attached is a
     * no-op. With an attached surface the old sink is removed and the new one added in place;
     * otherwise an attached old track is detached and attachRenderer is tried, which succeeds only
     * inside a window.
     */
    public void setVideoStream(VideoStream stream) {
        runOnMainThread(() -> {
            VideoTrack newTrack;
            VideoTrack oldTrack;
            synchronized (trackLock) {
                newTrack = stream == null ? null : stream.getVideoTrack();
                oldTrack = videoTrack;
            }

            try {
                if (oldTrack == newTrack && (newTrack == null || rendererAttached)) {
                    return;
                }
                if (surfaceView != null && rendererAttached) {
                    //  先摘旧 sink 再切 videoTrack。
                    try {
                        if (oldTrack != null) {
                            oldTrack.removeSink(surfaceView);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    videoTrack = newTrack;
                    if (videoTrack != null) {
                        videoTrack.addSink(surfaceView);
                    }
                } else {

                    if (oldTrack != null && rendererAttached) {
                        // detachRenderer releases surfaceView, so attachRenderer below creates a
                        // new one.
                        detachRenderer();
                    }
                    videoTrack = newTrack;
                    if (videoTrack != null) {
                        attachRenderer();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs inline on the main thread, otherwise posts to the view's queue, so work from other
     * threads reaches the view's thread.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Posted from detachRenderer to report stopRender to the listener.
     */
    Runnable releaseRunnable = new Runnable() {
        @Override
        public void run() {
            if (null!=renderListener){
                renderListener.stopRender();
            }
        }
    };
    /**
     * Does nothing unless attached. Order: remove the sink, release and null the surface, zero the
     * frame size under layoutLock, relayout, drop child views, then report stopRender.
     * Sink-removal errors are ignored so release still happens.
     */
    private void detachRenderer() {
        synchronized (trackLock){
            if(rendererAttached){
                try {
                    if(videoTrack != null){
                        videoTrack.removeSink(surfaceView);
                    }
                } catch (Exception e){

                }
                releaseSurface();
                rendererAttached = false;
                synchronized (layoutLock) {
                    frameHeight = frameRotation = frameWidth =0;
                }
                requestRelayout();
                removeAllViews();
                invalidate();
                runOnMainThread(releaseRunnable);

            }
        }
    }
    /**
     * Needs an unattached renderer, a track and a window; otherwise it only logs. Recreates the
     * surface if detach released it, reapplies mirror, scaling type and z-order, initialises it
     * with the shared EGL context and frame callbacks, pushes stored mosaic areas, then adds it as
     * the track's sink.
     */
    private void attachRenderer() {
        synchronized (trackLock) {
            final boolean windowAttached = ViewCompat.isAttachedToWindow(this);
            if(!rendererAttached && videoTrack != null && windowAttached){
                if(sharedContext == null){
                    LogHelper.w(LOG_TAG, "Failed to render a VideoTrack!");
                    android.util.Log.e("MuVideo", "tryAddRenderer FAIL no sharedContext hash=" + hashCode());
                    return;
                }

                if (surfaceView == null){
                    surfaceView = new SurfaceViewRenderer(context);
                    addView(surfaceView);
                }

                // Flips the field so setMirror sees a change: with mirror=true the field becomes
                // false and setMirror(true) applies true to the surface.
                mirror = !mirror;
                setMirror(!mirror);
                setScalingType(scalingType);
                setZOrder(zOrder);
                if (!rendererAttached && surfaceView != null){
                    rendererAttached = true;
                    surfaceView.init(sharedContext, rendererEvents);
                    pushMosaicAreas();
                }
                videoTrack.addSink(surfaceView);
                android.util.Log.i("MuVideo", "tryAddRenderer OK hash=" + hashCode() + " sinkAdded track=" + videoTrack);
            } else {
                android.util.Log.w("MuVideo", "tryAddRenderer SKIP hash=" + hashCode()
                        + " rendererAttached=" + rendererAttached
                        + " track=" + (videoTrack != null)
                        + " windowAttached=" + windowAttached);
            }
        }
    }

    /**
     * Renderer frame callbacks; each forwards to code that reaches the main thread through
     * runOnMainThread or post.
     */
    private RendererCommon.RendererEvents rendererEvents = new RendererCommon.RendererEvents() {
        @Override
        public void onFirstFrameRendered() {
            onFirstFrameRendered2();
        }

        @Override
        public void onFrameResolutionChanged(int width, int height, int rotation) {
            updateFrameSize(width, height, rotation);
        }
    };

    /**
     * Moves the first-frame notification to the main thread before startRender is called.
     */
    private void onFirstFrameRendered2(){
        runOnMainThread(this::handleFirstFrameRendered);
    }

    private void handleFirstFrameRendered() {
        android.util.Log.i("MuVideo", "onFirstFrameRendered renderer=" + hashCode()
                + " attached=" + ViewCompat.isAttachedToWindow(this)
                + " track=" + (videoTrack != null)
                + " rendererAttached=" + rendererAttached);
        Logs.logDebug(LOG_TAG,"onFirstFrameRendered: ");
        if (null!=renderListener){
            renderListener.startRender();
        }
    }

    /**
     * 重建 EGL surface 并重新挂 sink。以 recreateEglSurface 的返回值前缀
     * ("surfaceInvalid" / "surfaceLost") 判定 surface 无效，此时短延后再重试一次。
     */
    public void recoverRender(String source) {
        runOnMainThread(() -> recoverOnMainThread(source));
    }

    /**
     * Skips without a surface or track. A result beginning with surfaceInvalid or surfaceLost
     * toggles the surface's visibility and retries 200 ms later; any other result resinks at once.
     */
    private void recoverOnMainThread(String source) {
        if (surfaceView == null || videoTrack == null) {
            LogHelper.e("SubTrace", "render recover skip deviceId=" + source
                    + " view=" + (surfaceView != null) + " track=" + (videoTrack != null));
            return;
        }
        String result = surfaceView.recreateEglSurface();
        LogHelper.e("SubTrace", "render recover deviceId=" + source + " " + result);
        if (result.startsWith("surfaceInvalid") || result.startsWith("surfaceLost")) {
            // 切换一次可见性，再短延后重试
            surfaceView.setVisibility(INVISIBLE);
            surfaceView.setVisibility(VISIBLE);
            postDelayed(() -> retryRender(source), 200);
            return;
        }
        resinkTrack(source);
    }

    /**
     * Retries once and resinks whatever the result, without checking the prefix again.
     */
    private void retryRender(String source) {
        if (surfaceView == null) {
            return;
        }
        String result = surfaceView.recreateEglSurface();
        LogHelper.e("SubTrace", "render recover retry deviceId=" + source + " " + result);
        resinkTrack(source);
    }

    /**
     * Removing then adding the sink re-registers the surface with the track; any Throwable is
     * logged so the listeners below are still registered.
     */
    private void resinkTrack(String source) {
        if (surfaceView == null || videoTrack == null) {
            return;
        }
        try {
            // 先摘下再重新挂上 sink
            videoTrack.removeSink(surfaceView);
            videoTrack.addSink(surfaceView);
            LogHelper.e("SubTrace", "render resink deviceId=" + source
                    + " enabled=" + videoTrack.enabled() + " state=" + videoTrack.state());
        } catch (Throwable t) {
            LogHelper.e("SubTrace", "render resink fail deviceId=" + source + " " + t.getClass().getSimpleName());
        }

        // Logs when the next frame reaches the sink and when a frame is rendered, separating
        // delivery from drawing.
        surfaceView.notifyOnNextArrival(() -> logSinkFrame(source));
        registerFrameListener(source);
    }

    private static void logSinkFrame(String source) {
        LogHelper.e("SubTrace", "sink frame deviceId=" + source);
    }

    private void registerFrameListener(String source) {
        if (surfaceView == null) {
            return;
        }
        // Flag per registration, so each call logs at most one rendered frame.
        AtomicBoolean logged = new AtomicBoolean();
        surfaceView.addFrameListener(frame -> logRenderedFrame(logged, source, frame), 0f);
    }

    private static void logRenderedFrame(AtomicBoolean logged, String source, Bitmap frame) {
        if (logged.compareAndSet(false, true)) {
            LogHelper.e("SubTrace", "render frame deviceId=" + source);
        }
    }

    /**
     * Clears and releases the renderer and drops the reference; attachRenderer creates a
     * replacement. detachRenderer calls this before clearing rendererAttached.
     */
    public void releaseSurface(){
        if (surfaceView != null){
            surfaceView.setBackgroundColor(getResources().getColor(R.color.vis_dark_color));
            surfaceView.clearImage();
            surfaceView.release();
            surfaceView = null;
        }
    }
    /**
     * Clears the shown image but keeps the surface and its EGL state.
     */
    public void clearSurface(){
        if (surfaceView != null){
            surfaceView.setBackgroundColor(getResources().getColor(R.color.vis_dark_color));
            surfaceView.clearImage();
        }
    }
    /**
     * Stores or replaces the area for a stream id, capped at 6 entries. A seventh distinct id is
     * removed again and not pushed; replacing an existing id keeps the size. Returns false in both
     * cases.
     */
    public boolean addMosaicArea(String streamId, float top, float bottom, float left, float right){
        List<Float> area = new ArrayList<>();
        area.add(top);
        area.add(bottom);
        area.add(left);
        area.add(right);
        mosaicAreas.put(streamId, area);
        if(mosaicAreas.size() <= 6) {
            pushMosaicAreas();
            return false;
        } else {
            mosaicAreas.remove(streamId);
            return false;
        }
    }

    /**
     * Ignores unknown ids, edits the stored list in place, then pushes all areas.
     */
    public void updateMosaicArea(String streamId, float top, float bottom, float left, float right){
        if(!mosaicAreas.containsKey(streamId)){
            return;
        }
        List<Float> area = mosaicAreas.get(streamId);
        area.set(0, top);
        area.set(1, bottom);
        area.set(2, left);
        area.set(3, right);
        pushMosaicAreas();

    }

    public void removeMosaicArea(String streamId){
        if(!mosaicAreas.containsKey(streamId)){
            return;
        }
        mosaicAreas.remove(streamId);
        pushMosaicAreas();
    }

    /**
     * Flattens areas into top, bottom, left, right quadruples in HashMap iteration order, so order
     * between streams is not fixed; two areas give 8 floats. Reaches the surface only when one
     * exists, and attachRenderer pushes again after init.
     */
    private void pushMosaicAreas(){
        float[] areas = new float[mosaicAreas.size()*4];
        int i = 0;
        for(List<Float> area : mosaicAreas.values()){
            areas[i++] = area.get(0);
            areas[i++] = area.get(1);
            areas[i++] = area.get(2);
            areas[i++] = area.get(3);
        }
        if (surfaceView!=null){
            surfaceView.updateMosaicArea(mosaicAreas.size(), areas);
        }

    }
    public void clearMosaicAreas(){
        mosaicAreas.clear();
        pushMosaicAreas();
    }

    public String getFrameBase64() {
        if (surfaceView != null) {
            return surfaceView.getFrameBase64();
        }
        return "";
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameRotation() {
        return frameRotation;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public SurfaceViewRenderer getSurfaceViewRenderer() {
        return surfaceView;
    }

    /**
     * Defaults to -1; stored even without a surface so attachRenderer can reapply it.
     */
    private int zOrder = -1;

    public int getZOrder() {
        return zOrder;
    }

    /**
     * Sets elevation to the value, then maps -1 to neither flag, 0 to no media overlay, 1 to media
     * overlay and 2 to on-top plus media overlay; 0 and 1 leave on-top as it was, and other values
     * only set elevation.
     */
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
        if (surfaceView == null) {
            return;
        }
        surfaceView.setZ(zOrder);
        switch (zOrder) {
            case -1:
                surfaceView.setZOrderOnTop(false);
                surfaceView.setZOrderMediaOverlay(false);
                break;
            case 0:
                surfaceView.setZOrderMediaOverlay(false);
                break;
            case 1:
                surfaceView.setZOrderMediaOverlay(true);
                break;
            case 2:
                surfaceView.setZOrderOnTop(true);
                surfaceView.setZOrderMediaOverlay(true);
                break;
            default:
                break;
        }
    }

    /**
     * 强制同步重新布局画面区域，并在 POST 后再执行一次。
     */
    public void forceRelayout() {
        if (surfaceView == null) {
            return;
        }
        // 不可见时先跳过，等可见后再补一轮。
        boolean visible = isShown() && getVisibility() == VISIBLE;
        if (!visible) {
            pendingRelayout = true;
            android.util.Log.i("MuAspect", "forceRelayout DEFER renderer=" + hashCode()
                    + " frame=" + frameWidth + "x" + frameHeight + "@" + frameRotation
                    + " shown=" + isShown() + " vis=" + getVisibility()
                    + " size=" + getWidth() + "x" + getHeight());
            return;
        }
        pendingRelayout = false;
        android.util.Log.i("MuAspect", "forceRelayout APPLY renderer=" + hashCode()
                + " frame=" + frameWidth + "x" + frameHeight + "@" + frameRotation
                + " view=" + getWidth() + "x" + getHeight()
                + " scalerOn=" + hardwareScalerEnabled);
        // Scaler off so the synchronous relayout lays the surface out without it;
        // finishForceRelayout restores the requested state in the posted step.
        surfaceView.setEnableHardwareScaler(false);
        requestLayout();
        relayout(true);
        post(this::finishForceRelayout);
    }

    // forceRelayout 的 POST 阶段：可见时恢复 HardwareScaler 并再布局一次，否则挂起等待可见。
    private void finishForceRelayout() {
        if (surfaceView == null) {
            return;
        }
        if (isShown() && getVisibility() == VISIBLE) {
            surfaceView.setEnableHardwareScaler(hardwareScalerEnabled);
            relayout(true);
            android.util.Log.i("MuAspect", "forceRelayout POST-DONE renderer=" + hashCode()
                    + " frame=" + frameWidth + "x" + frameHeight + "@" + frameRotation
                    + " view=" + getWidth() + "x" + getHeight()
                    + " scalerOn=" + hardwareScalerEnabled);
        } else {
            pendingRelayout = true;
            android.util.Log.i("MuAspect", "forceRelayout POST-DEFER renderer=" + hashCode()
                    + " frame=" + frameWidth + "x" + frameHeight + "@" + frameRotation);
        }
    }

    /**
     * 从不可见变为可见时，如有挂起的 relayout 或已收到过帧，补一轮重建。
     */
    @Override
    public void setVisibility(int visibility) {
        // Read before super changes the state, so only a real transition to VISIBLE counts;
        // frameWidth > 0 means frames were received, so a rebuild runs even without a pending
        // relayout.
        boolean becomingVisible = visibility == VISIBLE && getVisibility() != VISIBLE;
        clearAnimation();
        if (surfaceView != null) {
            surfaceView.clearAnimation();
            // The child surface gets the same visibility and has its animation cleared, keeping it
            // in step with this view.
            surfaceView.setVisibility(visibility);
        }
        super.setVisibility(visibility);
        if (becomingVisible && (pendingRelayout || frameWidth > 0)) {
            android.util.Log.i("MuAspect", "visibility VISIBLE rebuild renderer=" + hashCode()
                    + " pendingRelayout=" + pendingRelayout
                    + " frame=" + frameWidth + "x" + frameHeight + "@" + frameRotation
                    + " size=" + getWidth() + "x" + getHeight());
            post(this::rebuildRenderer);
        }
    }

    /**
     * 立即强制 relayout 一次，再在 POST 后补一次。
     */
    private void rebuildRenderer() {
        // The posted second forceRelayout gives another pass after the layout requested by the
        // first.
        forceRelayout();
        post(this::forceRelayout);
    }
}
