/*
 * Robolectric tests that build a WidgetTestHost from wallet lines, add one widget through it, and
 * then read the widget's pager, its page texts, its indicator dots, the widget_bus table and a
 * shared preference. Refresh checks send the broadcast and then call activate, so each assertion
 * runs after a later activation, not straight after the broadcast. Each test builds its own host,
 * and the host clears the preference store and database helper singletons first.
 */
package com.vivo.ese.widget;

import static com.vivo.ese.widget.WidgetTestHost.activate;
import static com.vivo.ese.widget.WidgetTestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import app.widget.db.BusCardDbHelper;

import com.vivo.ese.widget.view.CustomWidgetRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: a widget added, and the wallet's refresh broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    /**
     * The first field is the aid and the fourth the balance in cents, as the asserts show: 1500 is
     * cached as 1500 and shown as "15.00".
     */
    static final String CARD1 = "card=A01|1|Shenzhen Tong|1500|Shenzhen";
    /**
     * Its 3250 cents show as "32.50" on the second page.
     */
    static final String CARD2 = "card=A02|2|Lingnan Pass|3250|Guangzhou,Shenzhen";

    @Test
    public void addedWidgetShowsOnePagePerCardAndCachesThem() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", CARD1, CARD2);
        CustomWidgetRootView root = host.addWidget();

        // Two card lines give two pages.
        assertEquals(2, root.mViewPager.getAdapter().getCount());
        assertEquals("Shenzhen Tong", text(root, 0, R.id.tv_card_name));
        assertEquals("15.00", text(root, 0, R.id.tv_balance));
        assertEquals("32.50", text(root, 1, R.id.tv_balance));
        // One dot per card page in ll_container.
        assertEquals(2, root.ll_container.getChildCount());
        // The cache is read straight from the database helper singleton, and ordering by aid puts
        // A01 first.
        try (Cursor cursor = BusCardDbHelper.getInstance(host.app).getReadableDatabase()
                .rawQuery("select aid, balance from widget_bus order by aid", null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("A01", cursor.getString(0));
            assertEquals(1500, cursor.getInt(1));
        }
    }

    @Test
    public void refreshBroadcastReloadsOnNextActivationAndKeepsThePage() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", CARD1, CARD2);
        CustomWidgetRootView root = host.addWidget();
        // The second page is chosen before the refresh so the test can check that the reload keeps
        // the position.
        root.mViewPager.setCurrentItem(1);
        // Only the wallet file changes here, lowering A01 from 1500 to 900 cents, so the old 15.00
        // stays shown until the widget reloads.
        host.setWallet("address=Shenzhen", "permission=1", CARD1.replace("1500", "900"), CARD2);

        host.broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget"));
        activate(root);

        // The page index stays 1 although the pages were rebuilt.
        assertEquals(1, root.mViewPager.getCurrentItem());
        assertEquals("9.00", text(root, 0, R.id.tv_balance));
    }

    @Test
    public void widgetDetachedWhileLoadingStillReloadsAfterReattaching() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", CARD1, CARD2);
        CustomWidgetRootView root = host.addWidget();
        host.broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget"));
        // An activation followed by only 100 ms of settling leaves its work unfinished when the
        // host view is detached and attached again.
        root.onWidgetStateChange(10, new Bundle());
        WidgetTestHost.settle(100);
        View hostView = host.home.getChildAt(0);
        host.home.removeView(hostView);
        host.home.addView(hostView);
        WidgetTestHost.settle(1500);
        // The new data after the interrupted work must still reach the widget; if the widget
        // stayed stuck, the page would keep "15.00".
        host.setWallet("address=Shenzhen", "permission=1", CARD1.replace("1500", "900"), CARD2);

        host.broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget"));
        activate(root);

        assertEquals("9.00", text(root, 0, R.id.tv_balance));
    }

    @Test
    public void noCardsLeavesOnlyTheAddCardPageAndNoDots() throws Exception {
        // No card lines at all.
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1");
        CustomWidgetRootView root = host.addWidget();

        // The only page is the add-card page.
        assertEquals(1, root.mViewPager.getAdapter().getCount());
        assertNotNull(WidgetTestHost.page(root, 0).findViewById(R.id.tv_add_card));
        assertEquals(0, root.ll_container.getChildCount());
        // The default of true means this passes only if key_have_card was actually written as
        // false.
        assertFalse(host.app.getSharedPreferences("nfc_widget_common", 0).getBoolean("key_have_card", true));
    }
}
