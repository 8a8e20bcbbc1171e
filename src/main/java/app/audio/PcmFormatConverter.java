/*
 * Converts several PCM input encodings into encoding 2 as a media3 audio processor. onConfigure
 * accepts six encodings and rejects the rest. For input already in encoding 2 it returns NOT_SET,
 * which leaves the processor inactive. queueInput sizes one output buffer from the input byte
 * count, rewrites each input sample by a per-encoding byte rule, and then flips the output for
 * reading.
 */
package app.audio;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class PcmFormatConverter extends BaseAudioProcessor {
    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat audioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        int encoding = audioFormat.encoding;
        // Only these six encodings pass; any other fails configuration before queueInput runs.
        if (encoding != 3 && encoding != 2 && encoding != 268435456 && encoding != 21 && encoding != 22 && encoding != 4) {
            throw new AudioProcessor.UnhandledAudioFormatException(audioFormat);
        }
        if (encoding == 2) {
            return AudioProcessor.AudioFormat.NOT_SET;
        }
        // Keeps the sample rate and channel count and changes only the encoding, to 2.
        return new AudioProcessor.AudioFormat(audioFormat.sampleRate, audioFormat.channelCount, 2);
    }

    @Override
    public void queueInput(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();
        int limit = byteBuffer.limit();
        // Output size from input size: encoding 3 doubles (5 → 10), 21 (24-bit) keeps two of every
        // three bytes (9 → 6), 4 and 22 (32-bit) halve, and 268435456 keeps the same size.
        int outputSize = limit - position;
        int encoding = inputAudioFormat.encoding;
        if (encoding != 3) {
            if (encoding == 4) {
                outputSize /= 2;
            } else if (encoding != 268435456) {
                if (encoding == 21) {
                    outputSize = (outputSize / 3) * 2;
                } else if (encoding == 22) {
                    outputSize /= 2;
                } else {
                    throw new IllegalStateException();
                }
            }
        } else {
            outputSize *= 2;
        }
        ByteBuffer output = replaceOutputBuffer(outputSize);
        int inputEncoding = inputAudioFormat.encoding;
        if (inputEncoding != 3) {
            if (inputEncoding != 4) {
                if (inputEncoding != 268435456) {
                    if (inputEncoding != 21) {
                        if (inputEncoding == 22) {
                            while (position < limit) {
                                // Drops the first two bytes of each four-byte sample and keeps the
                                // last two in order.
                                output.put(byteBuffer.get(position + 2));
                                output.put(byteBuffer.get(position + 3));
                                position += 4;
                            }
                        } else {
                            throw new IllegalStateException();
                        }
                    } else {
                        while (position < limit) {
                            // Drops the first byte of each three-byte sample and keeps the other
                            // two in order.
                            output.put(byteBuffer.get(position + 1));
                            output.put(byteBuffer.get(position + 2));
                            position += 3;
                        }
                    }
                } else {
                    while (position < limit) {
                        // Swaps the two bytes of each two-byte pair.
                        output.put(byteBuffer.get(position + 1));
                        output.put(byteBuffer.get(position));
                        position += 2;
                    }
                }
            } else {
                while (position < limit) {
                    // Clamps each float to [-1, 1] before scaling, so out-of-range samples
                    // saturate instead of wrapping. For example, 0.5 gives 16383 (bytes 0xFF then
                    // 0x3F), and 1.5 gives 32767.
                    short sample = (short) (Util.constrainValue(byteBuffer.getFloat(position), -1.0f, 1.0f) * 32767.0f);
                    output.put((byte) (sample & 255));
                    output.put((byte) ((sample >> 8) & 255));
                    position += 4;
                }
            }
        } else {
            while (position < limit) {
                // Each one-byte sample becomes two bytes: a zero first byte and a second byte
                // equal to the input minus 128. So input 128 gives 0, 255 gives 127, and 0 gives
                // -128.
                output.put((byte) 0);
                output.put((byte) ((byteBuffer.get(position) & 255) - 128));
                position++;
            }
        }
        ((Buffer) byteBuffer).position(byteBuffer.limit());
        ((Buffer) output).flip();
    }
}
