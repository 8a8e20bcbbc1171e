/* Stand-in for the RTC conference SDK's view of a participant of the room. */
package conference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteParticipant {

    public interface ParticipantLeaveListener {
        void onLeft(String reason);
    }

    public final String userId;
    public final String role;
    /** JSON object text, as given with the token and changed by changeUserProperties. */
    public volatile String properties;
    private final List<ParticipantLeaveListener> listeners = new CopyOnWriteArrayList<>();

    public RemoteParticipant(String userId, String role, String properties) {
        this.userId = userId;
        this.role = role;
        this.properties = properties;
    }

    public void addListener(ParticipantLeaveListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ParticipantLeaveListener listener) {
        listeners.remove(listener);
    }

    /** Called by the SDK when the participant has left the room. */
    public void left(String reason) {
        for (ParticipantLeaveListener listener : listeners) {
            listener.onLeft(reason);
        }
    }
}
