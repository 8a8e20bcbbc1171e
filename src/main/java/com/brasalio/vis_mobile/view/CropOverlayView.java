/*
 * Draws a half-transparent mask over the view, leaving a centered 16:9 window with a white border.
 * The window is recomputed in onSizeChanged and exposed through getCropRect. The static cropBitmap
 * treats such a rect as being in the CropImageView's coordinates. It maps the rect back through
 * the inverse of that view's image matrix into bitmap pixels and cuts that region out of the
 * bitmap.
 */
package com.brasalio.vis_mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CropOverlayView extends View {
    private RectF cropRect = new RectF();
    private Paint dimPaint = new Paint();
    private Paint borderPaint = new Paint();

    public CropOverlayView(Context context) {
        super(context);
        init();
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Returns the live instance, which onSizeChanged overwrites in place.
     */
    public RectF getCropRect() {
        return cropRect;
    }

    private void init() {
        // ARGB color: black with alpha 0x88, about half opaque.
        dimPaint.setColor(0x88000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 计算16:9比例的固定裁剪区域
        float width = w * 0.8f; // 占视图80%宽度
        float height = width * 9f / 16f;

        // The width-based height is capped at 80% of the view height. For example, w=1000, h=400
        // gives width 800 and height 450 > 320, so height becomes 320 and width about 568.9.
        if (height > h * 0.8f) {
            height = h * 0.8f;
            width = height * 16f / 9f;
        }

        // Centers the window in both directions.
        float left = (w - width) / 2;
        float top = (h - height) / 2;
        cropRect.set(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制遮罩层
        canvas.drawRect(0, 0, getWidth(), cropRect.top, dimPaint);
        // The top and bottom bands span the full width; the side strips below cover only the
        // window's vertical span, so no area is dimmed twice.
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, dimPaint);

        // 绘制裁剪框
        canvas.drawRect(cropRect, borderPaint);
    }

    public static Bitmap cropBitmap(Bitmap original, CropImageView imageView, RectF cropRect) {
        Matrix imageMatrix = imageView.getImageMatrix();
        Matrix inverseMatrix = new Matrix();
        // The inverse maps view coordinates back to pixel coordinates of the displayed bitmap.
        imageMatrix.invert(inverseMatrix);

        // 转换裁剪区域到原始图像坐标
        RectF originalRect = new RectF();
        inverseMatrix.mapRect(originalRect, cropRect);

        // 确保裁剪区域在图像范围内
        int cropLeft = Math.max(0, (int) originalRect.left);
        int cropTop = Math.max(0, (int) originalRect.top);
        int cropWidth = Math.min(original.getWidth(), (int) originalRect.right) - cropLeft;
        int cropHeight = Math.min(original.getHeight(), (int) originalRect.bottom) - cropTop;

        return Bitmap.createBitmap(original, cropLeft, cropTop, cropWidth, cropHeight);
    }
}
