/*
 * Validates each sample's data buffer, then passes it to a subclass hook unless the sample is
 * decode-only, in which case it returns null.
 */
package app.audio.process;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;

import java.nio.ByteBuffer;

/**
 * 缓冲数据处理
 */
public abstract class BufferedSampleProcessor implements SampleProcessor {

    @Override
    public final Metadata process(TimedSample timedSample) {
        ByteBuffer data = Assertions.checkNotNull(timedSample.data);
        // Data must start at position 0 in an array with zero offset, so array index 0 is its
        // first byte.
        Assertions.checkArgument(data.position() == 0 && data.hasArray() && data.arrayOffset() == 0);
        return timedSample.isDecodeOnly() ? null : processBuffer(timedSample, data);
    }

    protected abstract Metadata processBuffer(TimedSample timedSample, ByteBuffer byteBuffer);
}
