/*
 * Feeds short PCM buffers in each encoding through PcmFormatConverter and compares the exact
 * output bytes. It then checks which input formats configure accepts.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Each supported PCM encoding comes out as 16-bit little-endian samples. */
@RunWith(RobolectricTestRunner.class)
public class PcmFormatConverterTest {

    @Test
    public void eachEncodingIsConvertedTo16Bit() throws Exception {
        // 8-bit input is unsigned around 128, so 0, 128 and 255 become -32768, 0 and 32512
        // (0x7F00), written low byte first.
        assertArrayEquals(bytes(0x00, 0x80, 0x00, 0x00, 0x00, 0x7F), convert(C.ENCODING_PCM_8BIT, bytes(0, 128, 255)));
        assertArrayEquals(bytes(0x34, 0x12), convert(C.ENCODING_PCM_16BIT_BIG_ENDIAN, bytes(0x12, 0x34)));
        // Wider integer samples keep only their two most significant bytes: 22 33 of 11 22 33, and
        // 33 44 of 11 22 33 44.
        assertArrayEquals(bytes(0x22, 0x33), convert(C.ENCODING_PCM_24BIT, bytes(0x11, 0x22, 0x33)));
        assertArrayEquals(bytes(0x33, 0x44), convert(C.ENCODING_PCM_32BIT, bytes(0x11, 0x22, 0x33, 0x44)));
        ByteBuffer floats = ByteBuffer.allocate(12).order(ByteOrder.nativeOrder()).putFloat(0.5f).putFloat(1.5f).putFloat(-1f);
        // Floats are scaled by 32767 and clamped: 0.5 gives 16383 (3FFF), 1.5 saturates at 32767,
        // and -1 gives -32767 (0x8001), not -32768.
        assertArrayEquals(bytes(0xFF, 0x3F, 0xFF, 0x7F, 0x01, 0x80), convert(C.ENCODING_PCM_FLOAT, floats.array()));
    }

    @Test
    public void sixteenBitInputIsLeftAloneAndOtherEncodingsAreRefused() throws Exception {
        // NOT_SET from configure means 16-bit input is accepted but the converter stays inactive
        // for it.
        assertEquals(AudioProcessor.AudioFormat.NOT_SET,
                new PcmFormatConverter().configure(new AudioProcessor.AudioFormat(44100, 2, C.ENCODING_PCM_16BIT)));
        assertThrows(AudioProcessor.UnhandledAudioFormatException.class,
                () -> new PcmFormatConverter().configure(new AudioProcessor.AudioFormat(44100, 2, C.ENCODING_MP3)));
    }

    private static byte[] convert(int encoding, byte[] input) throws Exception {
        PcmFormatConverter converter = new PcmFormatConverter();
        converter.configure(new AudioProcessor.AudioFormat(44100, 1, encoding));
        // In media3 audio processors, configure only records the format, and flush makes it
        // active, so flush must come before queueInput.
        converter.flush();
        // Input is read in native byte order, the same order the float buffer was filled in.
        converter.queueInput(ByteBuffer.wrap(input).order(ByteOrder.nativeOrder()));
        ByteBuffer output = converter.getOutput();
        byte[] result = new byte[output.remaining()];
        output.get(result);
        return result;
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }
}
