package app.report;

import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evmerel.widget.common.VivoComponentActivity;

import app.widget.host.launcher.LauncherServiceManager;

import widgetsdk.core.host.manager.WidgetHost;
import widgetsdk.core.host.manager.event.EventProcessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Process-wide state of the widget host: the widget host and manager, the launcher link, the event
 * processor, the live component activities, and the widget starts queued while the launcher
 * service is not connected.
 */
public final class ReportItem implements LauncherServiceManager.PendingRunnableHolder {

    /** Host id of this process's AppWidgetHost. */
    public static final int HOST_ID = 1024;

    public static volatile ReportItem instance;

    public Context context;
    public Handler handler;
    public WidgetHost widgetHost;
    public AppWidgetManager appWidgetManager;
    public EventProcessor eventProcessor;
    public final ArrayList<VivoComponentActivity> activities = new ArrayList<>();
    public Stack<WeakReference<Runnable>> pendingRunnables;
    public KeyguardManager keyguardManager;
    public LauncherServiceManager launcherServiceManager;

    public static ReportItem getInstance() {
        if (instance == null) {
            synchronized (ReportItem.class) {
                if (instance == null) {
                    instance = new ReportItem();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call does the work; later activities reuse the same host and launcher link.
     * The starts queued on this holder run once the launcher service connects.
     */
    public void init(Application application) {
        if (context != null || application == null) {
            return;
        }
        context = application;
        handler = new Handler(Looper.getMainLooper());
        appWidgetManager = AppWidgetManager.getInstance(application);
        widgetHost = new WidgetHost(application, HOST_ID);
        keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        launcherServiceManager = new LauncherServiceManager();
        launcherServiceManager.pendingHost = this;
        launcherServiceManager.bindLauncherService(application);
    }

    /**
     * True once the launcher service that handles the widget update is connected; until then the
     * activities queue their start in pendingRunnables.
     */
    public boolean isLauncherConnected() {
        return handler != null && launcherServiceManager != null
                && launcherServiceManager.launcherEventProxy != null;
    }

    /**
     * Asks the launcher to bind widgetId to provider and update it: the request code the launcher
     * gave is the command, the widget id its argument. Returns false when the launcher is not
     * connected, so the widget is not shown.
     */
    public boolean postWidgetUpdate(int requestCode, ComponentName component, int widgetId, ComponentName provider) {
        if (!isLauncherConnected() || provider == null) {
            return false;
        }
        Bundle data = new Bundle();
        data.putParcelable("component", component);
        data.putInt("widgetId", widgetId);
        launcherServiceManager.sendCommandToLauncher(requestCode, widgetId, provider, data);
        return true;
    }

    public String getSummary() {
        return "eventProcessor=" + eventProcessor
                + (eventProcessor != null ? ", proxy=" + eventProcessor.proxy : "")
                + ", launcher=" + (launcherServiceManager != null ? launcherServiceManager.launcherEventProxy : null)
                + ", activities=" + activities.size()
                + ", pending=" + (pendingRunnables != null ? pendingRunnables.size() : 0);
    }
}
