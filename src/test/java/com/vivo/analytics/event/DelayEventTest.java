/*
 * Sends three delay events and waits for them to appear as rows in the 102 events database for
 * appId "0", then checks that none has reached the server yet. It waits up to 60 seconds for the
 * batch to arrive on reportSingleDelay and for the rows to be deleted. An immediate event sent
 * afterwards lets the test compare the identifier keys printed for both report paths.
 */
package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.single.SingleEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.analytics.AnalyticsServer;

/**
 * Job: a delay event is stored and later sent in a batch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DelayEventTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Package-private so the other pipeline tests build their events the same way.
     */
    static SingleEvent event(String id) {
        return new SingleEvent(id, String.valueOf(System.currentTimeMillis()), "0",
                Collections.singletonMap("k", id));
    }

    @Test
    public void delayEventsAreStoredThenSentTogether() throws Exception {
        rig.startServer().startSdk(true);
        VivoTracker.onDelayEvent(event("D01|001"));
        VivoTracker.onDelayEvent(event("D01|002"));
        VivoTracker.onDelayEvent(event("D01|003"));

        PipelineRig.await(() -> rig.storedEvents(102, PipelineRig.APP_ID) == 3, 20);
        // Checked only once all three rows exist, so a zero here means the event was stored and
        // not sent.
        assertEquals(0, rig.received("D01|001"));

        // the delay of the config (one minute) passes: the batch goes out and its rows are deleted
        PipelineRig.await(() -> rig.received("D01|003") == 1, 60);
        // Every upload carrying a D01 id must have come through the delay path, not the immediate
        // one.
        for (AnalyticsServer.Received r : rig.server.getReceived()) {
            if (r.eventId.startsWith("D01|")) {
                assertEquals("reportSingleDelay", r.report);
            }
        }
        assertEquals(1, rig.received("D01|001"));
        assertEquals(1, rig.received("D01|002"));
        // Polled because the rows are removed only after the upload completes.
        PipelineRig.await(() -> rig.storedEvents(102, PipelineRig.APP_ID) == 0, 20);

        // the batch's stored common block gets the identifiers an immediate upload carries
        VivoTracker.onImmediateEvent(event("I01|001"));
        PipelineRig.await(() -> rig.received("I01|001") == 1, 20);
        // identifierKeys returns the bracketed list from the first matching server line, so the
        // expected text also fixes the order, imei then vaid.
        assertEquals("[imei, vaid]", rig.identifierKeys("reportSingleImd"));
        assertEquals("[imei, vaid]", rig.identifierKeys("reportSingleDelay"));
    }
}
