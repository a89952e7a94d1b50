package com.vivo.ese.widget;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.vivo.ese.widget.view.CustomWidgetRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the wallet's widget permission is read on each refresh and stored for the reports. */
@RunWith(RobolectricTestRunner.class)
public class WalletPermissionTest {

    @Test
    public void permissionIsReadOnEachRefreshAndStored() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", WidgetRefreshTest.CARD1);
        CustomWidgetRootView root = host.addWidget();
        assertEquals("1", host.pref("key_sp_upload_nfc_widget_data_report"));
        assertEquals(true, root.mVivoWalletPermissionHandler.nfcPermission);

        // An answer other than "1", here none at all, takes the permission away.
        host.setWallet("address=Shenzhen", WidgetRefreshTest.CARD1);
        host.broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget"));
        WidgetTestHost.activate(root);

        assertEquals("0", host.pref("key_sp_upload_nfc_widget_data_report"));
        assertEquals(false, root.mVivoWalletPermissionHandler.busPermission);
    }
}
