/*
 * Sends one immediate and one delay TraceEvent and expects the immediate one on reportTraceImd.
 * The delay one must first appear as a row in the 101 events database, then arrive on
 * reportTraceDelay within 60 seconds. After that its row must be deleted.
 */
package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.trace.TraceEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.analytics.AnalyticsServer;

/**
 * Job: trace events go the same ways: an immediate one at once, a delay one stored and sent later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TraceEventTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void traceEventsAreSentOnTheTracePaths() throws Exception {
        rig.startServer().startSdk(true);
        VivoTracker.onImmediateEvent(new TraceEvent("T01|001", 1, Collections.singletonMap("p", "1")));
        VivoTracker.onDelayEvent(new TraceEvent("T01|002", 1, Collections.singletonMap("p", "2")));

        PipelineRig.await(() -> rig.received("T01|001") == 1, 20);
        // Trace events are counted in the 101 database, whereas the single events of
        // DelayEventTest are counted in 102.
        PipelineRig.await(() -> rig.storedEvents(101, PipelineRig.APP_ID) == 1, 20);
        PipelineRig.await(() -> rig.received("T01|002") == 1, 60);
        // Only the two trace ids have their paths checked; any other received event is ignored.
        for (AnalyticsServer.Received r : rig.server.getReceived()) {
            if (r.eventId.equals("T01|001")) {
                assertEquals("reportTraceImd", r.report);
            } else if (r.eventId.equals("T01|002")) {
                assertEquals("reportTraceDelay", r.report);
            }
        }
        // Polled because the row is removed only after the upload completes.
        PipelineRig.await(() -> rig.storedEvents(101, PipelineRig.APP_ID) == 0, 20);
    }
}
