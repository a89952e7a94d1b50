/*
 * Starts a server only to learn a port, stops it, and logs and uploads an event while nothing
 * listens there. The registered callback must see a network failure code between 201 and 208. A
 * new server on the same port then gets the stored event, with its params, on the next manual
 * upload.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.single.SingleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.analytics.AnalyticsServer;

/**
 * Events that cannot be sent because the server is down stay stored and go with a later upload.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {

    @Test
    public void eventsKeptWhileTheServerIsDownGoLater() throws Exception {
        final File config = new File("stubs/data/analytics-config.json");
        // The SDK is pointed at this server's port once. The restart below reuses the port, so the
        // address still matches without pointing it again.
        AnalyticsServer server = AnalyticsServer.start(0, config, System.out).pointSdkHere();
        final int port = server.getPort();
        server.stop();

        TestDevice.startApp();
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        // Collects every response code; the list allows callbacks from other threads.
        VivoSDKTracker.registerCallback("@none@", new Callback() {
            @Override
            public void onRespond(int code, String msg, List<Event> events, String eventIds) {
                codes.add(code);
            }
        });
        VivoDataReport.enableUpload(true);
        final Map<String, String> params = new HashMap<>();
        params.put("attempt", "offline");
        // The event's second argument is the current time in milliseconds.
        VivoTracker.onDelayEvent(new SingleEvent("retry|001", String.valueOf(System.currentTimeMillis()), "0", params));
        VivoTracker.manualReport();
        // the upload is tried and fails on the network (its error code + 200)
        TestDevice.runUntil(() -> codes.stream().anyMatch(code -> code > 200 && code < 209));
        // Asserted again because runUntil simply returns after 30 s without failing.
        assertTrue(codes.toString(), codes.stream().anyMatch(code -> code > 200 && code < 209));

        server = AnalyticsServer.start(port, config, System.out);
        try {
            // The event that failed before is still stored and goes with this upload, params
            // included.
            VivoTracker.manualReport();
            final List<AnalyticsServer.Received> received = TestDevice.awaitEvents(server, 1);
            assertEquals(1, received.size());
            assertEquals("retry|001", received.get(0).eventId);
            assertEquals("offline", received.get(0).params.get("attempt"));
        } finally {
            server.stop();
        }
    }
}
