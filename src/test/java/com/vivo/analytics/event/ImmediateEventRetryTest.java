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

import standin.analytics.AnalyticsServer;

/**
 * Job: an immediate event whose upload fails is stored and sent again by the retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImmediateEventRetryTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void failedImmediateEventIsStoredThenRetried() throws Exception {
        // the stand-in's config (retry on) with a retry every 5 seconds
        File file = PipelineRig.configWith("rtyTimes", 5);
        rig.startServer(file).startSdk(true);
        // the first upload also fetches the config
        VivoTracker.onImmediateEvent(DelayEventTest.event("I02|000"));
        PipelineRig.await(() -> rig.received("I02|000") == 1, 30);
        // its answer reaches the SDK before the server goes away
        PipelineRig.settle(1000);
        int port = rig.server.getPort();
        rig.server.stop();

        VivoTracker.onImmediateEvent(DelayEventTest.event("I02|001"));
        PipelineRig.await(() -> rig.storedEvents(102, PipelineRig.APP_ID) == 1, 30);

        rig.server = AnalyticsServer.start(port, file, System.out);
        PipelineRig.await(() -> rig.received("I02|001") == 1, 90);
        PipelineRig.await(() -> rig.storedEvents(102, PipelineRig.APP_ID) == 0, 30);
        assertEquals(1, rig.server.getReceived().size());
        assertEquals("reportSingleImd", rig.server.getReceived().get(0).report);
    }
}
