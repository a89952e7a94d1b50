/*
 * Holds a binding to a launcher-side service and relays calls both ways: outgoing commands go
 * through launcherEventProxy, and incoming calls arrive on ServiceStub, which hands them to
 * WidgetStateHelper and DeepShortcutHelper. bindLauncherService starts the connection.
 * onServiceConnected links a death recipient, stores the proxy, runs the runnables queued on
 * pendingHost, and then registers eventCallback. After the binder dies, the recipient waits ten
 * seconds and rebinds if the proxy has been cleared; onServiceDisconnected clears both the proxy
 * and the queued runnables.
 */
package app.widget.host.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.report.ReportItem;
import app.widget.host.core.shortcut.DeepShortcutHelper;
import app.widget.host.core.state.WidgetStateHelper;
import app.widget.remote.aidl.LauncherEventProxy;
import app.widget.remote.aidl.WidgetProxyBase;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

public class LauncherServiceManager {
    /**
     * Must be a ReportItem when set, because the connection callbacks cast it to reach its
     * pendingRunnables stack.
     */
    public PendingRunnableHolder pendingHost;
    /**
     * Null until connected and again after a disconnect; sendCommandToLauncher drops commands
     * while it is null.
     */
    public LauncherEventProxy launcherEventProxy;
    /**
     * Created once per manager, so the same recipient is linked on each reconnect.
     */
    public final LauncherDeathRecipient deathRecipient = new LauncherDeathRecipient(this);
    public WidgetProxyBase eventCallback = new ServiceStub();
    public static class LauncherDeathRecipient implements IBinder.DeathRecipient {
        /**
         * Held weakly so the posted retry does not keep the manager reachable; if the owner has
         * been collected, the retry does nothing.
         */
        public WeakReference<LauncherServiceManager> ownerRef;

        @Override
        public void binderDied() {
            // binderDied does not clear launcherEventProxy itself, so the rebind happens only if
            // onServiceDisconnected has cleared it and no reconnect has set it again within the
            // 10000 ms delay.
            ReportItem.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LauncherServiceManager owner = ownerRef.get();
                    if (owner != null && owner.launcherEventProxy == null) {
                        owner.bindLauncherService(ReportItem.getInstance().context);
                    }
                }
            }, 10000L);
        }

        public LauncherDeathRecipient(LauncherServiceManager owner) {
            ownerRef = new WeakReference<>(owner);
        }
    }

    /**
     * Receives launcher calls and passes each one unchanged to a helper; onCommand and
     * onCommandWithId take widgetId and type in opposite orders.
     */
    public static class ServiceStub extends WidgetProxyBase.WidgetProxyStub {
        public final WidgetStateHelper stateHelper = new WidgetStateHelper();
        public final DeepShortcutHelper shortcutHelper = new DeepShortcutHelper();

        @Override
        public void onCommand(int widgetId, int type, Bundle data) {
            stateHelper.onCommand(widgetId, type, data);
        }

        @Override
        public void onCommandWithId(int type, int widgetId, Bundle data) {
            stateHelper.onCommandWithId(type, widgetId, data);
        }

        @Override
        public void onWidgetColorChanged(int widgetId, int type, String colorSuggested, Bundle data) {
            stateHelper.onWidgetColorChanged(widgetId, type, colorSuggested, data);
        }

        @Override
        public boolean onKeyEvent(ComponentName provider, int appWidgetId, KeyEvent event) {
            return stateHelper.onKeyEvent(provider, appWidgetId, event);
        }

        @Override
        public boolean onTouchEvent(ComponentName provider, int appWidgetId, MotionEvent event) {
            return stateHelper.onTouchEvent(provider, appWidgetId, event);
        }

        @Override
        public void onWidgetActive(int appWidgetId, boolean active, int x, int y) {
            stateHelper.onWidgetActive(appWidgetId, active, x, y);
        }

        @Override
        public List<String> getDeepShortcutData(int widgetId, ComponentName provider) {
            return shortcutHelper.getDeepShortcutData(widgetId, provider);
        }
    }

    /**
     * Returns false for a null context or when binding throws, and otherwise the result of
     * bindService; the caller's package name travels as an extra. BIND_AUTO_CREATE lets the system
     * create the service while the binding exists.
     */
    public boolean bindLauncherService(Context context) {
        boolean success = false;
        if (context == null) return false;
        try {
            Intent intent = new Intent();
            intent.setAction("vivo.intent.component.server.action");
            intent.setPackage("com.evmerel.launcher2");
            intent.putExtra("package", context.getPackageName());
            success = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return success;
        } catch (Exception e) {
            // ignore
        }
        return success;
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            debug("onServiceConnected " + name);
            try {
                // Linking can fail if the binder has already died; the connection then goes on
                // without death monitoring.
                service.linkToDeath(deathRecipient, 0);
            } catch (Exception e) {
                // ignore
            }
            launcherEventProxy = LauncherEventProxy.LauncherEventStub.asInterface(service);
            if (pendingHost != null) {
                // Run the work queued while the launcher service was not connected
                ReportItem host = (ReportItem) pendingHost;
                if (host.pendingRunnables != null) {
                    // Popping the stack runs the most recently queued runnable first and skips
                    // null or collected references. The runnables run on the main thread where
                    // connection callbacks arrive, before the callback is registered.
                    while (!host.pendingRunnables.empty()) {
                        WeakReference<Runnable> reference = host.pendingRunnables.pop();
                        if (reference != null) {
                            Runnable runnable = reference.get();
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                }
            }
            try {
                // Registers eventCallback under this app's package name so the launcher can call
                // into ServiceStub.
                launcherEventProxy.registerCallback(ReportItem.getInstance().context.getPackageName(), eventCallback);
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            debug("onServiceDisconnected " + name);
            // Queued work is discarded, not kept for a later connection.
            launcherEventProxy = null;
            if (pendingHost != null) {
                Stack<WeakReference<Runnable>> pendingRunnables = ((ReportItem) pendingHost).pendingRunnables;
                if (pendingRunnables != null) pendingRunnables.clear();
            }
        }
    };

    /**
     * Sends a command to the launcher over the bound service.
     */
    public void sendCommandToLauncher(int what, int arg1, ComponentName cn, Bundle data) {
        debug("onCommandToLauncher IEventProcessProxy " + launcherEventProxy +
                "; " + eventCallback);
        // Without a connection the command is dropped rather than queued; remote exceptions are
        // also swallowed.
        if (launcherEventProxy == null || eventCallback == null) {
            debug("onCommandToLauncher error, " + launcherEventProxy + ";" +
                    eventCallback);
            return;
        }
        try {
            launcherEventProxy.sendCommand(what, arg1, cn, data);
        } catch (Exception e1) {
            // ignore
        }
    }

    /**
     * Marker interface; the connection callbacks cast any implementation to ReportItem.
     */
    public interface PendingRunnableHolder {}

    // Debug messages are discarded
    private static void debug(String message) {
    }
}
