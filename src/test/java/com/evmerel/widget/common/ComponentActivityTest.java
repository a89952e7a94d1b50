/*
 * Drives the component activity through its lifecycle with Robolectric's ActivityController and
 * checks what the recording launcher services receive. In the first test, old id 41 is replaced by
 * allocated id 42: the launcher is asked to update, the host view fills root_layout, the id map
 * gains the new id, and every lifecycle step is reported. The second test binds id 5 in advance,
 * so the widget shows at once and no sendCommand is sent. The third test shows that any missing
 * extra finishes the activity without registering it or reporting anything.
 */
package com.evmerel.widget.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.vivo.ese.widget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import app.report.ReportItem;
import app.widget.host.core.AnimAppWidgetHostView;
import widgetsdk.core.host.manager.event.EventProcessor;
import widgetsdk.core.remote.event.EventProcessProxy;
import standin.widgethost.LauncherServices;

/** Job 1: the launcher starts the component activity, which shows the widget and reports its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ComponentActivityTest {
    static final ComponentName BUS_CARD =
            new ComponentName("com.vivo.ese.widget", "com.vivo.ese.widget.view.CustomWidget");

    private Application app;
    private LauncherServices launcher;

    @Before
    public void setUp() {
        // Resets the singleton so each test gets its own widget host, event processor and activity
        // list.
        ReportItem.instance = null;
        app = RuntimeEnvironment.getApplication();
        launcher = LauncherServices.install(app);
        LauncherServices.installProvider(app, BUS_CARD, R.layout.custom_widget);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsWidgetForNewIdAndReportsLifecycle() {
        Intent intent = LauncherServices.componentIntent(app, 41, 7, BUS_CARD);
        // The map carries the launcher's old id, 41; the test later expects new_widget_id 42 in
        // the same Bundle.
        Bundle idMap = new Bundle();
        idMap.putInt("old_widget_id", 41);
        intent.putExtra("widget_id_map", idMap);
        ActivityController<VivoComponentActivity> controller = Robolectric.buildActivity(VivoComponentActivity.class, intent);
        controller.create();
        // Id 41 was never bound, so the activity allocates a new one; this line makes it 42.
        shadowOf(ReportItem.getInstance().widgetHost).setAppWidgetIdToAllocate(42);
        idle();
        // The launcher's event service runs in its own process: the reports go through parcels.
        EventProcessor processor = ReportItem.getInstance().eventProcessor;
        processor.proxy = new EventProcessProxy.Stub.Proxy(processor.proxy.asBinder());
        controller.start().resume();
        // Moves the main looper clock 500 ms so tasks due within that time after resume run, then
        // idle drains what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();

        VivoComponentActivity activity = controller.get();
        // The activity reports the new id, not the 41 it was started with.
        assertEquals(42, activity.getWidgetId());
        assertTrue(launcher.componentService.received.contains("sendCommand what=7 arg1=42 cn=com.vivo.ese.widget/.view.CustomWidget"
                + " data={component=com.vivo.ese.widget/com.evmerel.widget.common.VivoComponentActivity, widgetId=42}"));
        AnimAppWidgetHostView hostView = VivoComponentActivity.getWidgetHostView(activity);
        // The host view sits directly in root_layout and fills it in both directions.
        assertSame(activity.findViewById(R.id.root_layout), hostView.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, hostView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, hostView.getLayoutParams().height);
        assertTrue(hostView.showing);
        assertEquals(42, hostView.getAppWidgetId());
        assertEquals(42, idMap.getInt("new_widget_id"));

        controller.pause().stop().destroy();
        // Only create reports 41, because the new id is not known yet. Every later step reports
        // 42, and showWidget falls between resume and pause.
        assertEquals(Arrays.asList(
                "create widgetId=41 provider=com.vivo.ese.widget/.view.CustomWidget",
                "start widgetId=42 provider=com.vivo.ese.widget/.view.CustomWidget",
                "resume widgetId=42 provider=com.vivo.ese.widget/.view.CustomWidget",
                "showWidget widgetId=42 provider=com.vivo.ese.widget/.view.CustomWidget",
                "pause widgetId=42 provider=com.vivo.ese.widget/.view.CustomWidget",
                "stop widgetId=42 provider=com.vivo.ese.widget/.view.CustomWidget",
                "destroy widgetId=42 provider=com.vivo.ese.widget/.view.CustomWidget"),
                launcher.eventService.received);
        // Destroy removes the activity from ReportItem's list.
        assertTrue(ReportItem.getInstance().activities.isEmpty());
    }

    @Test
    public void widgetAlreadyBoundToProviderIsShownAtOnceWithoutUpdateRequest() {
        // Binding id 5 to the provider first lets the activity use it as it is.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(5, BUS_CARD);
        ActivityController<VivoComponentActivity> controller = Robolectric.buildActivity(VivoComponentActivity.class,
                LauncherServices.componentIntent(app, 5, 7, BUS_CARD));
        controller.create();
        idle();
        controller.start();

        VivoComponentActivity activity = controller.get();
        assertEquals(5, activity.getWidgetId());
        assertEquals(5, VivoComponentActivity.getWidgetHostView(activity).getAppWidgetId());
        // A full second of looper time passes, and still no line starts with sendCommand, so no
        // update was requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String line : launcher.componentService.received) {
            assertFalse(line, line.startsWith("sendCommand"));
        }
    }

    @Test
    public void missingExtrasEndTheActivity() {
        // Each of the three extras is removed in turn. Any one missing finishes the activity
        // during create and leaves its provider null.
        for (String extra : new String[] {"widgetId", "requestCode", "provider"}) {
            Intent intent = LauncherServices.componentIntent(app, 41, 7, BUS_CARD);
            intent.removeExtra(extra);
            VivoComponentActivity activity = Robolectric.buildActivity(VivoComponentActivity.class, intent).create().get();
            assertTrue(extra, activity.isFinishing());
            assertNull(extra, activity.getProvider());
        }
        // An intent with no extras at all finishes the activity too.
        Intent none = new Intent(app, VivoComponentActivity.class);
        assertTrue(Robolectric.buildActivity(VivoComponentActivity.class, none).create().get().isFinishing());
        idle();
        // A finished activity is never registered, and not even create is reported.
        assertTrue(ReportItem.getInstance().activities.isEmpty());
        assertTrue(launcher.eventService.received.isEmpty());
    }
}
