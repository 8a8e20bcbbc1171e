/* Stand-in for the RTC conference SDK's error: a message, handed to failure callbacks. */
package rtc;

public class WyError {
    public final String message;

    public WyError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "WyError: " + message;
    }
}
