package network;

import android.content.Context;

import java.lang.reflect.Method;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer of one meeting-server reply. The reply bean's result code decides: "0" goes to
 * onResult, any other code to onFailure(code). A transport or parse error goes to onFailure with
 * its message.
 */
public abstract class ResponseObserver<T> implements Observer<T> {
    protected final Context context;

    public ResponseObserver(Context context) {
        this.context = context;
    }

    protected abstract void onResult(T data);

    protected abstract void onFailure(String code);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T data) {
        String code;
        try {
            // The reply beans share no base class; each exposes its code as getResult().
            Method getResult = data.getClass().getMethod("getResult");
            // A null result becomes the text null and counts as a failure.
            code = String.valueOf(getResult.invoke(data));
        } catch (NoSuchMethodException e) {
            // A reply bean without getResult counts as success.
            code = "0";
        } catch (Exception e) {
            // Other reflection errors end as a failure, carrying the text null when the exception
            // has no message.
            onFailure(String.valueOf(e.getMessage()));
            return;
        }
        // The code is compared as text, so an int 0 and a string "0" both count as success.
        if ("0".equals(code)) {
            onResult(data);
        } else {
            onFailure(code);
        }
    }

    @Override
    public void onError(Throwable e) {
        // A message-less error passes the text null as its code.
        onFailure(String.valueOf(e.getMessage()));
    }

    @Override
    public void onComplete() {
    }
}
