package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.analytics.VivoTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubhost.analytics.AnalyticsServer;

/**
 * Job: an immediate event is sent at once; when that fails it is stored and retried.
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

    @Test
    public void failedImmediateEventIsStoredThenRetried() throws Exception {
        rig.startServer().startSdk(true);
        int port = rig.server.getPort();
        rig.server.stop();

        VivoTracker.onImmediateEvent(DelayEventTest.event("I02|001"));
        PipelineRig.await(() -> rig.storedEvents(102, PipelineRig.APP_ID) == 1, 20);

        rig.server = AnalyticsServer.start(port, new File("stubs/data/analytics-config.json"), System.out);
        PipelineRig.await(() -> rig.received("I02|001") == 1, 90);
        PipelineRig.await(() -> rig.storedEvents(102, PipelineRig.APP_ID) == 0, 20);
        PipelineRig.settle(2000);
        assertEquals(1, rig.received("I02|001"));
    }
}
