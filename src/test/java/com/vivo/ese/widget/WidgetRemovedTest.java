/*
 * Robolectric tests of CustomWidget's onDeleted and onDisabled calls. The first test checks that a
 * deleted widget's update-time key is removed while another id's key stays. The second test checks
 * that the process is killed after onDisabled only when no widget view is left. ShadowProcess
 * records the kill, and the checks run after settling for 2500 ms.
 */
package com.vivo.ese.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Process;

import com.vivo.ese.widget.view.CustomWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Job 7: removing widgets drops their keys; the process ends once no widget is left. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRemovedTest {

    @Test
    public void deletedWidgetLosesItsKeyAndTheLastOneEndsTheProcess() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1");
        SharedPreferences prefs = host.app.getSharedPreferences("nfc_widget_common", 0);
        // The keys end in the widget id, so deleting id 7 must touch only the first key.
        prefs.edit().putLong("key_sp_initiative_updata_card_last_update_time_7", 1L)
                .putLong("key_sp_initiative_updata_card_last_update_time_8", 1L).commit();
        // Clears kills recorded earlier so wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();

        new CustomWidget().onDeleted(host.app, new int[]{7});
        new CustomWidget().onDisabled(host.app);
        // Pending work runs for 2500 ms before the checks.
        WidgetTestHost.settle(2500);

        assertFalse(prefs.contains("key_sp_initiative_updata_card_last_update_time_7"));
        assertTrue(prefs.contains("key_sp_initiative_updata_card_last_update_time_8"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void processStaysWhileAWidgetIsLeft() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1");
        // A widget still placed in the window is what must keep the process alive.
        host.addWidget();
        ShadowProcess.clearKilledProcesses();

        new CustomWidget().onDisabled(host.app);
        WidgetTestHost.settle(2500);

        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
