/*
 * Builds the worker executors and the thread factory they share; the upload pool is a single
 * shared instance created when this class loads.
 */
package com.vivo.analytics.a.executor;

import com.vivo.analytics.internal.log.UncaughtHandler;

import java.util.concurrent.ThreadFactory;

public class WorkerFactory {
    public static Worker createProcessWorker() {
        return new ProcessWorkerExecutor();
    }

    public static Worker createProcessWorker(int level) {
        return new ProcessWorkerExecutor(level);
    }

    /**
     * Every thread from one factory gets the same name, the shared UncaughtHandler and the given
     * daemon flag.
     */
    public static ThreadFactory createThreadFactory(String name, boolean daemon) {
        return new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setUncaughtExceptionHandler(UncaughtHandler.getInstance());
                t.setDaemon(daemon);
                return t;
            }
        };
    }

    /**
     * Created once when WorkerFactory is loaded, so getDefaultWorker always returns this same
     * pool.
     */
    public static final Worker DEFAULT_WORKER = new UploadExecutor();

    public static Worker getDefaultWorker() {
        return DEFAULT_WORKER;
    }

    public static Worker createStorageWorker(int level) {
        return new StorageWorkerExecutor(level);
    }
}
