/*
 * Runs one second of a generated 1 kHz mono tone through SonicAudioProcessor at a given speed and
 * pitch, and collects the output. It then measures the output's length in samples and its
 * frequency from zero crossings.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** A 1 kHz tone through the Sonic processor: speed changes length only, pitch changes pitch only. */
@RunWith(RobolectricTestRunner.class)
public class SonicAudioProcessorTest {
    private static final int RATE = 44100;

    @Test
    public void toneSpedUpTwiceComesOutHalfAsLongAtTheSamePitch() throws Exception {
        short[] out = process(2f, 1f);
        // RATE / 100 is a tolerance of 441 samples, or 10 ms of audio.
        assertEquals(RATE / 2, out.length, RATE / 100);
        assertEquals(1000, frequency(out), 20);
    }

    @Test
    public void pitchRaisesTheToneKeepingItsLengthAndSlowSpeedStretchesIt() throws Exception {
        short[] higher = process(1f, 1.5f);
        assertEquals(RATE, higher.length, RATE / 100);
        // A pitch of 1.5 moves 1000 Hz to 1500 Hz, while the length stays one second.
        assertEquals(1500, frequency(higher), 30);

        short[] slower = process(0.5f, 1f);
        // Half speed doubles the length; the tolerance is RATE / 50, 882 samples.
        assertEquals(2 * RATE, slower.length, RATE / 50);
        assertEquals(1000, frequency(slower), 20);
    }

    /** One second of a 1 kHz mono tone, fed in 4 KiB buffers, drained to the end. */
    private static short[] process(float speed, float pitch) throws Exception {
        SonicAudioProcessor processor = new SonicAudioProcessor();
        processor.setSpeed(speed);
        processor.setPitch(pitch);
        processor.configure(new AudioProcessor.AudioFormat(RATE, 1, C.ENCODING_PCM_16BIT));
        processor.flush();
        // Two bytes per 16-bit mono sample, so RATE * 2 bytes hold one second.
        ByteBuffer tone = ByteBuffer.allocate(RATE * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < RATE; i++) tone.putShort((short) Math.round(12000 * Math.sin(2 * Math.PI * 1000 * i / RATE)));
        tone.flip();
        // Room for three seconds, more than the two seconds that speed 0.5 yields.
        ShortBuffer out = ShortBuffer.allocate(RATE * 3);
        while (tone.hasRemaining()) {
            // slice shares the tone's bytes from its current position but starts in big-endian
            // order, so the byte order is set again. Each chunk is 4096 bytes, or 2048 samples.
            ByteBuffer chunk = tone.slice().order(ByteOrder.nativeOrder());
            chunk.limit(Math.min(4096, chunk.remaining()));
            // Reading the slice does not move the tone's position, so the position is moved past
            // the chunk by hand.
            tone.position(tone.position() + chunk.limit());
            processor.queueInput(chunk);
            // Output is drained after every input, so it does not pile up inside the processor.
            out.put(processor.getOutput().asShortBuffer());
        }
        // After the end of stream, getOutput is called until isEnded, to collect the samples the
        // processor still holds.
        processor.queueEndOfStream();
        while (!processor.isEnded()) out.put(processor.getOutput().asShortBuffer());
        short[] samples = new short[out.position()];
        out.flip();
        out.get(samples);
        return samples;
    }

    /** Upward zero crossings per second over the middle 80 %. */
    private static double frequency(short[] samples) {
        // Only the middle 80 % counts. For 22050 samples this runs from 2205 to 19845, 17640
        // samples; 400 upward crossings give 400 * 44100 / 17640 = 1000 Hz.
        int from = samples.length / 10;
        int to = samples.length * 9 / 10;
        int crossings = 0;
        for (int i = from + 1; i < to; i++) if (samples[i - 1] < 0 && samples[i] >= 0) crossings++;
        return crossings * (double) RATE / (to - from);
    }
}
