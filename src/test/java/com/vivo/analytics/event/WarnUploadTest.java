package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vivo.analytics.VivoTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubhost.analytics.AnalyticsServer;

/**
 * Job: the SDK's own warn records are collected once a day and sent as events of appId "65".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WarnUploadTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    private int warnEvents() {
        int n = 0;
        for (AnalyticsServer.Received r : rig.server.getReceived()) {
            if ("65".equals(r.appId)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void warnRecordsAreSentOnceADay() throws Exception {
        rig.startServer().startSdk(true);
        VivoTracker.onDelayEvent(DelayEventTest.event("W01|001"));
        PipelineRig.await(() -> rig.received("W01|001") == 1, 60);
        // the first day only starts the count
        assertEquals(0, warnEvents());

        ShadowLooper.idleMainLooper(25, TimeUnit.HOURS);
        VivoTracker.onDelayEvent(DelayEventTest.event("W01|002"));
        PipelineRig.await(() -> warnEvents() > 0, 60);
        PipelineRig.await(() -> rig.storedEvents(104, "65") == 0, 20);

        // collected records are gone: the same day sends nothing more
        int sent = warnEvents();
        VivoTracker.onDelayEvent(DelayEventTest.event("W01|003"));
        PipelineRig.await(() -> rig.received("W01|003") == 1, 60);
        assertEquals(sent, warnEvents());
        assertTrue(rig.received("W01|002") == 1);
    }
}
