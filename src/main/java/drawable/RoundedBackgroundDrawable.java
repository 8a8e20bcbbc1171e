package drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Translucent dark pill behind a tile's name chip: the corners are rounded by half the height,
 * capped at 10 dp, so a 20 dp chip becomes a capsule.
 */
public class RoundedBackgroundDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float maxRadius;

    public RoundedBackgroundDrawable(Context context) {
        // Black at half alpha; setAlpha replaces this alpha rather than scaling it.
        paint.setColor(Color.argb(0x80, 0, 0, 0));
        maxRadius = 10 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // A 30 dp chip gets a 10 dp radius and keeps straight sides; a 16 dp chip gets 8 dp, a
        // full capsule.
        float radius = Math.min(maxRadius, rect.height() / 2f);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
