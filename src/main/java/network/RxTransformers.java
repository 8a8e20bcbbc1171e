package network;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shared stream transformers for the REST calls.
 */
public class RxTransformers {

    /**
     * Runs the request on the io scheduler and delivers the reply on the main thread.
     */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        // subscribeOn moves the subscription onto io; observeOn moves only the later emissions to
        // the main thread.
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
