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
 * Job 5, the widget's event reports: a click event (reportEvent) goes to the analytics server at
 * once on the trace path, while a delay event (reportDelayEvent) is held for the next batch.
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
    public void clickIsSentAtOnceAndDelayEventWaits() throws Exception {
        rig.startServer().startSdk(true);

        CompatUtils.reportDelayEvent("579|001|02|033", Collections.singletonMap("k", "v"), 1);
        CompatUtils.reportEvent("579|001|07|033", Collections.singletonMap("click_pos", "1"), 1);

        PipelineRig.await(() -> rig.received("579|001|07|033") == 1, 20);
        for (AnalyticsServer.Received r : rig.server.getReceived()) {
            if (r.eventId.equals("579|001|07|033")) {
                assertEquals("reportTraceImd", r.report);
            }
        }
        assertEquals(0, rig.received("579|001|02|033"));
    }
}
