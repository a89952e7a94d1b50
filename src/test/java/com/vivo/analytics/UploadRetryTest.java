package com.vivo.analytics;

import static org.junit.Assert.assertEquals;

import com.vivo.analytics.single.SingleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubhost.analytics.AnalyticsServer;

/**
 * Events that cannot be sent because the server is down stay stored and go with a later upload.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {

    @Test
    public void eventsKeptWhileTheServerIsDownGoLater() throws Exception {
        final File config = new File("stubs/data/analytics-config.json");
        AnalyticsServer server = AnalyticsServer.start(0, config, System.out).pointSdkHere();
        final int port = server.getPort();
        server.stop();

        VivoDataReport.enableUpload(true);
        final Map<String, String> params = new HashMap<>();
        params.put("attempt", "offline");
        VivoTracker.onDelayEvent(new SingleEvent("retry|001", String.valueOf(System.currentTimeMillis()), "0", params));
        VivoTracker.manualReport();
        Thread.sleep(3000);

        server = AnalyticsServer.start(port, config, System.out);
        try {
            VivoTracker.manualReport();
            final List<AnalyticsServer.Received> received = server.awaitEvents(1, 20000);
            assertEquals(1, received.size());
            assertEquals("retry|001", received.get(0).eventId);
            assertEquals("offline", received.get(0).params.get("attempt"));
        } finally {
            server.stop();
        }
    }
}
