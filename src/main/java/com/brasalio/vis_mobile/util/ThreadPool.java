/*
 * Lazily creates one fixed pool of five threads and returns it to background tasks such as
 * FileUtils.copy.
 */
package com.brasalio.vis_mobile.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    static ExecutorService pool;

    public static ExecutorService getPool() {
        if (pool == null) {
            pool = Executors.newFixedThreadPool(5);
        }
        return pool;
    }
}
