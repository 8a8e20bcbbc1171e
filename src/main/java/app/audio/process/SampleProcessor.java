/*
 * Contract for turning one timed sample into metadata.
 */
package app.audio.process;

import androidx.media3.common.Metadata;

/**
 * 音频处理
 */

public interface SampleProcessor {
    Metadata process(TimedSample timedSample);
}
