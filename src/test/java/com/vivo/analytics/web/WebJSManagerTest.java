/*
 * Starts the AnalyticsServer on the stub config, registers the bridge on a WebView and hands it a
 * delayed single event through invokeLocal with the "reportSingleDelay" command. Uploading is then
 * enabled and a manual report asked for, and the test waits until the server holds the event with
 * its id and params. The server is stopped in the finally block, so a failing assertion does not
 * leave it running.
 */
package com.vivo.analytics.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.vivo.analytics.TestDevice;
import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.VivoTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.analytics.AnalyticsServer;

/**
 * A page's "reportCommand" bridge, registered on a WebView by WebJSManager, reports its event
 * through the SDK to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJSManagerTest {

    @Test
    public void pageEventReachesTheServer() throws Exception {
        final AnalyticsServer server = AnalyticsServer.start(0, new File("stubs/data/analytics-config.json"),
                System.out).pointSdkHere();
        try {
            final WebView webView = new WebView(TestDevice.startApp());
            new WebJSManager().registerJsInterface(webView);
            final JSInterface bridge = (JSInterface) shadowOf(webView)
                    .getJavascriptInterface(WebJSManager.JS_INTERFACE_NAME);

            // Start time, duration and params come from the page as strings; the event is handed
            // over before uploading is enabled and leaves only with the manual report below.
            bridge.invokeLocal("reportSingleDelay",
                    "{\"event_id\":\"h5|001\",\"start_time\":\"1\",\"duration\":\"2\",\"params\":{\"page\":\"cards\"}}");
            VivoDataReport.enableUpload(true);
            VivoTracker.manualReport();

            // The size check afterwards rules out any other event having reached the server.
            final List<AnalyticsServer.Received> received = TestDevice.awaitEvents(server, 1);
            assertEquals(1, received.size());
            assertEquals("h5|001", received.get(0).eventId);
            assertEquals("cards", received.get(0).params.get("page"));
        } finally {
            server.stop();
        }
    }
}
