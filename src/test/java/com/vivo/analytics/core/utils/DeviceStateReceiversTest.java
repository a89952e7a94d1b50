/*
 * One test registers the battery receiver, sends a broadcast with level 40 of scale 100 and reads
 * DeviceStateUtils.getBatteryLevel. The other wraps the app so the connectivity service lookup
 * gives null, then registers the network callback. It checks Robolectric's list of registered
 * receivers to see that connectivityReceiver is added and that unregisterNetworkCallback removes
 * it.
 */
package com.vivo.analytics.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The battery receiver stores the level a broadcast reports, and the network listener's broadcast
 * fallback is taken down again when the listener is unregistered.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateReceiversTest {

    @Test
    public void batteryBroadcastStoresItsLevel() {
        final Application app = RuntimeEnvironment.getApplication();
        new DeviceStateObserver(app).registerBatteryReceiver(null);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // level is read.
        shadowOf(Looper.getMainLooper()).idle();

        // With scale 100 the level as a percentage equals EXTRA_LEVEL, so 40 is expected either
        // way.
        assertEquals(40, DeviceStateUtils.getBatteryLevel());
    }

    @Test
    public void unregisterTakesDownTheBroadcastFallback() {
        final Application app = RuntimeEnvironment.getApplication();
        // A device whose connectivity service cannot take the network callback.
        final DeviceStateObserver observer = new DeviceStateObserver(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the connectivity lookup is replaced; every other service comes from the
                // real application.
                return Context.CONNECTIVITY_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        observer.registerNetworkCallback(null, null);
        // The receiver is captured before unregistering so the second check looks for the same
        // object.
        final BroadcastReceiver fallback = observer.connectivityReceiver;
        assertTrue(isRegistered(app, fallback));

        assertTrue(observer.unregisterNetworkCallback());
        assertFalse(isRegistered(app, fallback));
    }

    private static boolean isRegistered(Application app, BroadcastReceiver receiver) {
        // Matches by identity against each registered wrapper's receiver, so only this exact
        // instance counts.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == receiver);
    }
}
