package com.vivo.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.analytics.dispatch.Dispatcher;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.ese.widget.application.WidgetApplication;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.analytics.AnalyticsServer;
import standin.launcher.BusWidgetLauncherRun;

/**
 * The device the analytics tests run on: the wallet's security setting on (so WidgetApplication
 * gives the tracker its identifiers), a Wi-Fi network with internet (Robolectric's default network
 * has none) and a clock that moves (Robolectric's only moves when told, and the SDK's delays and
 * lookup intervals run on it).
 */
public final class TestDevice {

    private TestDevice() {
    }

    /** Starts the app again on a device with vivo_wallet_start_security 1 and Wi-Fi connected. */
    public static Application startApp() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), "vivo_wallet_start_security", 1);
        ((WidgetApplication) app).onCreate();
        awaitDispatcher();

        BusWidgetLauncherRun.wifi(app);
        // events sent before the identifier lookup has finished are held back (405)
        final Dispatcher dispatcher = EventCenter.getInstance().dispatcher;
        final ReportConfig config = dispatcher.configImpls.get("0");
        runUntil(() -> !dispatcher.getIdentifierRegistry().isIdentifierInvalid(config.getOwnerIdentifiers(),
                config.isDefaultIdentifiersEnable()));
        return app;
    }

    /** Waits until the dispatcher thread has handled everything posted to it so far. */
    public static void awaitDispatcher() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(EventCenter.getInstance().getHandler().getLooper()).post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Lets realMillis pass, the device clock running 10 times as fast (main looper tasks run). */
    public static void run(long realMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
    }

    /** Runs the device until done holds or 30 s have passed. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run(100);
        }
    }

    /** Runs the device until the server has count events or 30 s have passed. */
    public static List<AnalyticsServer.Received> awaitEvents(AnalyticsServer server, int count)
            throws InterruptedException {
        runUntil(() -> server.getReceived().size() >= count);
        return server.getReceived();
    }
}
