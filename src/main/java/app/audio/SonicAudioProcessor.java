/*
 * Wraps a SonicStream as a media3 AudioProcessor that changes the speed and pitch of encoding-2
 * audio. configure only records the requested formats and flags a rebuild. flush makes those
 * formats active and creates a new stream when a setting changed, so flush must follow configure
 * before input is queued. Input bytes go to the stream as shorts, and getOutput drains the stream
 * into a reusable direct buffer. The byte counters let scaleTime map output durations back to
 * input durations.
 */
package app.audio;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class SonicAudioProcessor implements AudioProcessor {
    private ByteBuffer buffer;
    private ByteBuffer directBuffer;
    private boolean inputEnded;
    private long inputBytes;
    private long outputBytes;
    private boolean needsReconfigure;
    private int outputSampleRate;
    private SonicStream sonicStream;
    private float speed = 1.0f;
    private float pitch = 1.0f;
    private AudioFormat inputFormat = AudioFormat.NOT_SET;
    private AudioFormat outputFormat = AudioFormat.NOT_SET;
    private AudioFormat activeInputFormat = AudioFormat.NOT_SET;
    private AudioFormat activeOutputFormat = AudioFormat.NOT_SET;
    private ShortBuffer shortBuffer;

    public SonicAudioProcessor() {
        ByteBuffer byteBuffer = EMPTY_BUFFER;
        this.buffer = byteBuffer;
        this.directBuffer = byteBuffer;
        this.shortBuffer = byteBuffer.asShortBuffer();
        this.outputSampleRate = -1;
    }

    /**
     * Active only once configured, and only when speed or pitch differs from 1 by at least 0.0001
     * or the two rates differ. For example, a speed of 1.00005 counts as unchanged.
     */
    @Override // app.audio.AudioProcessor
    public final boolean isActive() {
        return this.outputFormat.sampleRate != -1 && (Math.abs(this.speed - 1.0f) >= 0.0001f || Math.abs(this.pitch - 1.0f) >= 0.0001f || this.outputFormat.sampleRate != this.inputFormat.sampleRate);
    }

    @Override // app.audio.AudioProcessor
    public final AudioFormat configure(AudioFormat audioFormat) throws UnhandledAudioFormatException {
        if (audioFormat.encoding != 2) {
            throw new UnhandledAudioFormatException(audioFormat);
        }
        int sampleRate = this.outputSampleRate;
        // -1 means no target rate, so the output keeps the input rate.
        if (sampleRate == -1) {
            sampleRate = audioFormat.sampleRate;
        }
        this.inputFormat = audioFormat;
        this.outputFormat = new AudioFormat(sampleRate, audioFormat.channelCount, 2);
        this.needsReconfigure = true;
        return this.outputFormat;
    }

    @Override // app.audio.AudioProcessor
    public final void queueInput(ByteBuffer byteBuffer) {
        if (byteBuffer.hasRemaining()) {
            // The stream exists only after a flush while active; queueing before that fails the
            // null check.
            SonicStream sonicStream = Assertions.checkNotNull(this.sonicStream);
            // The short view shares the input bytes, and the input position is advanced by hand
            // afterwards to mark every byte consumed.
            ShortBuffer asShortBuffer = byteBuffer.asShortBuffer();
            int remaining = byteBuffer.remaining();
            this.inputBytes += remaining;
            sonicStream.queueInput(asShortBuffer);
            ((Buffer) byteBuffer).position(byteBuffer.position() + remaining);
        }
    }

    @Override // app.audio.AudioProcessor
    public final void queueEndOfStream() {
        SonicStream sonicStream = this.sonicStream;
        if (sonicStream != null) {
            sonicStream.queueEndOfStream();
        }
        this.inputEnded = true;
    }

    @Override // app.audio.AudioProcessor
    public final ByteBuffer getOutput() {
        ByteBuffer byteBuffer;
        SonicStream sonicStream = this.sonicStream;
        if (sonicStream != null) {
            int outputSize = sonicStream.getOutputSize();
            if (outputSize > 0) {
                // Replaces the direct buffer, in native byte order, only when it is too small;
                // otherwise both views are cleared and reused.
                if (this.directBuffer.capacity() < outputSize) {
                    ByteBuffer newBuffer = ByteBuffer.allocateDirect(outputSize).order(ByteOrder.nativeOrder());
                    this.directBuffer = newBuffer;
                    this.shortBuffer = newBuffer.asShortBuffer();
                } else {
                    ((Buffer) this.directBuffer).clear();
                    ((Buffer) this.shortBuffer).clear();
                }
                // Fills the short view, which writes through to the direct buffer; the byte limit
                // is then set by hand, since the short view's position does not move the byte
                // buffer.
                sonicStream.getOutput(this.shortBuffer);
                this.outputBytes += outputSize;
                ((Buffer) this.directBuffer).limit(outputSize);
                this.buffer = this.directBuffer;
            }
        }
        // Each pending buffer is handed out once and then replaced by EMPTY_BUFFER, so a second
        // call without new stream output returns an empty buffer.
        ByteBuffer pendingBuffer = this.buffer;
        ByteBuffer emptyBuffer = EMPTY_BUFFER;
        if (pendingBuffer != emptyBuffer) {
            byteBuffer = this.buffer;
        } else {
            byteBuffer = emptyBuffer;
        }
        this.buffer = emptyBuffer;
        return byteBuffer;
    }

    @Override // app.audio.AudioProcessor
    public final boolean isEnded() {
        SonicStream sonicStream;
        // Ended only after queueEndOfStream, and only once the stream, if there is one, has no
        // output left to drain.
        return this.inputEnded && ((sonicStream = this.sonicStream) == null || sonicStream.getOutputSize() == 0);
    }

    @Override // app.audio.AudioProcessor
    public final void flush() {
        // Formats become active only while the processor is active; the stream is rebuilt when a
        // setting changed and is otherwise just flushed.
        if (isActive()) {
            AudioFormat audioFormat = this.inputFormat;
            this.activeInputFormat = audioFormat;
            AudioFormat pendingOutputFormat = this.outputFormat;
            this.activeOutputFormat = pendingOutputFormat;
            if (this.needsReconfigure) {
                this.sonicStream = new SonicStream(audioFormat.sampleRate, audioFormat.channelCount, this.speed, this.pitch, pendingOutputFormat.sampleRate);
            } else {
                SonicStream sonicStream = this.sonicStream;
                if (sonicStream != null) {
                    sonicStream.flush();
                }
            }
        }
        // Counters reset on every flush, so scaleTime uses its speed-only fallback until 1024
        // output bytes accumulate again.
        this.buffer = EMPTY_BUFFER;
        this.inputBytes = 0L;
        this.outputBytes = 0L;
        this.inputEnded = false;
    }

    @Override // app.audio.AudioProcessor
    public final void reset() {
        this.speed = 1.0f;
        this.pitch = 1.0f;
        AudioFormat audioFormat = AudioFormat.NOT_SET;
        this.inputFormat = audioFormat;
        this.outputFormat = audioFormat;
        this.activeInputFormat = audioFormat;
        this.activeOutputFormat = audioFormat;
        ByteBuffer byteBuffer = EMPTY_BUFFER;
        this.directBuffer = byteBuffer;
        this.shortBuffer = byteBuffer.asShortBuffer();
        this.buffer = byteBuffer;
        this.outputSampleRate = -1;
        this.needsReconfigure = false;
        this.sonicStream = null;
        this.inputBytes = 0L;
        this.outputBytes = 0L;
        this.inputEnded = false;
    }

    public final void setSpeed(float speed) {
        // Only a real change flags a rebuild, which takes effect on the next flush.
        if (this.speed != speed) {
            this.speed = speed;
            this.needsReconfigure = true;
        }
    }

    public final void setPitch(float pitch) {
        if (this.pitch != pitch) {
            this.pitch = pitch;
            this.needsReconfigure = true;
        }
    }

    public final long scaleTime(long duration) {
        // Below 1024 output bytes the duration is scaled by speed alone; for example, speed 2
        // turns 1,000 into 2,000.
        if (this.outputBytes >= 1024) {
            // Bytes the stream reports as pending are subtracted from the input count.
            long processedInputBytes = this.inputBytes - Assertions.checkNotNull(this.sonicStream).getPendingInputBytes();
            if (this.activeOutputFormat.sampleRate == this.activeInputFormat.sampleRate) {
                // Returns duration times processed input over output; for example, 1,000,000 with
                // 4,096 input and 2,048 output bytes gives 2,000,000.
                return Util.scaleLargeTimestamp(duration, processedInputBytes, this.outputBytes);
            }
            // When the rates differ, each byte count is weighted by the other side's rate, so the
            // ratio compares durations rather than bytes.
            return Util.scaleLargeTimestamp(duration, processedInputBytes * this.activeOutputFormat.sampleRate, this.outputBytes * this.activeInputFormat.sampleRate);
        }
        return (long) ((double) this.speed * duration);
    }
}
