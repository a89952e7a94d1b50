package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.vivo.analytics.VivoTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job: when the app goes to the background the event caches are flushed into the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundFlushTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void goingToTheBackgroundStoresCachedEvents() throws Exception {
        rig.startServer().startSdk(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        VivoTracker.onDelayEvent(DelayEventTest.event("B01|001"));
        VivoTracker.onDelayEvent(DelayEventTest.event("B01|002"));

        // The SDK's clock stands still, so its timed flush does not run: the events stay cached.
        Thread.sleep(1500);
        assertEquals(0, rig.storedEvents(102, PipelineRig.APP_ID));

        activity.pause().stop();
        long end = System.currentTimeMillis() + 10000;
        while (rig.storedEvents(102, PipelineRig.APP_ID) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, rig.storedEvents(102, PipelineRig.APP_ID));
    }
}
