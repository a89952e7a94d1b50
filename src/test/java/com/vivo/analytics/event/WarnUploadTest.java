package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.warn.WarnValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import standin.analytics.AnalyticsServer;

/**
 * Job: the SDK's own warn records (here the data counters of appId "0") are collected once a day
 * and sent as events of appId "65".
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
        // the stand-in's config with sampling on, so that the data counters are kept
        rig.startServer(PipelineRig.configWith("spl", 100)).startSdk(true);

        VivoTracker.onDelayEvent(DelayEventTest.event("W01|001"));
        PipelineRig.await(() -> rig.received("W01|001") == 1, 60);
        PipelineRig.settle(1000);
        assertEquals(0, warnEvents());

        // a day has passed since the first collection
        WarnValue day = EventCenter.getInstance().dispatcher.warnWorker.warnValue;
        day.uploadTime -= WarnValue.UPLOAD_INTERVAL_MS + 1000;
        VivoTracker.onDelayEvent(DelayEventTest.event("W01|002"));
        PipelineRig.await(() -> warnEvents() > 0, 90);
        PipelineRig.await(() -> rig.storedEvents(104, "65") == 0, 30);

        // the counters were taken: the same day sends nothing more
        int sent = warnEvents();
        VivoTracker.onDelayEvent(DelayEventTest.event("W01|003"));
        PipelineRig.await(() -> rig.received("W01|003") == 1, 90);
        PipelineRig.settle(1000);
        assertEquals(sent, warnEvents());
        assertTrue(rig.received("W01|002") == 1);
    }
}
