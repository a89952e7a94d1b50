package com.vivo.analytics.internal.task;

import com.vivo.analytics.internal.log.Logger;

/**
 * A named unit of work. run() calls execute() once and logs anything it throws, so a failing task
 * never kills the SDK thread that runs it. isRunning() is true while execute() runs.
 */
public abstract class BaseTask implements Runnable {
    private static final String TAG = "BaseTask";

    public final String name;
    private volatile boolean running;

    public BaseTask(String name) {
        this.name = name;
    }

    public abstract void execute();

    @Override
    public void run() {
        running = true;
        try {
            execute();
        } catch (Throwable t) {
            Logger.error(TAG, "task " + name + " failed", t);
        } finally {
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public String getName() {
        return name;
    }
}
