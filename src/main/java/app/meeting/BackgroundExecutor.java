/*
 * Lazily builds one shared instance that owns two single-thread executors. Tasks passed to execute
 * run one at a time, in submission order, on the first executor. reset drops the instance so that
 * the next call builds a new one.
 */
package app.meeting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BackgroundExecutor {

    private static ExecutorService workExecutor;
    private static ExecutorService secondaryExecutor;
    private static BackgroundExecutor instance = null;

    public static synchronized BackgroundExecutor getInstance() {
        if (instance == null) {
            workExecutor = Executors.newSingleThreadExecutor();
            secondaryExecutor = Executors.newSingleThreadExecutor();
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    void execute(Runnable runnable) {
        // Rebuilds the executors if reset has cleared them, so workExecutor is not null below.
        BackgroundExecutor.getInstance();
        workExecutor.execute(runnable);
    }

    void reset() {
        instance = null;
        workExecutor = null;
    }
}
