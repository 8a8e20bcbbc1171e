/* Stand-in for WebRTC's org.webrtc.RendererCommon: renderer events, scaling types and display size. */
package org.webrtc;

import android.graphics.Point;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    // BALANCED may crop the video down to this fraction of its area in each direction.
    private static final float BALANCED_VISIBLE_FRACTION = 0.5625f;

    /**
     * The size of a view of at most maxDisplayWidth x maxDisplayHeight that shows video of the given
     * aspect ratio: FIT shows all of it, FILL fills the maximum and crops, BALANCED crops up to
     * BALANCED_VISIBLE_FRACTION.
     */
    public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio, int maxDisplayWidth,
                                       int maxDisplayHeight) {
        float visible = scalingType == ScalingType.SCALE_ASPECT_FIT ? 1f
                : scalingType == ScalingType.SCALE_ASPECT_FILL ? 0f : BALANCED_VISIBLE_FRACTION;
        if (visible == 0f || videoAspectRatio == 0f) {
            return new Point(maxDisplayWidth, maxDisplayHeight);
        }
        int width = Math.min(maxDisplayWidth, Math.round(maxDisplayHeight / visible * videoAspectRatio));
        int height = Math.min(maxDisplayHeight, Math.round(maxDisplayWidth / visible / videoAspectRatio));
        return new Point(width, height);
    }
}
