/* Stand-in for WebRTC's org.webrtc.VideoSink: receives the frames of a track. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
