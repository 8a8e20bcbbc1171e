/*
 * Sizes a frame layout to the largest fixed-ratio box that fits inside the width and height
 * offered by the parent. The ratio is wide 16:9 in portrait and tall 9:16 in landscape. The chosen
 * size is handed to the superclass as exact specs, so children are measured inside that box.
 */
package info.emm.weiyicloud.meetingui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int srcWidth = MeasureSpec.getSize(widthMeasureSpec);
        int srcHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A zero size on either axis, such as an unspecified spec reporting 0, skips the ratio and
        // measures with the parent's original specs.
        if (srcWidth > 0 && srcHeight > 0) {
            // The value 2 is Configuration.ORIENTATION_LANDSCAPE.
            boolean landscape = getResources().getConfiguration().orientation == 2;
            long ratioTargetW;
            long ratioTargetH;
            int targetWidth;
            int targetHeight;
            if (landscape) {
                ratioTargetW = 9L;
                ratioTargetH = 16L;
            } else {
                ratioTargetW = 16L;
                ratioTargetH = 9L;
            }

            // Products are compared in long to avoid int overflow; e.g. 1080x1920 portrait gives
            // 9720 vs 30720, so width 1080 is kept and height becomes 1080*9/16=607.
            long widthProduct = (long)srcWidth * ratioTargetH;
            long heightProduct = (long)srcHeight * ratioTargetW;
            // The axis that is too long for the ratio is shrunk. For example, landscape 2400x1080
            // gives 38400 > 9720, so the height stays 1080 and the width becomes 9720/16=607.
            if (widthProduct > heightProduct) {
                targetWidth = (int)(heightProduct / ratioTargetH);
                targetHeight = srcHeight;
            } else {
                targetWidth = srcWidth;
                targetHeight = (int)(widthProduct / ratioTargetW);
            }

            // EXACTLY is used whatever mode the parent gave, so the box never grows past the
            // offered size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
