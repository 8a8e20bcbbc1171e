/*
 * A Media3 Subtitle with one event at time zero. Any non-negative time shows the held cue, while
 * negative times show none. EMPTY holds no cue at all.
 */
package subtitle;

import java.util.Collections;
import java.util.List;

import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Assertions;
import androidx.media3.extractor.text.Subtitle;

final class SingleCueSubtitle implements Subtitle {
    public static final SingleCueSubtitle EMPTY = new SingleCueSubtitle();
    private final List<Cue> cues;

    private SingleCueSubtitle() {
        this.cues = Collections.emptyList();
    }

    public SingleCueSubtitle(Cue cue) {
        this.cues = Collections.singletonList(cue);
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // Index 0, the only event, is next for negative times. From zero on no event remains, so
        // the result is -1.
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public long getEventTime(int eventIndex) {
        Assertions.checkArgument(eventIndex == 0);
        return 0L;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        return timeUs >= 0 ? this.cues : Collections.emptyList();
    }
}
