package decoder;

import androidx.media3.decoder.DecoderInputBuffer;

/**
 * A decoder input buffer that can be marked decode-only: such a sample is fed to the decoder but
 * its result is not shown (media3 1.4.1 dropped this flag from its buffers).
 */
public class SampleBuffer extends DecoderInputBuffer {
    /** Flag bit (set with {@link #addFlag(int)}) marking a decode-only sample. */
    public static final int FLAG_DECODE_ONLY = 0x80000000;

    public SampleBuffer(int bufferReplacementMode) {
        super(bufferReplacementMode);
    }

    /**
     * True only while the flag bit is set; Buffer.clear resets the flags, so each sample must be
     * marked again.
     */
    public final boolean isDecodeOnly() {
        return getFlag(FLAG_DECODE_ONLY);
    }
}
