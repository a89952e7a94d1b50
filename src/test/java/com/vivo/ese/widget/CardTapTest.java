/*
 * Clicks a page, reads the next started activity from the app's shadow to check the wallet URI,
 * and checks the last broadcast for the click report. A card with aid "A01" opens the card list
 * with that aid. A card with an empty aid, and the add-card page shown once the wallet has no
 * cards, open the select-card page.
 */
package com.vivo.ese.widget;

import static com.vivo.ese.widget.WidgetTestHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.vivo.ese.widget.view.CustomWidgetRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 5: taps on a card page and on the add-card page open the wallet and report the click. */
@RunWith(RobolectricTestRunner.class)
public class CardTapTest {

    @Test
    public void cardPageOpensTheWalletCardListForItsAid() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", WidgetRefreshTest.CARD1);
        CustomWidgetRootView root = host.addWidget();

        // Page 0 is the single card: Shenzhen is covered, so no add-card page comes first.
        page(root, 0).performClick();

        Uri uri = shadowOf(host.app).getNextStartedActivity().getData();
        assertEquals("vivowallet", uri.getScheme());
        assertEquals("/nfcbus/cardlistactivity", uri.getPath());
        assertEquals("A01", uri.getQueryParameter("aid"));
        assertEquals("value_widget_click", lastClickReport(host));
    }

    @Test
    public void addCardPageAndACardWithoutAidOpenTheSelectCardPage() throws Exception {
        // The first field is empty, giving a card with no aid.
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1",
                "card=|1|Unnamed card|800|Shenzhen");
        CustomWidgetRootView root = host.addWidget();

        page(root, 0).performClick();
        assertEquals("/nfc/selectbuscardactivity", shadowOf(host.app).getNextStartedActivity().getData().getPath());
        // A card without an aid reports a different click value from a card with one.
        assertEquals("value_widget_click_select_card", lastClickReport(host));

        // The wallet now answers with no cards; the update broadcast and the activation make the
        // widget reload, so page 0 becomes the add-card page.
        host.setWallet("address=Shenzhen", "permission=1");
        host.broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget"));
        WidgetTestHost.activate(root);
        page(root, 0).performClick();
        assertEquals("/nfc/selectbuscardactivity", shadowOf(host.app).getNextStartedActivity().getData().getPath());
    }

    /**
     * Returns the "key_data_points" extra of the most recent broadcast after checking that it is
     * the widget update action addressed to the widget's own package; fails when nothing was
     * broadcast.
     */
    private static String lastClickReport(WidgetTestHost host) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertTrue(sent.size() > 0);
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.vivo.wallet.nfc.bus.update.widget", last.getAction());
        assertEquals("com.vivo.ese.widget", last.getPackage());
        return last.getStringExtra("key_data_points");
    }
}
