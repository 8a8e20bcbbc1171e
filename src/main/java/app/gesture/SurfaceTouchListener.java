/*
 * Turns raw touches on a view into pan, pinch-zoom, tap, double-tap and long-press-drag behaviour,
 * and applies scale and translation to the first child of the touched view's first child. onTouch
 * is the single entry point. It records the view and, once a long press has been accepted,
 * forwards events to the callback's drag methods. Otherwise it lets the callback consume the event
 * according to tapMode, then updates drag or zoom state. Finally it feeds the event to the
 * ScaleGestureDetector and GestureDetector, whose callbacks on this same object change scale,
 * translateX/Y and longPressed. Setters that change the view wait until onTouch has recorded
 * targetView.
 */
package app.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import info.emm.weiyicloud.WySdk;

public class SurfaceTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    // ---- 回调接口 ----
    public interface SurfaceTouchCallback {

        // --- 长按触发 ---
        void onGestureStart(View view);

        // --- 单击 ---
        void onTap(View view, MotionEvent e);

        // --- 单击（tapMode 为 2 时） ---
        void onTapSecondary(View view, MotionEvent e);

        // --- 双击（tapMode 为 1 时，传入内容坐标） ---
        void onDoubleTapZoom(View view, float rawX, float rawY);

        // --- 双击（重置变换后回调） ---
        void onDoubleTapReset(View view, MotionEvent e);

        // --- 单击（tapMode 为 1 时，传入内容坐标） ---
        void onSingleTapAt(View view, float rawX, float rawY);

        // --- 触摸事件（tapMode 为 1 时，返回 true 消费） ---
        boolean onTouchDrag(View view, MotionEvent e);

        // --- 触摸事件（tapMode 为 2 时，返回 true 消费） ---
        boolean onTouchMove(View view, MotionEvent e);

        // --- 长按拖拽控制 ---
        // 长按时调用，返回 true 进入拖拽模式；默认 false（不响应长按拖拽）
        default boolean canLongPress(View view) {
            // By default a long press only reports onGestureStart and never enters drag mode.
            return false;
        }

        // 进入拖拽模式时调用
        default void onLongPressMove(View view, MotionEvent e) {
        }

        // 拖拽中跟随手指移动
        default void onMove(View view, MotionEvent e) {
        }

        // 拖拽结束（手指抬起或取消）
        default void onDragEnd(View view, MotionEvent e) {
        }
    }
    /**
     * NONE means no gesture. DRAG is a one-finger pan, set on down only when canDrag() allows it,
     * or after one of two fingers lifts. ZOOM is set as soon as a second finger lands.
     */
    private enum TouchMode {
        NONE, DRAG, ZOOM
    }

    private SurfaceTouchCallback callback;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private View targetView;

    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Content scale factor, kept between 1.0 and 4.0 by onScale; resetTransform puts it back to 1.
     */
    private float scale = 1.0f;
    /**
     * Factor from the previous onScale call in the current pinch; 0 means there has been none yet,
     * and it is reset at scale begin and end.
     */
    private float lastScaleFactor = 0f;
    private boolean scaleEnabled = true;
    /**
     * When true, panning is allowed even at scale 1, and the pan limit on each axis is at least
     * half the content size.
     */
    private boolean clampBounds = false;
    private boolean cameraZoomEnabled = false;

    /**
     * Finger position minus the saved translation, so that translate = finger - dragStart
     * continues from the old offset. Example: saved 30, finger down at x=100 gives dragStart 70;
     * moving to x=150 gives translateX 80.
     */
    private float dragStartX = 0;
    private float dragStartY = 0;
    private float translateX = 0;
    private float translateY = 0;

    /**
     * Translation at the end of the last gesture, used as the base for the next drag.
     */
    private float savedTranslateX = 0;
    private float savedTranslateY = 0;

    private static final int DOUBLE_TAP_RESET = 0;
    private static final int DOUBLE_TAP_ZOOM = 1;
    private static final int TAP_SECONDARY_CLICK = 2;

    /**
     * Public so the owner can choose how taps are dispatched and which touch callback gets first
     * refusal of each event.
     */
    public int tapMode = DOUBLE_TAP_RESET;

    // 长按拖拽标志：true 时拦截所有触摸事件并转交回调
    private boolean longPressed = false;

    /**
     * Both detectors report back to this object, so their callbacks and onTouch share the same
     * transform fields.
     */
    public SurfaceTouchListener(Context context, SurfaceTouchCallback cb) {
        callback = cb;
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Writes the stored fields to the content view; callers clamp the translation first.
     */
    private void applyTransform() {
        View child = getContentView();
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(translateX);
        child.setTranslationY(translateY);
    }

    /**
     * Walks every ancestor so that no scrolling container above can steal a long-press drag; it is
     * cleared again on up or cancel.
     */
    private void setParentsDisallowIntercept(View v, boolean disallow) {
        if (v == null) return;
        ViewParent parent = v.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            parent = parent.getParent();
        }
    }

    private boolean canDrag() {
        return scale > 1.0f || clampBounds;
    }

    /**
     * The casts require targetView and its first child to be ViewGroups.
     */
    private View getContentView() {
        // 缩放/平移作用在 targetView 第一个子视图的第一个子视图上
        ViewGroup frame = (ViewGroup) targetView;
        ViewGroup content = (ViewGroup) frame.getChildAt(0);
        return content.getChildAt(0);
    }

    /**
     * 限制平移范围，防止内容完全移出视图。
     * 缩放：maxTx = (scaledW - viewW) / 2，保证内容不会完全移出。
     * clampBounds：每个轴的最大偏移至少为当前尺寸的一半。
     */
    private void clampTranslation() {
        View content = getContentView();
        float w = content.getWidth();
        float h = content.getHeight();
        // Before layout the size is zero, and the translation is left untouched.
        if (w <= 0 || h <= 0) return;

        float maxTx = 0f;
        float maxTy = 0f;

        if (scale > 1.0f) {
            // Example: w=200 at scale 2 gives (200-100)/2*2 = 100, which equals (scaled width 400
            // - 200)/2.
            float sw = (w - w / scale) / 2 * scale;
            float sh = (h - h / scale) / 2 * scale;
            maxTx = sw;
            maxTy = sh;
        }

        // Example: w=200 at scale 1 with clampBounds gives maxTx 100, so content can move by half
        // its width.
        if (clampBounds) {
            maxTx = Math.max(maxTx, w * 0.5f);
            maxTy = Math.max(maxTy, h * 0.5f);
        }

        // Clamps to [-max, max]; at scale 1 without clampBounds the limit is 0, so translation is
        // forced to 0.
        translateX = Math.min(Math.max(translateX, -maxTx), maxTx);
        translateY = Math.min(Math.max(translateY, -maxTy), maxTy);
    }

    /**
     * Centres the pivot so scaling grows from the middle; an axis is skipped while its size is
     * still zero.
     */
    private void updatePivot() {
        View content = getContentView();
        if (content.getWidth() > 0) content.setPivotX(content.getWidth() / 2f);
        if (content.getHeight() > 0) content.setPivotY(content.getHeight() / 2f);
    }

    /**
     * 启用/禁用边界夹紧。禁用且未放大时重置平移并归中。
     */
    public void setClampBounds(boolean enable) {
        clampBounds = enable;
        if (!enable && scale <= 1.0f) {
            translateX = translateY = 0;
            savedTranslateX = savedTranslateY = 0;
            if (targetView != null) {
                getContentView().setTranslationX(0);
                getContentView().setTranslationY(0);
            }
        } else if (enable && targetView != null) {
            // 启用时立即夹紧当前平移到边界
            updatePivot();
            clampTranslation();
            applyTransform();
        }
    }

    /**
     * When disabled, the scale detector never sees events and onTouch never applies the transform,
     * but the gesture detector still gets every event.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /**
     * 设置缩放手势是否先交给 WySdk 调整摄像头。
     */
    public void setCameraZoomEnabled(boolean enabled) {
        cameraZoomEnabled = enabled;
    }

    /**
     * Does nothing until onTouch has seen a view; the default double-tap mode also calls this.
     */
    public void resetTransform() {
        if (targetView == null) return;
        scale = 1.0f;
        translateX = translateY = 0;
        savedTranslateX = savedTranslateY = 0;
        touchMode = TouchMode.NONE;
        updatePivot();
        View content = getContentView();
        content.setScaleX(scale);
        content.setScaleY(scale);
        content.setTranslationX(translateX);
        content.setTranslationY(translateY);
    }

    // ---- OnTouchListener ----

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Refreshed on every event; every callback receives this view.
        targetView = v;

        // ---- 长按拖拽模式：拦截所有触摸，不做滑动/缩放 ----
        if (longPressed) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    callback.onMove(targetView, event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    longPressed = false;
                    setParentsDisallowIntercept(targetView, false);
                    callback.onDragEnd(targetView, event);
                    break;
            }
            // Consumes the event, so neither the callback's touch hooks nor the detectors see it
            // during a long-press drag.
            return true;
        }

        // tapMode 为 2 时由上层优先处理，消费后跳过内部处理
        if (tapMode == TAP_SECONDARY_CLICK && callback.onTouchMove(v, event))
            return true;

        // tapMode 为 1 时由上层优先处理，消费后跳过内部处理
        if (tapMode == DOUBLE_TAP_ZOOM && callback.onTouchDrag(targetView, event))
            return true;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (canDrag()) {
                    touchMode = TouchMode.DRAG;
                    // The new drag starts from the offset saved at the last up, not from zero.
                    dragStartX = event.getX() - savedTranslateX;
                    dragStartY = event.getY() - savedTranslateY;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // From here MOVE no longer pans; the scale detector drives scale and translation.
                touchMode = TouchMode.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                // ACTION_MOVE 中仅在 DRAG 模式时平移
                if (touchMode == TouchMode.DRAG) {
                    translateX = event.getX() - dragStartX;
                    translateY = event.getY() - dragStartY;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = TouchMode.DRAG;
                if (event.getPointerCount() >= 2) {
                    // Anchors on whichever of the first two pointers stays down: if index 0 lifts,
                    // pointer 1 becomes the anchor, otherwise pointer 0.
                    int rem = (event.getActionIndex() == 0) ? 1 : 0;
                    // Rebases on the current translation so the content does not jump when one
                    // finger of a pinch lifts.
                    dragStartX = event.getX(rem) - translateX;
                    dragStartY = event.getY(rem) - translateY;
                    savedTranslateX = translateX;
                    savedTranslateY = translateY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TouchMode.NONE;
                // Saves the final offset so the next drag continues from it.
                savedTranslateX = translateX;
                savedTranslateY = translateY;
                break;
        }

        if (scaleEnabled) {
            // The scale detector runs before the transform is applied, so onScale's new scale and
            // translation are shown in the same event.
            scaleDetector.onTouchEvent(event);
            // Clamps and applies on every event of an allowed pan or of a zoom.
            if ((touchMode == TouchMode.DRAG && canDrag()) || touchMode == TouchMode.ZOOM) {
                updatePivot();
                clampTranslation();
                applyTransform();
            }
            // The gesture detector is skipped while a pinch is in progress, so taps and long
            // presses are not reported mid-pinch.
            if (!scaleDetector.isInProgress())
                gestureDetector.onTouchEvent(event);
        } else {
            gestureDetector.onTouchEvent(event);
        }

        // ---- 处理 onLongPress 中可能设置的 longPressed ----
        if (longPressed) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    callback.onMove(targetView, event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    longPressed = false;
                    setParentsDisallowIntercept(targetView, false);
                    callback.onDragEnd(targetView, event);
                    break;
            }
        }

        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    // ---- GestureDetector ----

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Taps are ignored while a long-press drag is active.
        if (longPressed) return true;
        switch (tapMode) {
            case DOUBLE_TAP_ZOOM:
                // 将触控坐标换算为内容未缩放、未平移时的坐标
                float cxZoom = getContentView().getPivotX();
                float cyZoom = getContentView().getPivotY();
                // Example: pivot 100, scale 2, translateX 20, touch x 160 gives 100 +
                // (160-20-100)/2 = 120. Content point 120 is drawn at 100 + 20*2 + 20 = 160.
                float imgXZoom = cxZoom + (e.getX() - translateX - cxZoom) / scale;
                float imgYZoom = cyZoom + (e.getY() - translateY - cyZoom) / scale;
                callback.onSingleTapAt(targetView, imgXZoom, imgYZoom);
                break;
            case TAP_SECONDARY_CLICK:
                callback.onTapSecondary(targetView, e);
                break;
            default:
                callback.onTap(targetView, e);
                break;
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (longPressed) return true;
        switch (tapMode) {
            case DOUBLE_TAP_ZOOM:
                // 将触控坐标换算为内容未缩放、未平移时的坐标
                float cx = getContentView().getPivotX();
                float cy = getContentView().getPivotY();
                float imgX = cx + (e.getX() - translateX - cx) / scale;
                float imgY = cy + (e.getY() - translateY - cy) / scale;
                callback.onDoubleTapZoom(targetView, imgX, imgY);
                break;
            case TAP_SECONDARY_CLICK:
                // Double taps are ignored in secondary-click mode.
                break;
            default:
                // Resets the transform before notifying the callback, so the callback sees the
                // view at scale 1 with no translation.
                resetTransform();
                callback.onDoubleTapReset(targetView, e);
                break;
        }
        return super.onDoubleTap(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Reported on every long press, before canLongPress is asked.
        callback.onGestureStart(targetView);

        // 询问是否进入长按拖拽模式
        if (callback.canLongPress(targetView)) {
            longPressed = true;
            // 拦截父控件的触摸事件
            setParentsDisallowIntercept(targetView, true);
            // 进入拖拽模式，后续事件由 onTouch 转交回调
            callback.onLongPressMove(targetView, e);
        }
        super.onLongPress(e);
    }

    // ---- ScaleGestureDetector ----

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Ratio of the span in this event to the span in the previous one.
        float factor = detector.getScaleFactor();
        // 缩放因子符号与上一次相反时丢弃本次增量
        if (lastScaleFactor != 0 && Math.signum(factor) != Math.signum(lastScaleFactor)) {
            lastScaleFactor = 0;
            return true;
        }
        // 摄像头缩放未开启或未处理时，缩放视图本身
        if (!cameraZoomEnabled || !WySdk.getInstance().zoomCamera(factor)) {
            float oldScale = scale;
            scale *= factor;
            // Keeps scale between 1x and 4x.
            scale = Math.max(1.0f, Math.min(scale, 4.0f));
            // Translation is recomputed only when clamping left an actual change in scale.
            if (oldScale > 0 && scale != oldScale) {
                View c = getContentView();
                float cx = c.getWidth() / 2f;
                float cy = c.getHeight() / 2f;
                float fx = detector.getFocusX();
                float fy = detector.getFocusY();
                // Example: centre 100, focus 150, translateX 0, scale going from 1 to 2 gives
                // translateX = 50 - 50*2 = -50. Point 150 then draws at 100 + 50*2 - 50 = 150.
                // This translation is unclamped; onTouch clamps it afterwards.
                float r = scale / oldScale;
                // 保持焦点下内容点不动
                translateX = (fx - cx) - ((fx - cx) - translateX) * r;
                translateY = (fy - cy) - ((fy - cy) - translateY) * r;
            }
        }
        lastScaleFactor = factor;
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Centres the pivot so the focus-point math in onScale matches how the view scales;
        // returning true accepts the gesture.
        updatePivot();
        lastScaleFactor = 0;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        lastScaleFactor = 0;
        // Clamps the final offset and saves it so the next drag starts from it.
        clampTranslation();
        savedTranslateX = translateX;
        savedTranslateY = translateY;
    }
}
