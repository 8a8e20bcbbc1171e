/*
 * Stand-in for WebRTC's org.webrtc.VideoTrack: passes the frames of its VideoSource to its sinks
 * while it is enabled and live.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final VideoSource source;

    public VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        source.addTrack(this);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        // A disabled track drops its frames here. In WebRTC, the sinks of a disabled track get
        // black frames of the same size.
        if (!enabled() || state() != State.LIVE) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        source.removeTrack(this);
        sinks.clear();
    }
}
