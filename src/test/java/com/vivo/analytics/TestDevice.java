package com.vivo.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.analytics.dispatch.Dispatcher;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.ese.widget.application.WidgetApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.analytics.AnalyticsServer;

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

        wifi(app);
        // events sent before the identifier lookup has finished are held back (405)
        final Dispatcher dispatcher = EventCenter.getInstance().dispatcher;
        final ReportConfig config = dispatcher.configImpls.get("0");
        runUntil(() -> !dispatcher.getIdentifierRegistry().isIdentifierInvalid(config.getLegacyEventCount(),
                config.isDefaultIdentifiersEnable()));
        return app;
    }

    /** The device is on Wi-Fi with internet access, and the SDK's network callbacks are told. */
    public static void wifi(Application app) {
        final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final Network wifi = ShadowNetwork.newInstance(100);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(network, caps);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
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
