/*
 * Sends launcher calls through a parceling proxy on the callback the activity registered, and
 * checks what reaches the widget it shows. Setup binds id 5 in advance, runs the activity fully,
 * puts a RecordingWidgetView inside the host view, calls initAnimViews and clears the calls that
 * setup itself produced. Each recorded call reads "code:bundle", so the tests compare the codes
 * and data the widget gets for frozen, animation-status, colour, active, configuration, shortcut
 * and picture-in-picture commands.
 */
package com.evmerel.widget.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.vivo.ese.widget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import app.report.ReportItem;
import app.widget.host.core.AnimAppWidgetHostView;
import app.widget.host.core.RecordingWidgetView;
import app.widget.remote.aidl.WidgetProxyBase;
import standin.widgethost.LauncherServices;

/** Job 2: the launcher's commands reach the shown widget through the registered callback. */
@RunWith(RobolectricTestRunner.class)
public class LauncherCommandsTest {
    private VivoComponentActivity activity;
    private AnimAppWidgetHostView hostView;
    private RecordingWidgetView widget;
    private WidgetProxyBase launcherCallback;

    @Before
    public void setUp() {
        ReportItem.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        LauncherServices launcher = LauncherServices.install(app);
        ComponentName provider = ComponentActivityTest.BUS_CARD;
        LauncherServices.installProvider(app, provider, R.layout.custom_widget);
        // Id 5 is already bound to the provider, so setup shows it without allocating an id.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(5, provider);
        activity = Robolectric.buildActivity(VivoComponentActivity.class,
                LauncherServices.componentIntent(app, 5, 7, provider)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        hostView = VivoComponentActivity.getWidgetHostView(activity);
        widget = new RecordingWidgetView(activity);
        hostView.addView(widget);
        // Called after addView, so it runs with the recording widget in place.
        hostView.initAnimViews();
        widget.calls.clear();
        // The launcher calls from its own process, so the calls go through the binder's parcels.
        launcherCallback = new WidgetProxyBase.WidgetProxyStub.Proxy(
                launcher.componentService.callback(app.getPackageName()).asBinder());
    }

    /**
     * Builds a bundle holding one boolean.
     */
    private static Bundle bundle(String key, boolean value) {
        Bundle b = new Bundle();
        b.putBoolean(key, value);
        return b;
    }

    @Test
    public void frozenAnimationStatusAndStateCommands() throws Exception {
        // Command 31 for widget 5 sets frozen; the plain onCommand call with frozen false clears
        // it again.
        launcherCallback.onCommandWithId(31, 5, bundle("frozen", true));
        assertTrue(hostView.frozen);
        launcherCallback.onCommand(5, 0, bundle("frozen", false));
        assertFalse(hostView.frozen);

        Bundle anim = new Bundle();
        anim.putInt("keyLauncherAnimStatus", 40);
        // Animation status 40 reaches the widget as code 40 with no bundle, command 50 passes its
        // bundle through, and a colour change arrives as code 30 with color_suggested.
        launcherCallback.onCommandWithId(33, 5, anim);
        launcherCallback.onCommandWithId(50, 5, bundle("x", true));
        launcherCallback.onWidgetColorChanged(5, 0, "#FF0000", null);
        // A command for a widget no activity shows is dropped.
        launcherCallback.onCommandWithId(50, 6, bundle("y", true));
        // Widget 6's command leaves no entry, and the remaining calls keep the order they were
        // sent in.
        assertEquals(Arrays.asList("40:null", "50:{x=true}", "30:{color_suggested=#FF0000}"), widget.calls);
    }

    @Test
    public void animationStatusBeforeTheHostViewExistsIsDropped() throws Exception {
        // Only created, with id 41 unbound, so this activity has no host view yet.
        VivoComponentActivity starting = Robolectric.buildActivity(VivoComponentActivity.class,
                LauncherServices.componentIntent(RuntimeEnvironment.getApplication(), 41, 7,
                        ComponentActivityTest.BUS_CARD)).create().get();
        Bundle anim = new Bundle();
        anim.putInt("keyLauncherAnimStatus", 40);
        // From a binder thread, so the dispatch is posted to the main thread as on the phone.
        Thread binderThread = new Thread(() -> {
            try {
                launcherCallback.onCommandWithId(33, 41, anim);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        binderThread.start();
        // join and then idle make the dispatch posted from the other thread run before the
        // asserts.
        binderThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        // The status for 41 is dropped because that activity has no host view, and the first
        // widget records nothing.
        assertNull(VivoComponentActivity.getWidgetHostView(starting));
        assertTrue(widget.calls.isEmpty());
    }

    @Test
    public void activeConfigurationAndDeepShortcuts() throws Exception {
        // Active true becomes code 10 and false becomes code 11; direction is taken from the last
        // argument and motion from the third, so (5, true, 2, 1) gives direction=1, motion=2.
        launcherCallback.onWidgetActive(5, true, 2, 1);
        launcherCallback.onWidgetActive(5, false, 6, 1);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape change reaches the widget as code 20, with multi_window false.
        activity.onConfigurationChanged(landscape);
        assertEquals(Arrays.asList("10:{direction=1, motion=2}", "11:{direction=1, motion=6}",
                "20:{multi_window=false, screen_orientation=landscape}"), widget.calls);

        // The shortcut list for widget 5 comes back through the parcel as a single entry.
        assertEquals(Collections.singletonList("shortcuts-5"),
                launcherCallback.getDeepShortcutData(5, ComponentActivityTest.BUS_CARD));
    }

    @Test
    public void pictureInPictureCommands() throws Exception {
        // Command 32 with pip true puts the activity into picture-in-picture mode and marks the
        // host view.
        launcherCallback.onCommandWithId(32, 5, bundle("pip", true));
        assertTrue(activity.isInPictureInPictureMode());
        assertTrue(hostView.inPip);
        // 34 reads expand_pip; a bundle without it counts as false.
        launcherCallback.onCommandWithId(34, 5, new Bundle());
        assertFalse(hostView.inPip);
    }
}
