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

/**
 * Job: with reporting switched off, events stay stored and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportOffTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void eventsStayStoredWhileReportingIsOff() throws Exception {
        rig.startServer().startSdk(false);
        VivoTracker.onDelayEvent(DelayEventTest.event("R01|001"));
        VivoTracker.onImmediateEvent(DelayEventTest.event("R01|002"));

        PipelineRig.await(() -> rig.storedEvents(102, PipelineRig.APP_ID) == 2, 20);
        // well past the delay of the config, and a manual report on top
        PipelineRig.settle(3000);
        VivoTracker.manualReport();
        PipelineRig.settle(3000);

        assertEquals(2, rig.storedEvents(102, PipelineRig.APP_ID));
        assertTrue(rig.server.getReceived().isEmpty());
    }
}
