/*
 * Checks SingleCueSubtitle's timing: before time 0 the next event index is 0 and no cue shows;
 * from time 0 on there is no later event, so C.INDEX_UNSET comes back, and getCues returns the
 * single cue.
 */
package subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The single cue shows from time 0 on, and not before. */
@RunWith(RobolectricTestRunner.class)
public class SingleCueSubtitleTest {

    @Test
    public void cueShowsFromItsOnlyEventTime() {
        Cue cue = new Cue.Builder().setText("hello").build();
        SingleCueSubtitle subtitle = new SingleCueSubtitle(cue);

        assertEquals(0, subtitle.getNextEventTimeIndex(-1));
        // Time 0 is itself the cue's event time, so no event lies after it.
        assertEquals(C.INDEX_UNSET, subtitle.getNextEventTimeIndex(0));
        assertTrue(subtitle.getCues(-1).isEmpty());
        assertEquals(Collections.singletonList(cue), subtitle.getCues(0));
    }
}
