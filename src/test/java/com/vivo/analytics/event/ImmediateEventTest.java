package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.analytics.VivoTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * Job: an immediate event is sent at once (its failure path is ImmediateEventRetryTest: the SDK is
 * one per process, so each class starts it once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImmediateEventTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void immediateEventIsSentAtOnceAndNotKept() throws Exception {
        rig.startServer().startSdk(true);
        VivoTracker.onImmediateEvent(DelayEventTest.event("I01|001"));

        PipelineRig.await(() -> rig.received("I01|001") == 1, 20);
        assertEquals("reportSingleImd", rig.server.getReceived().get(0).report);
        PipelineRig.settle(1000);
        assertEquals(0, rig.storedEvents(102, PipelineRig.APP_ID));
    }
}
