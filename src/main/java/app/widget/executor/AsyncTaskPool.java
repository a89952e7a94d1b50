/*
 * Builds one shared, bounded thread pool, sized from the CPU count, whose threads are numbered in
 * creation order.
 */
package app.widget.executor;

import app.util.text.StringUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskPool {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 5;
    /**
     * For 8 CPUs the core size is min(7, 4) = 4 and the maximum is 8*2+5 = 21; for 1 CPU the core
     * size is raised to 2 and the maximum is 7.
     */
    public static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    public static int KEEP_ALIVE_SECONDS = 30;

    public static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        public final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, StringUtils.newBuilder("AsyncTask #")
                    .append(threadNumber.getAndIncrement())
                    .toString());
        }
    };

    public static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(64);

    /**
     * Extra threads start only after 64 tasks are queued; when the queue and all threads are full,
     * new tasks are silently dropped.
     */
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
            POOL_WORK_QUEUE, THREAD_FACTORY,
            new ThreadPoolExecutor.DiscardPolicy());
}
