/*
 * Stand-in for WebRTC's org.webrtc.VideoProcessor: sits between a capturer and its video source;
 * applyFrameAdaptationParameters crops and scales a frame as the source asks.
 */
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {

    class FrameAdaptationParameters {
        public final int cropX;
        public final int cropY;
        public final int cropWidth;
        public final int cropHeight;
        public final int scaleWidth;
        public final int scaleHeight;
        public final long timestampNs;
        public final boolean drop;

        public FrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
                                         int scaleHeight, long timestampNs, boolean drop) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.scaleWidth = scaleWidth;
            this.scaleHeight = scaleHeight;
            this.timestampNs = timestampNs;
            this.drop = drop;
        }
    }

    default void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters) {
        VideoFrame adapted = applyFrameAdaptationParameters(frame, parameters);
        if (adapted != null) {
            onFrameCaptured(adapted);
            adapted.release();
        }
    }

    void setSink(VideoSink sink);

    /** Returns the cropped and scaled frame (the caller releases it), or null when it is dropped. */
    static VideoFrame applyFrameAdaptationParameters(VideoFrame frame, FrameAdaptationParameters parameters) {
        if (parameters.drop) {
            return null;
        }
        VideoFrame.Buffer buffer = frame.getBuffer().cropAndScale(parameters.cropX, parameters.cropY,
                parameters.cropWidth, parameters.cropHeight, parameters.scaleWidth, parameters.scaleHeight);
        return new VideoFrame(buffer, frame.getRotation(), parameters.timestampNs);
    }
}
