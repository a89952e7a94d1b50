/*
 * Stands in for the launcher's event service (package com.evmerel.launcher2, action
 * "vivo.intent.component.event.action"), which the widget-host SDK's EventProcessor binds. It
 * answers the bind with an EventProcessProxy binder and records and prints each lifecycle step a
 * component activity reports.
 */
package standin.widgethost;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import widgetsdk.core.remote.event.EventProcessProxy;

import java.util.ArrayList;
import java.util.List;

public class LauncherEventService extends Service {

    public static final String ACTION = "vivo.intent.component.event.action";

    public final List<String> received = new ArrayList<>();

    private final EventProcessProxy.Stub binder = new EventProcessProxy.Stub() {
        @Override
        public void onActivityCreate(ComponentName component, int widgetId, ComponentName provider) {
            record("create", component, widgetId, provider);
        }

        @Override
        public void onActivityStart(ComponentName component, int widgetId, ComponentName provider) {
            record("start", component, widgetId, provider);
        }

        @Override
        public void onActivityResume(ComponentName component, int widgetId, ComponentName provider) {
            record("resume", component, widgetId, provider);
        }

        @Override
        public void onActivityPause(ComponentName component, int widgetId, ComponentName provider) {
            record("pause", component, widgetId, provider);
        }

        @Override
        public void onActivityStop(ComponentName component, int widgetId, ComponentName provider) {
            record("stop", component, widgetId, provider);
        }

        @Override
        public void onActivityDestroy(ComponentName component, int widgetId, ComponentName provider) {
            record("destroy", component, widgetId, provider);
        }

        @Override
        public void onActivityNewIntent(ComponentName component, int widgetId, ComponentName provider) {
            record("newIntent", component, widgetId, provider);
        }

        @Override
        public void onActivityShowWidget(ComponentName component, int widgetId, ComponentName provider) {
            record("showWidget", component, widgetId, provider);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void record(String step, ComponentName component, int widgetId, ComponentName provider) {
        String line = step + " widgetId=" + widgetId + " provider=" + provider.flattenToShortString();
        received.add(line);
        System.out.println("[launcher event service] " + line + " (" + component.getShortClassName() + ")");
    }
}
