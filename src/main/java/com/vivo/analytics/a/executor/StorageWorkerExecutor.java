/*
 * Runs storage tasks one at a time on a single daemon thread named "v-storage-" plus the level
 * name; the thread ends after 60 seconds idle, and tasks wait in an unbounded FIFO queue.
 */
package com.vivo.analytics.a.executor;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.task.BaseTask;
import com.vivo.analytics.core.utils.CommonUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StorageWorkerExecutor implements Worker {
    public final ThreadPoolExecutor executor;
    public static final String STORAGE_WORKER_NAME = "StorageWorker";

    public StorageWorkerExecutor(int level) {
        this(StringUtils.newBuilder("v-storage-").append(CommonUtils.eventTypeToString(level)).toString());
    }

    public StorageWorkerExecutor(String name) {
        executor = new ThreadPoolExecutor(1, 1, 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                WorkerFactory.createThreadFactory(name, true));
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Checks only for null; once the executor is shut down, the default policy throws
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
        if (task != null) {
            executor.execute(task);
            return true;
        }
        return false;
    }
}
