/*
 * Runs upload tasks on a fixed pool of POOL_SIZE non-daemon threads that all share the name
 * "v-upload"; idle threads end after 60 seconds, and surplus tasks queue without limit.
 */
package com.vivo.analytics.a.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 上报
 *
 */
public class UploadExecutor implements Worker {

    public final ThreadPoolExecutor executor;
    public static final String UPLOAD_WORKER_NAME = "ProcessWorker";
    // 可用核数
    public static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
    // 线程数量[2，4]
    public static final int POOL_SIZE = Math.max(2, Math.min(AVAILABLE_PROCESSORS - 1, 4));

    public UploadExecutor() {
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                WorkerFactory.createThreadFactory("v-upload", false));
        executor.allowCoreThreadTimeOut(true);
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
