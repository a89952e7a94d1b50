/*
 * Provides one lazily built background HandlerThread for light detection work, named after
 * DetectManager's package name. getInstance creates it under a class lock. post runs a task inline
 * when the caller is already on that thread, or queues it on the handler otherwise.
 * LightThreadQuitter empties the queue, quits the looper and clears instance, after which
 * getInstance builds a fresh thread.
 */
package app.detect.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import app.util.debug.DebugLog;
import app.detect.view.DetectManager;
import app.util.text.StringUtils;

public class LightWorkerThread {
    /**
     * volatile so that the unlocked first check in getInstance sees a fully constructed object.
     */
    public static volatile LightWorkerThread instance;

    public final HandlerThread handlerThread;
    public final Handler handler;

    /**
     * If DetectManager or its packageName is missing, this only logs, and the thread name becomes
     * "wt_l_-".
     */
    public LightWorkerThread(){
        String threadNamePrefix = "wt_l_";
        String processName ="-";
        DetectManager base =  DetectManager.InstanceHolder.instance;
        if (base == null) {
            DebugLog.info("LightWorkerThread", "DetectManager has not init, plz init it, Light" );
        } else {
            if (TextUtils.isEmpty(base.packageName)) {
                DebugLog.info("LightWorkerThread", "BasePackage must init and valid, Light" );
            }else {
                processName = base.packageName;
            }
        }
        handlerThread = new HandlerThread(StringUtils.concat(threadNamePrefix,processName), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        if (base != null) {
            // hasInitLight is set only once handler is usable.
            base.hasInitLight=true;
        }
    }

    public static LightWorkerThread getInstance() {
        if (instance == null) {
            synchronized (LightWorkerThread.class) {
                if (instance == null){
                    instance = new LightWorkerThread();
                }
            }
        }
        return instance;
    }

    /**
     * A task run inline executes ahead of anything still queued on the handler, so callers on the
     * worker thread lose FIFO ordering with their earlier posts.
     */
    public void post(Runnable runnable) {
        if (handlerThread.getThreadId() == Process.myTid()) {
            // 已在工作线程，直接执行
            runnable.run();
        } else {
            // 否则投递到工作线程
            handler.post(runnable);
        }
    }
}
