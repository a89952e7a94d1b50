package app.widget.compat;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

import com.vivo.analytics.event.PipelineRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.analytics.AnalyticsServer;

/**
 * Job 5, the widget's event reports: a click event (reportEvent, a trace event) and a delay event
 * (reportDelayEvent) are both held, and go to the analytics server in the next delay batches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompatUtilsReportTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void clickAndDelayEventWaitForTheDelayBatch() throws Exception {
        rig.startServer().startSdk(true);

        CompatUtils.reportDelayEvent("579|001|02|033", Collections.singletonMap("k", "v"), 1);
        CompatUtils.reportEvent("579|001|07|033", Collections.singletonMap("click_pos", "1"), 1);

        PipelineRig.settle(2000);
        assertEquals(0, rig.received("579|001|07|033"));
        assertEquals(0, rig.received("579|001|02|033"));

        // the delay of the config (one minute) passes
        PipelineRig.await(() -> rig.received("579|001|07|033") == 1 && rig.received("579|001|02|033") == 1, 60);
        for (AnalyticsServer.Received r : rig.server.getReceived()) {
            assertEquals(r.eventId.equals("579|001|07|033") ? "reportTraceDelay" : "reportSingleDelay", r.report);
        }
    }
}
