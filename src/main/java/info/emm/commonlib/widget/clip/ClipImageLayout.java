/*
 * Stacks two children: an ImageView drawn through a Matrix, and an overlay that darkens everything
 * outside the frame. onLayout places the frame and fits a new image to it. Touches are intercepted
 * and handled here, both as pinch (scale detector) and drag (finger centre). Both gestures edit
 * the shared matrix and end in applyMatrix, which pushes the image back over the frame. clip()
 * inverts the same matrix to map the frame into image pixels.
 */
package info.emm.commonlib.widget.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Crop view: an image the user can pinch and drag under a fixed square frame (20 dp from the
 * sides, centred). The image always covers the frame, and {@link #clip()} returns the part of
 * the image inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {
    /**
     * Pinch limit as a multiple of minScale: at most four times the scale that just covers the
     * frame.
     */
    private static final float MAX_ZOOM = 4f;

    private final ImageView zoomImageView;
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final int framePadding;
    /**
     * Scale at which the image just covers the frame; the lower bound for pinching.
     */
    private float minScale = 1f;
    /**
     * False means the next layout recomputes minScale and re-centres the image.
     */
    private boolean fitted;
    /**
     * Previous centre of the touching fingers, in view coordinates.
     */
    private float lastX, lastY;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        framePadding = (int) (20 * density);
        maskPaint.setColor(Color.argb(0xAA, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        // A new drawable set through setImageDrawable drops the old fit and asks for a layout,
        // where the fit is recomputed.
        zoomImageView = new ImageView(context) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable);
                fitted = false;
                ClipImageLayout.this.requestLayout();
            }
        };
        zoomImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(zoomImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the image, so it draws on top. Its four rectangles surround the frame and
        // leave the frame itself undarkened.
        addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                int w = getWidth(), h = getHeight();
                canvas.drawRect(0, 0, w, frame.top, maskPaint);
                canvas.drawRect(0, frame.bottom, w, h, maskPaint);
                canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
                canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
                canvas.drawRect(frame, borderPaint);
            }
        }, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // Keeps the resulting scale within [minScale, minScale × 4]. Example: minScale
                // 0.5, current 1.8, gesture 1.2. The upper bound is 2.0/1.8 ≈ 1.111, so the factor
                // is 1.111 and the scale lands on 2.0.
                float factor = Math.max(minScale / scale, Math.min(detector.getScaleFactor(), minScale * MAX_ZOOM / scale));
                // Scaling about the gesture focus keeps the point between the fingers still.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Scaling about an off-centre focus can uncover part of the frame, so the image is
                // pushed back.
                applyMatrix();
                return true;
            }
        });
    }

    public ImageView getZoomImageView() {
        return zoomImageView;
    }

    /**
     * Cuts the frame's part out of the shown bitmap at the bitmap's own resolution. A drawable
     * that is not a bitmap is rendered as shown on screen instead. Returns null before an image
     * is laid out.
     */
    public Bitmap clip() {
        Drawable drawable = zoomImageView.getDrawable();
        // The frame stays empty until a layout leaves a positive side.
        if (drawable == null || frame.isEmpty()) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap source = ((BitmapDrawable) drawable).getBitmap();
            Matrix inverse = new Matrix();
            // The inverse maps the frame from view coordinates into the drawable's intrinsic
            // coordinates.
            matrix.invert(inverse);
            RectF area = new RectF(frame);
            inverse.mapRect(area);
            // Bitmap pixels per intrinsic unit; they differ when the bitmap's density differs from
            // the screen's. With a 1000 px bitmap of intrinsic width 500, sx is 2, so area.left
            // 100 becomes pixel 200.
            float sx = (float) source.getWidth() / drawable.getIntrinsicWidth();
            float sy = (float) source.getHeight() / drawable.getIntrinsicHeight();
            // The clamps keep the rectangle inside the bitmap and at least 1 px wide and high.
            // Bitmap.createBitmap throws for a zero size or an area past the edge.
            int left = clamp(Math.round(area.left * sx), 0, source.getWidth() - 1);
            int top = clamp(Math.round(area.top * sy), 0, source.getHeight() - 1);
            int right = clamp(Math.round(area.right * sx), left + 1, source.getWidth());
            int bottom = clamp(Math.round(area.bottom * sy), top + 1, source.getHeight());
            return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
        }
        // Fallback: draws the ImageView shifted so the frame's top-left lands at the origin, at
        // screen resolution.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(frame.width()), Math.round(frame.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-frame.left, -frame.top);
        zoomImageView.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int w = r - l, h = b - t;
        // Example: 1080×1920 at density 3 (60 px padding) gives side 960 and frame (60, 480, 1020,
        // 1440).
        float side = Math.min(w, h) - 2 * framePadding;
        // A view too small for a frame keeps the old frame and skips fitting.
        if (side <= 0) {
            return;
        }
        // Any change of bounds rebuilds the frame and refits the image, which drops the user's
        // zoom and pan.
        if (changed || frame.isEmpty()) {
            frame.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
            fitted = false;
        }
        Drawable drawable = zoomImageView.getDrawable();
        if (!fitted && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Smallest scale at which the image covers the frame, centred on the frame.
            float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
            // The larger ratio makes both sides cover. Example: a 2000×1000 image and a 960 px
            // frame give max(0.48, 0.96) = 0.96, so the image is 1920×960. Centring then
            // translates by (540 − 960, 960 − 480) = (−420, 480).
            minScale = Math.max(frame.width() / dw, frame.height() / dh);
            matrix.setScale(minScale, minScale);
            matrix.postTranslate(frame.centerX() - dw * minScale / 2f, frame.centerY() - dh * minScale / 2f);
            zoomImageView.setImageMatrix(matrix);
            fitted = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims every touch, so the child views never receive any and this layout handles all
        // gestures.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomImageView.getDrawable() == null) {
            // Returning false with no image lets the touch go unhandled here.
            return false;
        }
        // Fed every event, even drags, so it keeps track of the pointers.
        scaleDetector.onTouchEvent(event);
        // Drags follow the centre of all fingers, so lifting one finger of a pinch does not jump.
        float x = 0, y = 0;
        int count = event.getPointerCount();
        // On ACTION_POINTER_UP the lifting finger is still in the event; skipping it centres on
        // the fingers that remain.
        boolean pointerUp = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
        int used = 0;
        for (int i = 0; i < count; i++) {
            if (pointerUp && i == event.getActionIndex()) {
                continue;
            }
            x += event.getX(i);
            y += event.getY(i);
            used++;
        }
        x /= used;
        y /= used;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // While a pinch is active, its own focus-based scaling moves the image, so drags
                // are ignored.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                }
                break;
            default:
                break;
        }
        // Updated on every event, including ACTION_DOWN, so the first move's delta starts from
        // where the finger landed.
        lastX = x;
        lastY = y;
        return true;
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The X scale stands for both axes, because the matrix only ever gets uniform scales and
        // translations.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the image back so that it covers the whole frame, then shows it.
     */
    private void applyMatrix() {
        Drawable drawable = zoomImageView.getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0, dy = 0;
        // The scale is never below minScale, so the image is at least as large as the frame. Only
        // one edge per axis can be inside the frame, and shifting by that gap re-covers it.
        // Example: with rect.left 80 and frame.left 60, dx is −20.
        if (rect.left > frame.left) {
            dx = frame.left - rect.left;
        } else if (rect.right < frame.right) {
            dx = frame.right - rect.right;
        }
        if (rect.top > frame.top) {
            dy = frame.top - rect.top;
        } else if (rect.bottom < frame.bottom) {
            dy = frame.bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        zoomImageView.setImageMatrix(matrix);
    }

    /**
     * If min exceeds max, min is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
