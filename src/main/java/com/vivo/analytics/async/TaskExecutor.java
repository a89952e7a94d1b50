/*
 * Wraps a ThreadPoolExecutor fixed at two threads with an unbounded queue, so tasks beyond two
 * wait in the queue rather than being rejected. Threads are daemons named after the executor with
 * a running number. Uncaught exceptions go to UncaughtHandler.
 */
package com.vivo.analytics.async;

import com.vivo.analytics.internal.log.UncaughtHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small pool of daemon threads named after the executor; idle threads end after 60 s.
 */
public final class TaskExecutor {
    public final String name;
    private final ThreadPoolExecutor executor;

    public TaskExecutor(final String name) {
        this.name = name;
        final AtomicInteger count = new AtomicInteger(0);
        this.executor = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The counter never resets, so threads recreated after an idle timeout get new
                // numbers, such as name-3 and name-4.
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                t.setUncaughtExceptionHandler(UncaughtHandler.getInstance());
                return t;
            }
        });
        // Applies the 60 s keep-alive to the two core threads too; otherwise they would never end
        // while idle.
        this.executor.allowCoreThreadTimeOut(true);
    }

    public Executor getExecutor() {
        return executor;
    }
}
