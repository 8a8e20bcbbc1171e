/* Stand-in for the RTC conference SDK's result callback: exactly one of the two is called. */
package rtc;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(WyError error);
}
