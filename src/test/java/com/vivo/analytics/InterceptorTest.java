/*
 * Starts an analytics server, points the SDK at it and restarts the app on the test device, then
 * adds an interceptor that returns null for ids beginning "drop|". Two delayed events are logged
 * and uploaded manually. Waiting for one arrival and then running two more seconds shows that only
 * the kept event was sent.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.single.SingleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import standin.analytics.AnalyticsServer;

/**
 * An interceptor added through VivoTracker sees the main appId's events before they are stored;
 * the ones it answers null for are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class InterceptorTest {

    @Test
    public void eventsTheInterceptorDropsAreNeverSent() throws Exception {
        final AnalyticsServer server = AnalyticsServer.start(0, new File("stubs/data/analytics-config.json"),
                System.out).pointSdkHere();
        try {
            TestDevice.startApp();
            VivoTracker.addInterceptor(new Interceptor() {
                @Override
                public Event process(String eventId, Event event) {
                    // A null result drops the event; any other event is returned unchanged and
                    // stored.
                    return eventId.startsWith("drop|") ? null : event;
                }
            });
            VivoDataReport.enableUpload(true);
            VivoTracker.onDelayEvent(new SingleEvent("drop|001", "1", "0", new HashMap<String, String>()));
            VivoTracker.onDelayEvent(new SingleEvent("keep|001", "1", "0", new HashMap<String, String>()));
            VivoTracker.manualReport();

            final List<AnalyticsServer.Received> received = TestDevice.awaitEvents(server, 1);
            // Two more seconds of running give a dropped event time to arrive, so a count of one
            // means it was never sent.
            TestDevice.run(2000);
            assertEquals(1, server.getReceived().size());
            assertEquals("keep|001", received.get(0).eventId);
        } finally {
            // The server is stopped even when an assert fails.
            server.stop();
        }
    }
}
