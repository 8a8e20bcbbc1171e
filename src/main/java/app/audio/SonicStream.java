package app.audio;

import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Speed, pitch and sample-rate change of interleaved 16-bit PCM, in two stages:
 * <ol>
 *   <li>tempo (speed / pitch): the pitch period at the read position is found by the average
 *   magnitude difference, then whole periods are copied, dropped or repeated, each join made with
 *   a one-period linear cross-fade, so the waveform keeps its pitch while its length changes;</li>
 *   <li>rate (pitch * input rate / output rate): the stretched audio is resampled by linear
 *   interpolation, which moves the pitch back up (or down) and converts the sample rate.</li>
 * </ol>
 * Sizes reported to the caller are in bytes.
 */
final class SonicStream {
    private static final int MIN_PITCH_HZ = 65;
    private static final int MAX_PITCH_HZ = 400;

    private final int channels;
    /** Input frames consumed per stretched frame. */
    private final float tempo;
    /** Stretched frames advanced per output frame. */
    private final double step;
    private final int minPeriod;
    private final int maxPeriod;
    private final int maxSkip;
    private final int maxRepeat;
    /** Input frames that must be present ahead of the read position before a step is taken. */
    private final int window;
    /** Only every n-th frame enters the period search. */
    private final int decimation;

    private short[] in = new short[0];
    private int inFrames;
    private int inPos;
    private long inTotal;
    private long consumed;
    private long produced;

    private short[] mid = new short[0];
    private int midFrames;
    private double midPos;
    private long midTotal;
    private long resampled;

    private short[] out = new short[0];
    private int outFrames;

    SonicStream(int sampleRate, int channels, float speed, float pitch, int outputSampleRate) {
        this.channels = channels;
        this.tempo = speed / pitch;
        this.step = (double) pitch * sampleRate / outputSampleRate;
        this.minPeriod = Math.max(1, sampleRate / MAX_PITCH_HZ);
        this.maxPeriod = Math.max(minPeriod, sampleRate / MIN_PITCH_HZ);
        this.maxSkip = Math.max(1, (int) Math.ceil(tempo));
        this.maxRepeat = Math.max(1, (int) Math.ceil(1f / tempo));
        this.window = (maxSkip + 1) * maxPeriod;
        this.decimation = Math.max(1, sampleRate / 4000);
    }

    void queueInput(ShortBuffer buffer) {
        int frames = buffer.remaining() / channels;
        in = ensure(in, inFrames + frames);
        buffer.get(in, inFrames * channels, frames * channels);
        inFrames += frames;
        inTotal += frames;
        stretch(false);
        resample(false);
    }

    /** Processes what is queued to the end, without waiting for more input. */
    void queueEndOfStream() {
        stretch(true);
        resample(true);
    }

    /** Moves as many whole frames as fit into buffer. */
    void getOutput(ShortBuffer buffer) {
        int frames = Math.min(buffer.remaining() / channels, outFrames);
        buffer.put(out, 0, frames * channels);
        outFrames -= frames;
        System.arraycopy(out, frames * channels, out, 0, outFrames * channels);
    }

    int getOutputSize() {
        return outFrames * channels * 2;
    }

    /** Queued input not yet reflected in the output (stretched frames counted back as input). */
    int getPendingInputBytes() {
        double frames = (inFrames - inPos) + Math.max(0, midFrames - midPos) * tempo;
        return (int) Math.round(frames) * channels * 2;
    }

    void flush() {
        inFrames = inPos = midFrames = outFrames = 0;
        inTotal = consumed = produced = midTotal = resampled = 0;
        midPos = 0;
    }

