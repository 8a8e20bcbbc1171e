/*
 * A result callback whose success carries two values, T and E; failure carries a WyError.
 */
package info.emm.weiyicloud.listerner;

import rtc.WyError;

public interface WyCallback2<T, E> {
    void onSuccess(T data, E data1);

    void onFailed(WyError error);
}
