package com.vivo.analytics.internal.log;

/**
 * Set on the SDK's own threads: an exception that escapes one of them is logged, and the thread
 * ends without taking the app's process down.
 */
public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UncaughtHandler";
    private static final UncaughtHandler INSTANCE = new UncaughtHandler();

    public static UncaughtHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.error(TAG, "uncaught exception in thread " + t.getName(), e);
    }
}
