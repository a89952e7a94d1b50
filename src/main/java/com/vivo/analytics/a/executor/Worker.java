package com.vivo.analytics.a.executor;

/**
 * Runs tasks of the event pipeline; implemented by the process, storage and upload executors.
 */
public interface Worker {
    /**
     * Returns false when the task was not accepted.
     */
    boolean execute(Runnable task);
}
