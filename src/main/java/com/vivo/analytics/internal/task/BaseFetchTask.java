/*
 * Bounds the time a blocking lookup may take. call() submits onCall() to a shared cached pool of
 * daemon threads named "v-fetch" and waits for getTimeoutMillis(), which is 5000 ms unless a
 * subclass overrides it. Any failure, such as a timeout, an exception in onCall or an interrupt,
 * cancels the future and returns null. Callers therefore cannot tell a failure from an onCall that
 * returned null.
 */
package com.vivo.analytics.internal.task;

import com.vivo.analytics.internal.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A lookup that may block (a provider query, a device service): call() runs onCall() on a helper
 * thread and waits at most getTimeoutMillis(); on timeout or failure it gives null.
 */
public abstract class BaseFetchTask<T> {
    private static final String TAG = "BaseFetchTask";

    /**
     * Daemon threads keep a stuck lookup from holding the process open; the shared handler logs
     * anything that escapes a thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "v-fetch");
            t.setDaemon(true);
            t.setUncaughtExceptionHandler(com.vivo.analytics.internal.log.UncaughtHandler.getInstance());
            return t;
        }
    });

    public final String name;

    public BaseFetchTask(String name) {
        this.name = name;
    }

    public abstract T onCall();

    public long getTimeoutMillis() {
        return TimeUnit.SECONDS.toMillis(5);
    }

    public T call() {
        Future<T> future = null;
        try {
            future = EXECUTOR.submit(new java.util.concurrent.Callable<T>() {
                @Override
                public T call() {
                    return onCall();
                }
            });
            return future.get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            if (future != null) {
                // cancel(true) interrupts the helper thread; a lookup that ignores interrupts
                // keeps running, but its result is dropped.
                future.cancel(true);
            }
            Logger.error(TAG, "fetch " + name + " failed: " + t);
            return null;
        }
    }
}
