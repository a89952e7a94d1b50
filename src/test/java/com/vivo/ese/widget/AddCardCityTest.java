/*
 * Builds a host whose wallet answers with an address, permission "1" and one card for Shenzhen,
 * adds the widget and activates it twice. It then compares the stored locality and the pager's
 * page count. A city no card covers gets the add-card page at index 0 ahead of the card; a city
 * the card covers gets only the card page.
 */
package com.vivo.ese.widget;

import static com.vivo.ese.widget.WidgetTestHost.activate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.vivo.ese.widget.view.CustomWidgetRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the wallet's address decides the add-card page; the locality is stored. */
@RunWith(RobolectricTestRunner.class)
public class AddCardCityTest {

    @Test
    public void cityNotCoveredByACardGetsTheAddCardPageFirst() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Beijing", "permission=1",
                "card=A01|1|Shenzhen Tong|1500|Shenzhen");
        CustomWidgetRootView root = host.addWidget();
        activate(root);
        // Within two minutes of the last card read the widget refreshes the location instead.
        activate(root);
        // Waits 3 s for the work the second activation started before prefs and views are read.
        WidgetTestHost.settle(3000);

        assertEquals("Beijing", host.pref("key_locality"));
        // Two pages for Beijing: the add-card page at index 0, then the one Shenzhen card at index
        // 1.
        assertEquals(2, root.mViewPager.getAdapter().getCount());
        assertNotNull(WidgetTestHost.page(root, 0).findViewById(R.id.tv_add_card));
        assertEquals("Shenzhen Tong", WidgetTestHost.text(root, 1, R.id.tv_card_name));
    }

    @Test
    public void cityCoveredByEveryCardShowsNoAddCardPage() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1",
                "card=A01|1|Shenzhen Tong|1500|Shenzhen");
        CustomWidgetRootView root = host.addWidget();
        activate(root);
        activate(root);
        WidgetTestHost.settle(3000);

        assertEquals("Shenzhen", host.pref("key_locality"));
        // One page only: the card's city equals the wallet's address, so no add-card page is
        // added.
        assertEquals(1, root.mViewPager.getAdapter().getCount());
    }
}
