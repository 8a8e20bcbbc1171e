/*
 * Stand-in for WebRTC's org.webrtc.VideoSource: its CapturerObserver takes the frames of a capturer
 * (through the VideoProcessor when one is set) and forwards them to the tracks made on it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor videoProcessor;
    private volatile boolean running;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            running = success;
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            running = false;
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor = videoProcessor;
            if (processor == null) {
                deliver(frame);
                return;
            }
            int width = frame.getBuffer().getWidth();
            int height = frame.getBuffer().getHeight();
            // The parameters passed here keep the whole frame at its own size and never drop it.
            // WebRTC's VideoSource gets them from its native source, which crops, scales or drops
            // frames as adaptOutputFormat asks.
            processor.onFrameCaptured(frame, new VideoProcessor.FrameAdaptationParameters(0, 0, width, height,
                    width, height, frame.getTimestampNs(), false));
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void setVideoProcessor(VideoProcessor processor) {
        VideoProcessor old = videoProcessor;
        if (old != null) {
            old.setSink(null);
        }
        videoProcessor = processor;
        if (processor != null) {
            processor.setSink(this::deliver);
            if (running) {
                processor.onCapturerStarted(true);
            }
        }
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    private void deliver(VideoFrame frame) {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    }

    public void dispose() {
        setVideoProcessor(null);
        tracks.clear();
    }
}
