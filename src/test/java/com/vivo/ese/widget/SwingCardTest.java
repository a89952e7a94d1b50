/*
 * Starts the widget with two cards, lowers the wallet's balance for card "A01", then sends the
 * swing broadcast with that aid. The widget re-reads the cards, selects A01's page, takes the
 * spend as A01's cached old balance minus its new one, and shows it as a negative amount in the
 * name field. About four seconds later the page goes back to the card name and the new balance
 * with a glow span. A swing with no aid must not query the wallet at all.
 */
package com.vivo.ese.widget;

import static com.vivo.ese.widget.WidgetTestHost.settle;
import static com.vivo.ese.widget.WidgetTestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;

import app.text.span.GlowingSpanHolder;

import com.vivo.ese.widget.view.CustomWidgetRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.wallet.WalletProvider;

/** Job 4: a card used at a gate rolls its balance from old to new and shows the amount spent. */
@RunWith(RobolectricTestRunner.class)
public class SwingCardTest {
    /**
     * The action of the broadcast sent when a card is used at a gate; its "instanceId" extra
     * carries the card's aid.
     */
    static final String SWING = "com.vivo.wallet.nfc.bus.update.widget.swing.card";

    @Test
    public void swipedCardRollsItsBalanceAndShowsTheAmountSpent() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1",
                WidgetRefreshTest.CARD1, WidgetRefreshTest.CARD2);
        CustomWidgetRootView root = host.addWidget();
        // Page 1 is selected first, so the later jump to page 0 shows the widget moved to the
        // swiped card.
        root.mViewPager.setCurrentItem(1);
        // Only A01's balance changes, from 1500 to 1300; the wallet keeps the same card order.
        host.setWallet("address=Shenzhen", "permission=1",
                WidgetRefreshTest.CARD1.replace("1500", "1300"), WidgetRefreshTest.CARD2);

        host.broadcast(new Intent(SWING).putExtra("instanceId", "A01"));
        settle(500);

        assertEquals(0, root.mViewPager.getCurrentItem());
        // Worked example: 1500 - 1300 = 200, shown as "-2.00" because balances are kept in
        // hundredths.
        assertEquals(200, root.mPagerAdapter.consumption);
        assertEquals("-2.00", text(root, 0, R.id.tv_card_name));
        // After 4 s more the spend text has given way to the card name, and the new balance 1300
        // shows as "13.00".
        settle(4000);
        assertEquals("Shenzhen Tong", text(root, 0, R.id.tv_card_name));
        assertEquals("13.00", text(root, 0, R.id.tv_balance));
        CharSequence balance = ((android.widget.TextView) WidgetTestHost.page(root, 0)
                .findViewById(R.id.tv_balance)).getText();
        assertTrue(((Spanned) balance).getSpans(0, balance.length(),
                GlowingSpanHolder.GlowTextSpan.class).length > 0);
    }

    @Test
    public void swipedCardIsComparedWithItsOwnCachedBalanceWhenTheOrderChanged() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1",
                WidgetRefreshTest.CARD1, WidgetRefreshTest.CARD2);
        CustomWidgetRootView root = host.addWidget();
        // The wallet now lists A01 second, so the spend must come from A01's own cached 1500 and
        // not from the card cached at the same index.
        host.setWallet("address=Shenzhen", "permission=1",
                WidgetRefreshTest.CARD2, WidgetRefreshTest.CARD1.replace("1500", "1300"));

        host.broadcast(new Intent(SWING).putExtra("instanceId", "A01"));
        settle(500);

        // A01 sits at index 1 after the reload, so that page is selected and shows "-2.00".
        assertEquals(1, root.mViewPager.getCurrentItem());
        assertEquals(200, root.mPagerAdapter.consumption);
        assertEquals("-2.00", text(root, 1, R.id.tv_card_name));
    }

    @Test
    public void swingWithoutAnAidReadsNothing() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", WidgetRefreshTest.CARD1);
        host.addWidget();
        // Queries made while adding the widget are cleared, under the same lock the later check
        // takes, so only queries caused by the swing can remain.
        synchronized (WalletProvider.queries) {
            WalletProvider.queries.clear();
        }

        host.broadcast(new Intent(SWING));
        settle(1000);

        synchronized (WalletProvider.queries) {
            List<String> queries = WalletProvider.queries;
            assertTrue(queries.toString(), queries.isEmpty());
        }
    }
}
