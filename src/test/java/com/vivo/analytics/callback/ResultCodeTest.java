/*
 * Runs the tracker against a local analytics server and registers a callback for appId "0" that
 * records each response as "code:eventIds". It then sends one immediate event while the server is
 * up and one after it is stopped. awaitResult repeatedly runs the test device in 100 ms steps for
 * up to 30 seconds until the wanted entry appears.
 */
package com.vivo.analytics.callback;

import static org.junit.Assert.assertTrue;

import com.vivo.analytics.Callback;
import com.vivo.analytics.TestDevice;
import com.vivo.analytics.VivoSDKTracker;
import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.GlobalConfig;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.single.SingleEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.analytics.AnalyticsServer;

/**
 * The results of immediate uploads reach the appId's callback as codes: 200 with the event ids
 * when the server took them, 213 and 207 (network error 7 + 200) when it could not be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultCodeTest {
    /**
     * A copy-on-write list lets the callback add entries while the test thread checks and prints
     * the list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private AnalyticsServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void uploadResultsReachTheCallback() throws Exception {
        server = AnalyticsServer.start(0, new File("stubs/data/analytics-config.json"), System.out).pointSdkHere();
        TestDevice.startApp();
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder().setReportEnable(true).build());
        VivoSDKTracker.registerCallback("0", new Callback() {
            @Override
            public void onRespond(int code, String msg, List<Event> events, String eventIds) {
                results.add(code + ":" + eventIds);
            }
        });

        VivoTracker.onImmediateEvent(event("code|001"));
        awaitResult("200:code|001");

        // Clearing the field after stopping keeps the @After hook from stopping the server a
        // second time.
        server.stop();
        server = null;
        VivoTracker.onImmediateEvent(event("code|002"));
        awaitResult("207:code|002");
        // results.contains matches whole entries, so this needs an entry that is exactly "213:",
        // one whose eventIds string is empty.
        assertTrue(results.toString(), results.contains("213:"));
    }

    private static SingleEvent event(String id) {
        // Stamps the event with the current time in milliseconds as a decimal string.
        return new SingleEvent(id, String.valueOf(System.currentTimeMillis()), "0",
                Collections.singletonMap("from", "test"));
    }

    private void awaitResult(String result) throws Exception {
        // The deadline is wall-clock time. If the result never shows, the assertion below fails
        // and prints every entry seen so far.
        long end = System.currentTimeMillis() + 30000;
        while (!results.contains(result) && System.currentTimeMillis() < end) {
            TestDevice.run(100);
        }
        assertTrue(result + " not in " + results, results.contains(result));
    }
}
