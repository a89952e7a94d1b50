package app.detect.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import app.util.debug.DebugLog;
import app.detect.view.DetectManager;
import app.util.text.StringUtils;

public class HeavyWorkerThread {
    public volatile static HeavyWorkerThread instance;

    public final HandlerThread handlerThread;
    public final Handler handler;

    /**
     * If DetectManager or its packageName is missing, this only logs, and the thread name becomes
     * "wt_h_-".
     */
    public HeavyWorkerThread(){
        String threadNamePrefix = "wt_h_";
        String processName ="-";
        DetectManager base =  DetectManager.InstanceHolder.instance;
        if (base == null) {
            DebugLog.info("HeavyWorkerThread", "DetectManager has not init, plz init it, Heavy" );
        } else {
            if (TextUtils.isEmpty(base.packageName)) {
                DebugLog.info("HeavyWorkerThread", "BasePackage must init and valid, Heavy" );
            }else {
                processName = base.packageName;
            }
        }
        handlerThread = new HandlerThread(StringUtils.concat(threadNamePrefix,processName), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // hasInitHeavy is set only after the looper thread is running and handler can accept
        // posts.
        if (base != null) {
            base.hasInitHeavy=true;
        }
    }
}
