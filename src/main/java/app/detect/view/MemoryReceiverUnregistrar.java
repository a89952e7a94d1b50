/*
 * Unregisters DetectManager's memoryInfoReceiver from the application context, which is the same
 * context MemoryReceiverRegistrar registers it on. A null context makes run do nothing.
 */
package app.detect.view;

import android.content.Context;

import app.util.debug.DebugLog;

/**
 * Worker task to unregister the memory info broadcast receiver.
 */
public class MemoryReceiverUnregistrar implements Runnable {
    public final DetectManager detectManager;
    public final Context context;

    @Override
    public void run() {
        Context ctx = this.context;
        if (ctx != null) {
            Context appContext = ctx.getApplicationContext();
            StringBuilder sb = new StringBuilder();
            sb.append("unRegisterMemoryInfoReceiver appCtx:");
            sb.append(appContext);
            DebugLog.debug("DetectManager", sb.toString());
            try {
                // unregisterReceiver throws when the receiver is not registered, so running this
                // twice, or before registration, only logs an error.
                appContext.unregisterReceiver(detectManager.memoryInfoReceiver);
            } catch (Exception e) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("unRegisterMemoryInfoReceiver exception:");
                DebugLog.error("DetectManager", sb2.toString(), e);
            }
        }
    }

    public MemoryReceiverUnregistrar(DetectManager detectManager, Context context) {
        this.detectManager = detectManager;
        this.context = context;
    }
}
