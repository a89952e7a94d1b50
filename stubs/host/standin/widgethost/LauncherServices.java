/*
 * Stands in for the launcher app com.evmerel.launcher2 as the widget-host SDK sees it, and for the
 * system parts between them under Robolectric: it creates the launcher's component and event
 * services and makes the app's binds (same action and package as the SDK's intents) reach them,
 * tells the app-widget service about the app's widget provider, and delivers a provider's widget
 * views to an app's host view (the system's app-widget service does that on a phone; Robolectric's
 * does not).
 */
package standin.widgethost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public final class LauncherServices {

    public final LauncherComponentService componentService;
    public final LauncherEventService eventService;

    private LauncherServices(LauncherComponentService componentService, LauncherEventService eventService) {
        this.componentService = componentService;
        this.eventService = eventService;
    }

    public static LauncherServices install(Application app) {
        LauncherComponentService component = Robolectric.buildService(LauncherComponentService.class).create().get();
        LauncherEventService event = Robolectric.buildService(LauncherEventService.class).create().get();
        Intent componentBind = new Intent(LauncherComponentService.ACTION).setPackage(LauncherComponentService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(componentBind,
                new ComponentName(LauncherComponentService.PACKAGE, LauncherComponentService.class.getName()),
                component.onBind(componentBind));
        Intent eventBind = new Intent(LauncherEventService.ACTION).setPackage(LauncherComponentService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(eventBind,
                new ComponentName(LauncherComponentService.PACKAGE, LauncherEventService.class.getName()),
                event.onBind(eventBind));
        return new LauncherServices(component, event);
    }

    /**
     * What the system reads from the app's manifest and appwidget-provider xml; the launcher also
     * holds the right to bind widgets.
     */
    public static void installProvider(Application app, ComponentName provider, int initialLayout) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.initialLayout = initialLayout;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = provider.getPackageName();
        info.providerInfo.name = provider.getClassName();
        info.providerInfo.applicationInfo = app.getApplicationInfo();
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
    }

    /** The intent the launcher starts the component activity with. */
    public static Intent componentIntent(Application app, int widgetId, int requestCode, ComponentName provider) {
        Intent intent = new Intent();
        intent.setClassName(app.getPackageName(), "com.evmerel.widget.common.VivoComponentActivity");
        intent.putExtra("widgetId", widgetId);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("provider", provider);
        return intent;
    }

    /**
     * Hands the views the widget's provider last gave for the host view's widget id to the host
     * view. Returns false when the provider has given none yet.
     */
    public static boolean deliverWidgetViews(Application app, AppWidgetHostView hostView) {
        Object shadowManager = shadowOf(AppWidgetManager.getInstance(app));
        Map<Integer, Object> widgetInfos = ReflectionHelpers.getField(shadowManager, "widgetInfos");
        Object widgetInfo = widgetInfos.get(hostView.getAppWidgetId());
        if (widgetInfo == null) {
            return false;
        }
        RemoteViews views = ReflectionHelpers.getField(widgetInfo, "lastRemoteViews");
        if (views == null) {
            return false;
        }
        hostView.updateAppWidget(views);
        return true;
    }
}
