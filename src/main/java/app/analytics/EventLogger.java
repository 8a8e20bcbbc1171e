/*
 * Holds one lazily created shared logger whose event method takes a name and properties and
 * discards them.
 */
package app.analytics;

public class EventLogger {

    private static EventLogger instance;

    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void logEvent(String eventName, String eventProperties) {
    }
}
