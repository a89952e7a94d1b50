/*
 * Holds a shared static executor for widget work, whose threads come from WidgetThreadFactory and
 * are named after DetectManager's package name. Loading the class builds the pool and sets
 * DetectManager.sHasInitThreadPool. DetectManager.InstanceHolder.instance must exist by then, or
 * the factory constructor throws a NullPointerException.
 */
package app.detect.worker;

import android.text.TextUtils;

import app.util.debug.DebugLog;
import app.detect.view.DetectManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WidgetThreadPool {

    public static final int maxPoolSize = 4;
    /**
     * Two core threads serve an unbounded queue. ThreadPoolExecutor adds threads beyond the core
     * size only when the queue refuses a task, and idle extra threads end after 5 seconds.
     */
    public static final ExecutorService executor = new ThreadPoolExecutor(2, maxPoolSize,
            5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            new WidgetThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());

    static {
        // Runs on first use of this class, so loading the pool marks it as initialised.
        DetectManager.sHasInitThreadPool = true;
    }

    public static class WidgetThreadFactory implements ThreadFactory {
        public static final AtomicInteger poolNumber = new AtomicInteger(1);
        public final ThreadGroup group;
        public final AtomicInteger threadNumber = new AtomicInteger(1);
        public final String namePrefix;
        public WidgetThreadFactory() {
            // Threads join the security manager's group if one is installed, or else the group of
            // the thread that builds the factory.
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            String separator = "-";
            // Thread names look like "<process>-<pool>-thread-<n>", or "nu-ll-<pool>-thread-<n>"
            // when packageName is empty. poolNumber counts factories, and threadNumber counts
            // threads per factory.
            if (TextUtils.isEmpty(DetectManager.InstanceHolder.instance.packageName)){
                DebugLog.info("WidgetThreadPool","BasePackageName must init and valid, WidgetThreadPool");
                namePrefix = "nu" + separator + "ll" + separator + poolNumber.getAndIncrement() + "-thread-";
            }else {
                namePrefix = DetectManager.InstanceHolder.instance.packageName
                        + separator + poolNumber.getAndIncrement() + "-thread-";
            }
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the platform default in place.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // A new thread inherits daemon status and priority from its creator, so both are reset
            // here to non-daemon and normal priority.
            if (t.isDaemon()) t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
