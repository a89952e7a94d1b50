/*
 * Runs tasks one at a time, in submission order, on a single daemon thread with the given name.
 * With core timeout allowed, the thread ends after 60 seconds idle and a new one starts with the
 * next task; the queue is unbounded.
 */
package com.vivo.analytics.a.executor;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.task.BaseTask;
import com.vivo.analytics.core.utils.CommonUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProcessWorkerExecutor implements Worker {
    public final ThreadPoolExecutor executor;
    public static final String PROCESS_WORKER_NAME = "ProcessWorker";

    public ProcessWorkerExecutor() {
        this("all-data");
    }

    /**
     * Thread name is "v-" followed by CommonUtils.eventTypeToString(level).
     */
    public ProcessWorkerExecutor(int level) {
        this(StringUtils.newBuilder("v-").append(CommonUtils.eventTypeToString(level)).toString());
    }

    public ProcessWorkerExecutor(String name) {
        executor = new ThreadPoolExecutor(1, 1, 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                WorkerFactory.createThreadFactory(name, true));
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Does not check for shutdown; after shutdown the executor's default policy throws
     * RejectedExecutionException.
     */
    public boolean execute(BaseTask task) {
        if (task != null) {
            executor.execute(task);
            return true;
        }
        return false;
    }

    @Override
    public boolean execute(Runnable task) {
        // After shutdown this overload returns false instead of letting the executor reject the
        // task.
        if (task != null && !executor.isShutdown()) {
            executor.execute(task);
            return true;
        }
        return false;
    }
}
