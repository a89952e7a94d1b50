/*
 * Checks that the widget's events are kept while the wallet's upload switch is off and are sent
 * once its control broadcast turns it on. A server runs for each test. Three seconds of running
 * with nothing received proves the holding. After the switch, at least three events arrive, all
 * with nfc_card_type 1, and the callback sees code 200.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.vivo.analytics.core.event.Event;
import com.vivo.ese.widget.view.CustomWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.analytics.AnalyticsServer;

/**
 * The wallet's upload switch: WidgetApplication starts the tracker with reporting off, so the
 * widget's events are kept; the control broadcast turns reporting on and they reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class VivoDataReportTest {
    /**
     * Started before and stopped after each test, so no test reuses another's server.
     */
    private AnalyticsServer server;

    @Before
    public void startServer() throws Exception {
        server = AnalyticsServer.start(0, new File("stubs/data/analytics-config.json"), System.out).pointSdkHere();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void widgetEventsWaitUntilTheWalletEnablesUpload() throws Exception {
        final Context context = TestDevice.startApp();
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        VivoSDKTracker.registerCallback("@none@", new Callback() {
            @Override
            public void onRespond(int code, String msg, List<Event> events, String eventIds) {
                codes.add(code);
            }
        });
        final CustomWidget widget = new CustomWidget();
        // Enabling the widget and sending a data point while upload is still off.
        widget.onEnabled(context);
        widget.onReceive(context, new Intent("com.vivo.wallet.nfc.bus.update.widget")
                .putExtra("key_data_points", "value_swing_card_exp"));
        VivoTracker.manualReport();
        // Three seconds of running with an empty server shows the events are held, not sent.
        TestDevice.run(3000);
        assertTrue(server.getReceived().isEmpty());

        // Turns reporting on through the same receiver the wallet broadcasts to.
        widget.onReceive(context, new Intent("com.vivo.wallet.nfc.bus.control.data.upload")
                .putExtra("key_enabled_data_upload", true));
        widget.onReceive(context, new Intent("com.vivo.wallet.nfc.bus.update.widget")
                .putExtra("key_data_points", "value_widget_click"));
        VivoTracker.manualReport();

        final Set<String> ids = new HashSet<>();
        // Includes events logged before the switch, so held events are sent once reporting is on.
        for (AnalyticsServer.Received event : TestDevice.awaitEvents(server, 3)) {
            ids.add(event.eventId);
            assertEquals("1", event.params.get("nfc_card_type"));
        }
        assertTrue(ids.toString(), ids.containsAll(Set.of("00107|033", "579|001|02|033", "579|001|01|033")));
        // the immediate upload's result reaches the callback after the server has answered
        TestDevice.runUntil(() -> codes.contains(200));
        assertTrue(codes.toString(), codes.contains(200));
    }
}
