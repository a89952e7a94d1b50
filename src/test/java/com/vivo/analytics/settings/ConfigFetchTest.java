/*
 * Writes a config file with confVer "9", starts the AnalyticsServer on it, turns reporting on and
 * asks for a manual report, then polls the dispatcher's per-appId config map until appId "0" holds
 * version "9". The assertions then check how each "conf" field, the per-event forbid flag and a
 * wrongly typed value were read into the ReportConfig. The polling in awaitConfig is what ties the
 * SDK's background fetch to the test thread.
 */
package com.vivo.analytics.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vivo.analytics.TestDevice;
import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.GlobalConfig;
import com.vivo.analytics.dispatch.EventCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.analytics.AnalyticsServer;

/**
 * The config fetch: with reporting on, a report makes the SDK ask the server stand-in for its appId's config and keeps
 * what the answer says.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    private AnalyticsServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startFetchesTheConfigAndKeepsTheAnswer() throws Exception {
        // A temp file lets the test pick every value the assertions read back; "delayRandom" holds
        // a string where a number is expected, which exercises the fall-back to the default.
        File config = File.createTempFile("analytics-config", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), ("{\"confVer\":\"9\",\"forbidAppIds\":[],"
                + "\"events\":[{\"id\":\"cfg|001\",\"net\":1,\"forbid\":true}],"
                + "\"conf\":{\"upSize\":40,\"maxSize\":5000,\"delay\":2,\"netType\":1,"
                + "\"retry\":1,\"rtyTimes\":20,\"rtyCount\":7,\"delayRandom\":\"soon\"}}")
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take any free port; pointSdkHere sends the SDK's requests to it.
        server = AnalyticsServer.start(0, config, System.out).pointSdkHere();

        TestDevice.startApp();
        // The app's start leaves reporting off, so it is switched on here, before the report that
        // should make the SDK ask for the config.
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder().setReportEnable(true).build());
        // a report asks for the config first
        VivoTracker.manualReport();

        // A ReportConfig for appId "0" can already exist before any fetch, so the wait keys on
        // confVer "9" to be sure the answer from this server was kept.
        ReportConfig reportConfig = awaitConfig("0", "9");
        assertTrue(server.getConfigQueries().contains("0"));
        assertEquals(40, reportConfig.getUploadSize());
        assertEquals(5000, reportConfig.getMaxEventCount());
        // "delay" is read as minutes: the value 2 comes back as 120000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(2), reportConfig.getDelayMillis());
        assertEquals(1, reportConfig.getImdNetType());
        assertTrue(reportConfig.isRetryReportEnabled());
        // "rtyCount" 7 becomes the maximum retry count, while "rtyTimes" 20 becomes the retry time
        // cycle checked next.
        assertEquals(7, reportConfig.getMaxRetryCount());
        assertEquals(20, reportConfig.getRetryTimeCycle());
        assertTrue(reportConfig.hasCachedConfig());
        assertFalse(reportConfig.isConfigExpired());
        // a value of the wrong type falls back to the key's default
        assertEquals(0, reportConfig.getDefaultRandomDelay());
        EventConfig eventConfig = reportConfig.getEventConfig("cfg|001");
        assertNotNull(eventConfig);
        assertTrue(eventConfig.isForbid());
    }

    /**
     * Polls for up to 30 s of wall-clock time; each pass idles the main looper for 200 ms so that
     * work posted to it runs, then sleeps 50 ms for background threads, and fails with an
     * AssertionError naming the version and appId on timeout.
     */
    private static ReportConfig awaitConfig(String appId, String confVer) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            ReportConfig config = EventCenter.getInstance().dispatcher.configImpls.get(appId);
            if (config != null && confVer.equals(config.getConfVer())) {
                return config;
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        throw new AssertionError("no config " + confVer + " for appId " + appId);
    }
}
