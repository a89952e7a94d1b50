/*
 * Registers DetectManager's memoryInfoReceiver for a broadcast action that ends with the manager's
 * package name, and delivers the broadcasts on LightWorkerThread's handler. Registration goes
 * through the application context, which MemoryReceiverUnregistrar also uses, so the two calls
 * pair up on the same context. A null context makes run do nothing.
 */
package app.detect.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import app.detect.worker.LightWorkerThread;
import app.util.debug.DebugLog;
import app.util.text.StringUtils;

/**
 * Worker task to register the memory info broadcast receiver.
 */
public class MemoryReceiverRegistrar implements Runnable {
    public final DetectManager detectManager;
    public final Context context;

    @Override
    public void run() {
        Context ctx = this.context;
        if (ctx != null) {
            Context appContext = ctx.getApplicationContext();
            // The action is a fixed prefix followed by packageName; a null packageName is appended
            // as the text null.
            String action = StringUtils.concat("com.vivo.widget.memory_action_", detectManager.packageName);
            IntentFilter filter = new IntentFilter(action);
            DebugLog.debug("DetectManager", "registerMemoryInfoReceiver appCtx:" + appContext + ",action:" + action);
            BroadcastReceiver receiver = detectManager.memoryInfoReceiver;
            Handler handler = LightWorkerThread.getInstance().handler;
            int exportedFlag;
            try {
                // The flag is read by reflection from Context; if that lookup fails, the literal 2
                // is used instead.
                exportedFlag = Context.class.getField("RECEIVER_EXPORTED").getInt(null);
            } catch (Exception e) {
                DebugLog.error("DetectorHelper", "getReceiverExportedFlag exception", e);
                exportedFlag = 2;
            }
            appContext.registerReceiver(receiver, filter, null, handler, exportedFlag);
        }
    }

    public MemoryReceiverRegistrar(DetectManager detectManager, Context context) {
        this.detectManager = detectManager;
        this.context = context;
    }
}
