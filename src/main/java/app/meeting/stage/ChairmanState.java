package app.meeting.stage;

import java.util.ArrayList;
import java.util.List;

/**
 * The stage's speaker source: holds the user ids of the members now speaking, in speaking
 * order, and tells its listener when that list changes.
 */
public class ChairmanState {
    public interface ChairmanListener {
        void onSpeakersChanged(List<String> userIds);
    }

    private ChairmanListener listener;
    private List<String> speakers = new ArrayList<>();

    public void setChairmanListener(ChairmanListener listener) {
        this.listener = listener;
    }

    /** Called by the meeting as speakers change; an unchanged list is not passed on. */
    public void setSpeakers(List<String> userIds) {
        List<String> next = userIds == null ? new ArrayList<>() : new ArrayList<>(userIds);
        if (next.equals(speakers)) return;
        speakers = next;
        if (listener != null) listener.onSpeakersChanged(new ArrayList<>(next));
    }
}
