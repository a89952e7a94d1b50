/*
 * Tests how the launcher service manager holds work while it is unbound and how it reconnects.
 * Each test first resets the ReportItem singleton, installs launcher services that record every
 * call in their received lists, and installs the bus-card provider. The first test starts the
 * component activity before the connection exists, so its start work waits in pendingRunnables
 * until the main looper runs. The recorded lines then show the command, the widget binding and the
 * callback registration in that order. The second test checks that a disconnect empties the queue
 * and drops commands, and that binder death rebinds only once ten seconds of looper time have
 * passed.
 */
package app.widget.host.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.evmerel.widget.common.VivoComponentActivity;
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
import app.widget.remote.aidl.LauncherEventProxy;
import standin.widgethost.LauncherServices;

/** Job 3: the link to the launcher's component service. */
@RunWith(RobolectricTestRunner.class)
public class LauncherServiceManagerTest {
    /**
     * Provider component installed in setUp and named in every component intent these tests build.
     */
    static final ComponentName BUS_CARD =
            new ComponentName("com.vivo.ese.widget", "com.vivo.ese.widget.view.CustomWidget");

    private Application app;
    private LauncherServices launcher;

    @Before
    public void setUp() {
        // Clearing the singleton keeps the previous test's ReportItem, with its queue and manager,
        // out of this test.
        ReportItem.instance = null;
        app = RuntimeEnvironment.getApplication();
        launcher = LauncherServices.install(app);
        LauncherServices.installProvider(app, BUS_CARD, R.layout.custom_widget);
    }

    /**
     * Runs the main looper tasks that are already due without moving its clock, so delayed work
     * needs idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startQueuedWhileUnboundRunsOnConnectThenCallbackIsRegistered() {
        ActivityController<VivoComponentActivity> controller = Robolectric.buildActivity(VivoComponentActivity.class,
                LauncherServices.componentIntent(app, 41, 7, BUS_CARD));
        controller.create();
        // Set after create and before start, so the id handed out when the widget is bound is 42,
        // the value the expected lines carry.
        shadowOf(ReportItem.getInstance().widgetHost).setAppWidgetIdToAllocate(42);
        controller.start();
        ReportItem item = ReportItem.getInstance();
        // The main looper has not run yet, so the service is not connected: start's work is the
        // single queued runnable and no host view exists.
        assertEquals(1, item.pendingRunnables.size());
        assertNull(VivoComponentActivity.getWidgetHostView(controller.get()));

        // Idling delivers the connection, the queued runnable runs and the stack drains.
        idle();
        assertTrue(item.pendingRunnables.empty());
        // The command carries arg1 42, the newly allocated id, and its data names the activity and
        // the id. Binding follows, and the callback is registered last.
        assertEquals(Arrays.asList(
                "sendCommand what=7 arg1=42 cn=com.vivo.ese.widget/.view.CustomWidget"
                        + " data={component=com.vivo.ese.widget/com.evmerel.widget.common.VivoComponentActivity, widgetId=42}",
                "bound widget 42 to com.vivo.ese.widget/.view.CustomWidget: true",
                "registerCallback package=com.vivo.ese.widget callback=true"),
                launcher.componentService.received);
        assertNotNull(VivoComponentActivity.getWidgetHostView(controller.get()));
    }

    @Test
    public void commandsWhileDisconnectedAreDroppedAndDeathRebindsAfterTenSeconds() {
        ReportItem item = ReportItem.getInstance();
        item.init(app);
        LauncherServiceManager manager = item.launcherServiceManager;
        idle();
        assertNotNull(manager.launcherEventProxy);
        ComponentName launcherService = new ComponentName("com.evmerel.launcher2", "x");

        // A fresh stack with one weakly held runnable shows that a disconnect clears whatever is
        // queued.
        item.pendingRunnables = new java.util.Stack<>();
        Runnable queued = () -> { };
        item.pendingRunnables.push(new java.lang.ref.WeakReference<>(queued));
        manager.serviceConnection.onServiceDisconnected(launcherService);
        assertTrue(item.pendingRunnables.empty());
        // While disconnected the command is dropped rather than queued, so received still holds
        // only the first connection's registerCallback line.
        manager.sendCommandToLauncher(1, 2, BUS_CARD, null);
        assertEquals(1, launcher.componentService.received.size());

        manager.deathRecipient.binderDied();
        // At 9 999 ms the proxy is still null. One more millisecond reaches the 10 000 ms delay,
        // and idle then completes the rebind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_999));
        assertNull(manager.launcherEventProxy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        idle();
        assertNotNull(manager.launcherEventProxy);
        // From the launcher's own process the command goes through the binder's parcels.
        manager.launcherEventProxy = new LauncherEventProxy.LauncherEventStub.Proxy(manager.launcherEventProxy.asBinder());
        // With cn null the parceled command shows cn=null, and the data holds only widgetId 9.
        android.os.Bundle data = new android.os.Bundle();
        data.putInt("widgetId", 9);
        manager.sendCommandToLauncher(1, 2, null, data);
        // There is one registerCallback line for each connection, the first bind and the rebind,
        // followed by the parceled command.
        assertEquals(Arrays.asList(
                "registerCallback package=com.vivo.ese.widget callback=true",
                "registerCallback package=com.vivo.ese.widget callback=true",
                "sendCommand what=1 arg1=2 cn=null data={widgetId=9}"),
                launcher.componentService.received);
    }
}
