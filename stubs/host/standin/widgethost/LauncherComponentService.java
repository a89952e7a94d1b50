/*
 * Stands in for the launcher's component service (package com.evmerel.launcher2, action
 * "vivo.intent.component.server.action"), the service the widget-host SDK's LauncherServiceManager
 * binds. It answers the bind with a LauncherEventProxy binder, records and prints the callback
 * registrations and commands the app sends, and keeps the callbacks so the launcher can send its
 * commands back. A command carrying a widget id and a provider is a widget update request: like
 * the launcher, which holds the right to bind widgets, it binds the id to the provider and then,
 * as the system does after a bind, asks the provider for its first update.
 */
package standin.widgethost;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.widget.remote.aidl.LauncherEventProxy;
import app.widget.remote.aidl.WidgetProxyBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LauncherComponentService extends Service {

    public static final String ACTION = "vivo.intent.component.server.action";
    public static final String PACKAGE = "com.evmerel.launcher2";

    public final List<String> received = new ArrayList<>();
    public final Map<String, WidgetProxyBase> callbacks = new LinkedHashMap<>();

    private final LauncherEventProxy.LauncherEventStub binder = new LauncherEventProxy.LauncherEventStub() {
        @Override
        public void registerCallback(String packageName, WidgetProxyBase callback) {
            record("registerCallback package=" + packageName + " callback=" + (callback != null));
            callbacks.put(packageName, callback);
        }

        @Override
        public void sendCommand(int what, int arg1, ComponentName cn, Bundle data) {
            record("sendCommand what=" + what + " arg1=" + arg1 + " cn=" + (cn != null ? cn.flattenToShortString() : null)
                    + " data=" + describe(data));
            if (cn != null && data != null && data.containsKey("widgetId")) {
                bindAndUpdate(arg1, cn);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The launcher's side of a widget update request. */
    private void bindAndUpdate(int widgetId, ComponentName provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        boolean bound = manager.bindAppWidgetIdIfAllowed(widgetId, provider);
        record("bound widget " + widgetId + " to " + provider.flattenToShortString() + ": " + bound);
        if (bound) {
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.setComponent(provider);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
            sendBroadcast(update);
        }
    }

    /** The callback the app with this package registered, or null. */
    public WidgetProxyBase callback(String packageName) {
        return callbacks.get(packageName);
    }

    void record(String line) {
        received.add(line);
        System.out.println("[launcher component service] " + line);
    }

    static String describe(Bundle data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : data.keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object value = data.get(key);
            sb.append(key).append('=').append(value instanceof ComponentName
                    ? ((ComponentName) value).flattenToShortString() : value);
        }
        return sb.append('}').toString();
    }
}
