/*
 * A result callback: onSuccess delivers a T, and onFailed delivers a WyError.
 */
package info.emm.weiyicloud.listerner;

import rtc.WyError;

public interface WyCallback<T> {
    void onSuccess(T data);

    void onFailed(WyError error);
}