    private void stretch(boolean endOfStream) {
        if (Math.abs(tempo - 1f) < 0.0001f) {
            appendMid(inPos, inFrames - inPos);
            inFrames = inPos = 0;
            return;
        }
        int end = inFrames;
        if (endOfStream) {
            // Silence after the last frame lets the final steps read a full window.
            in = ensure(in, inFrames + window);
            Arrays.fill(in, inFrames * channels, (inFrames + window) * channels, (short) 0);
            inFrames += window;
        }
        while (endOfStream ? inPos < end : inFrames - inPos >= window) {
            int t = findPeriod(inPos);
            // Copy (0), drop k periods (k > 0) or repeat a period m times (-m): whichever leaves
            // the output length closest to consumed / tempo.
            int choice = 0;
            double best = Math.abs(produced + t - (consumed + t) / tempo);
            if (tempo > 1f) {
                for (int k = 1; k <= maxSkip; k++) {
                    double e = Math.abs(produced + t - (consumed + (k + 1) * (double) t) / tempo);
                    if (e < best) { best = e; choice = k; }
                }
            } else {
                for (int m = 1; m <= maxRepeat; m++) {
                    double e = Math.abs(produced + (m + 1) * (double) t - (consumed + t) / tempo);
                    if (e < best) { best = e; choice = -m; }
                }
            }
            int used = t;
            int made = t;
            if (choice > 0) {
                crossFade(inPos, inPos + choice * t, t);
                used = (choice + 1) * t;
            } else {
                appendMid(inPos, t);
                for (int m = 0; m < -choice; m++) crossFade(inPos + t, inPos, t);
                made = (1 - choice) * t;
            }
            inPos += used;
            consumed += used;
            produced += made;
        }
        if (endOfStream) {
            long extra = produced - Math.round(inTotal / (double) tempo);
            if (extra > 0) {
                int cut = (int) Math.min(extra, midFrames);
                midFrames -= cut;
                midTotal -= cut;
            } else if (extra < 0) {
                mid = ensure(mid, midFrames + (int) -extra);
                Arrays.fill(mid, midFrames * channels, (midFrames + (int) -extra) * channels, (short) 0);
                midFrames += (int) -extra;
                midTotal -= extra;
            }
            inFrames = inPos = 0;
            inTotal = consumed = produced = 0;
        } else {
            System.arraycopy(in, inPos * channels, in, 0, (inFrames - inPos) * channels);
            inFrames -= inPos;
            inPos = 0;
        }
    }

    /** The lag in [minPeriod, maxPeriod] whose mean absolute difference is smallest. */
    private int findPeriod(int pos) {
        int bestPeriod = minPeriod;
        long bestDiff = -1;
        long bestCount = 1;
        for (int t = minPeriod; t <= maxPeriod; t++) {
            long diff = 0;
            long count = 0;
            for (int i = 0; i < t; i += decimation) {
                diff += Math.abs(mono(pos + i) - mono(pos + i + t));
                count++;
            }
            if (bestDiff < 0 || diff * bestCount < bestDiff * count) {
                bestDiff = diff;
                bestCount = count;
                bestPeriod = t;
            }
        }
        return bestPeriod;
    }

    private int mono(int frame) {
        int sum = 0;
        for (int c = 0; c < channels; c++) sum += in[frame * channels + c];
        return sum;
    }

    /** Appends t frames fading from the input at from to the input at to. */
    private void crossFade(int from, int to, int t) {
        mid = ensure(mid, midFrames + t);
        for (int i = 0; i < t; i++) {
            for (int c = 0; c < channels; c++) {
                int a = in[(from + i) * channels + c];
                int b = in[(to + i) * channels + c];
                mid[(midFrames + i) * channels + c] = (short) ((a * (t - i) + b * i) / t);
            }
        }
        midFrames += t;
        midTotal += t;
    }

    private void appendMid(int from, int frames) {
        mid = ensure(mid, midFrames + frames);
        System.arraycopy(in, from * channels, mid, midFrames * channels, frames * channels);
        midFrames += frames;
        midTotal += frames;
    }

    private void resample(boolean endOfStream) {
        if (step == 1.0) {
            out = ensure(out, outFrames + midFrames);
            System.arraycopy(mid, 0, out, outFrames * channels, midFrames * channels);
            outFrames += midFrames;
            midFrames = 0;
            return;
        }
        long target = Math.round(midTotal / step);
        if (endOfStream && midFrames > 0) {
            // Repeats of the last frame let interpolation run up to the end.
            int pad = (int) Math.ceil(step) + 1;
            mid = ensure(mid, midFrames + pad);
            for (int i = 0; i < pad; i++) {
                System.arraycopy(mid, (midFrames - 1) * channels, mid, (midFrames + i) * channels, channels);
            }
            midFrames += pad;
        }
        for (int i = (int) midPos; i + 1 < midFrames; i = (int) midPos) {
            double f = midPos - i;
            out = ensure(out, outFrames + 1);
            for (int c = 0; c < channels; c++) {
                out[outFrames * channels + c] = (short) Math.round(mid[i * channels + c] * (1 - f) + mid[(i + 1) * channels + c] * f);
            }
            outFrames++;
            resampled++;
            midPos += step;
        }
        if (endOfStream) {
            if (resampled > target) outFrames -= (int) Math.min(resampled - target, outFrames);
            midFrames = 0;
            midPos = 0;
            midTotal = resampled = 0;
            return;
        }
        int drop = Math.min((int) midPos, midFrames);
        System.arraycopy(mid, drop * channels, mid, 0, (midFrames - drop) * channels);
        midFrames -= drop;
        midPos -= drop;
    }

    private short[] ensure(short[] array, int frames) {
        int needed = frames * channels;
        return needed <= array.length ? array : Arrays.copyOf(array, Math.max(needed, array.length * 2));
    }
}
