/*
 * A zoomable, draggable image view whose pan and pinch gestures build up one image Matrix. Each
 * touch event goes first to a ScaleGestureDetector, whose listener scales the matrix around the
 * pinch focus. The event then goes to a small state machine that moves the matrix while one finger
 * drags. initMatrix resets that same matrix to a cover-fit scale with vertical centering, so
 * calling it wipes out any earlier gestures.
 */
package com.brasalio.vis_mobile.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class CropImageView extends AppCompatImageView {
    /**
     * The single transform shared by dragging, zooming and initMatrix. Each step post-concatenates
     * onto it, so changes add up in view coordinates.
     */
    private Matrix matrix = new Matrix();
    private float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector;
    private int touchMode = MODE_NONE;
    private float lastX, lastY;
    private float minScale;
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    public CropImageView(Context context) {
        super(context);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect under the MATRIX scale type; with other scale types the
        // view works out its own matrix.
        setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event before the switch, so it can fire onScale during
        // ACTION_MOVE while touchMode is ZOOM, which the drag branch then skips.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                touchMode = MODE_DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_DRAG && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    // Moves by the change since the last event: a finger going from (100,200) to
                    // (110,190) shifts the image by (10,-10).
                    matrix.postTranslate(dx, dy);
                    setImageMatrix(matrix);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = MODE_ZOOM;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue dragging with the remaining pointer
                if (event.getPointerCount() - 1 == 1) {
                    // During POINTER_UP the lifting pointer is still counted, so this branch means
                    // two fingers were down. Resetting lastX/lastY to the remaining pointer (index
                    // 1 if index 0 lifted, else 0) stops the image jumping on the next move.
                    lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                    lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                    touchMode = MODE_DRAG;
                } else {
                    touchMode = MODE_NONE;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = MODE_NONE;
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Scaling about the focus point keeps the content under the fingers in place.
            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(matrix);
            return true;
        }
    }


    public void initMatrix(int realWidth, int realHeight, int showWidth, int showHeight) {
        matrix.reset();
        // The larger of the two ratios makes the image cover both sides. For example, a real size
        // of 1000x500 shown at 800x800 gives max(0.8, 1.6) = 1.6, so the image is drawn at
        // 1600x800.
        float scale = Math.max(showWidth * 1.0f / realWidth, showHeight * 1.0f / realHeight);
        matrix.postScale(scale, scale);
        // Centers vertically using the view's current height, which is zero before layout.
        matrix.postTranslate(0, (getHeight() - showHeight) / 2f);
        setImageMatrix(matrix);
    }
}
