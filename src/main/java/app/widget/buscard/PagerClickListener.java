/*
 * Opens the bus card page with the adapter's context on any tap; the add-card page of
 * BusCardPagerAdapter uses it.
 */
package app.widget.buscard;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

import android.view.View;

public class PagerClickListener implements View.OnClickListener {
    public final BusCardPagerAdapter adapter;

    public PagerClickListener(BusCardPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CompatUtils.openBusCardPage(adapter.context, v);
    }
}
