package app.audio.process;

import metadata.Metadata;

/**
 * 音频处理
 */

public interface SampleProcessor {
    /**
     * Handles one timed sample and returns the Metadata it yields, or null.
     */
    Metadata process(TimedSample timedSample);
}
