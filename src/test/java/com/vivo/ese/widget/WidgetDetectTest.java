/*
 * Adds one widget view and checks that the DetectManager singleton has set up its detector, holds
 * its parameters and lists the view's tag. Removing every view from the host's home container must
 * undo all three.
 */
package com.vivo.ese.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.detect.view.DetectManager;
import app.detect.view.SystemUtils;

import com.vivo.ese.widget.view.CustomWidgetRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the shared detector is set up by the first widget view and torn down by the last. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDetectTest {

    @Test
    public void detectorFollowsTheWidgetViews() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1");
        CustomWidgetRootView root = host.addWidget();
        DetectManager manager = DetectManager.InstanceHolder.instance;

        assertTrue(manager.hasInitDetector);
        assertNotNull(manager.detectParam);
        assertTrue(manager.reportedTags.contains(SystemUtils.viewTag(root)));

        // This removes the only widget view, making it the last one, so teardown is expected right
        // here.
        host.home.removeAllViews();

        assertFalse(manager.hasInitDetector);
        assertNull(manager.detectParam);
        assertTrue(manager.reportedTags.isEmpty());
    }
}
