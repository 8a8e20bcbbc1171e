/*
 * A sample buffer with an extra public timestamp, created by passing 1 to its parent.
 */
package app.audio.process;

import decoder.SampleBuffer;

/**
 * 采样处理
 * */

public final class TimedSample extends SampleBuffer {
    public long timestamp;

    public TimedSample() {
        super(1);
    }
}
