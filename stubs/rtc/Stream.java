/* Stand-in for the RTC conference SDK's stream events. */
package rtc;

public final class Stream {
    private Stream() {
    }

    public interface StreamListener {
        /** The publication's settings changed (e.g. its frame size). */
        void onUpdated();

        /** The stream left the room. */
        void onEnded();
    }
}
