/*
 * Runs each runnable on the shared AsyncTaskPool executor, which drops tasks when saturated.
 */
package app.widget.executor;

import android.os.Handler;
import android.os.Looper;

public class BackgroundRunner {
    static {
        new Handler(Looper.getMainLooper());
    }

    public static void execute(Runnable runnable) {
        AsyncTaskPool.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
