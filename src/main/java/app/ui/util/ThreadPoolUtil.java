/*
 * Runs background work on a shared ThreadPoolExecutor and delivers each result on a Handler's
 * thread. execute wraps a ResultTask in a ResultDispatcher, which calls the task on a pool thread
 * and posts onResult through the handler. Rejected work is logged and dropped.
 */
package app.ui.util;

import android.os.Handler;

import app.util.text.StringUtils;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {

    public ThreadPoolExecutor executor;

    public volatile static ThreadPoolUtil instance;

    public ThreadPoolUtil() {
        // Allows up to two threads per processor, such as 16 on 8 cores. ThreadPoolExecutor adds
        // threads beyond the single core thread only when the 40-slot queue is full, so work
        // usually runs on one thread.
        int count = Runtime.getRuntime().availableProcessors() * 2;
        executor = new ThreadPoolExecutor(
                1,
                count,
                60,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(40),
                new KeepFirstRejectPolicy()
        );
    }

    public static ThreadPoolUtil getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolUtil.class) {
                if (instance == null) {
                    instance = new ThreadPoolUtil();
                }
            }
        }
        return instance;
    }

    public void execute(ResultTask task, Handler handler) {
        if (executor == null) {
            CompatUtils.logDebug("ThreadPool", "Executor is not initialized.");
            return;
        }
        final ResultDispatcher dispatcher = new ResultDispatcher(task, handler);
        // The handler is not checked here. With a null handler the result is computed and then
        // discarded.
        executor.execute(dispatcher);
    }

    public abstract static class ResultTask<T> {
        public abstract T call();

        public abstract void onResult(T result);
    }

    public static class ResultDispatcher implements Runnable {
        public ResultTask task;
        public Handler handler;

        public ResultDispatcher(ResultTask task, Handler handler) {
            this.task = task;
            this.handler = handler;
        }

        @Override
        public void run() {
            // call runs on the pool thread. An exception becomes a null result, so onResult must
            // accept null.
            final Object value = this.task == null ? null : this.callTask();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (ResultDispatcher.this.task != null) {
                        ResultDispatcher.this.task.onResult(value);
                    }
                }
            };
            // onResult runs on the handler's thread, not on the pool thread.
            if (handler != null) {
                handler.post(runnable);
            }
        }

        private Object callTask() {
            try {
                return this.task.call();
            } catch (Exception e) {
                CompatUtils.logDebug("ThreadPoolUtil", StringUtils.newBuilder("CallableWrapper Exception： ")
                        .append(e.toString()).toString());
                return null;
            }
        }
    }

    /**
     * Rejection only logs a message. The new task is dropped, and work that is already queued or
     * running keeps its place.
     */
    public static class KeepFirstRejectPolicy extends ThreadPoolExecutor.DiscardPolicy {

        public KeepFirstRejectPolicy() {
        }

        /**
         * Discards task r.
         *
         * @param r the runnable task requested to be executed
         * @param e the executor attempting to execute this task
         */
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            // 直接丢弃后续的
            CompatUtils.logInfo("ThreadPoolUtil", "More than one update task, only keep the first");
        }
    }

    private static ThreadPoolExecutor singleTaskExecutor = null;

    static {
        // This pool has one thread and a SynchronousQueue with no capacity, so a task submitted
        // while another runs is rejected and dropped, and at most one task runs at a time.
        singleTaskExecutor = new ThreadPoolExecutor(1,
                1,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new KeepFirstRejectPolicy());
    }
}
