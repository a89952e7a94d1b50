/*
 * Handles a tap on a bus card page. A card without an aid opens the generic bus card page. A card
 * with an aid opens the wallet's card list for that aid through a deep-link URI, then broadcasts a
 * click event to the widget package.
 */
package app.widget.buscard;

import app.util.text.StringUtils;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

public class CardClickListener implements View.OnClickListener {
    public final BusCardPagerAdapter adapter;
    public final WidgetBusCardInfo cardInfo;

    public CardClickListener(BusCardPagerAdapter adapter, WidgetBusCardInfo cardInfo) {
        this.adapter = adapter;
        this.cardInfo = cardInfo;
    }

    @Override
    public void onClick(View v) {
        CompatUtils.logDebug("MyPagerAdapter", StringUtils.newBuilder("main_root_layout setOnClickListener aid").append(cardInfo.aid).toString());

        // TextUtils.isEmpty treats both a null aid and an empty aid as no aid.
        if (TextUtils.isEmpty(cardInfo.aid)) {
            CompatUtils.openBusCardPage(adapter.context, v);
        } else {
            Context context = adapter.context;
            String aid = cardInfo.aid;
            // A null adapter context is only logged; no intent is sent.
            if (context == null) {
                CompatUtils.logDebug("Utils", "Context is null!");
            } else {
                try {
                    CompatUtils.logVerbose("Utils", "skipCardListActivity aid : " + aid + ", " + context.getPackageName());
                    // Deep link into the wallet's bus card list
                    Intent intent = new Intent();
                    // NEW_TASK is needed to start an activity from a non-activity context such as
                    // a widget.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("vivowallet");
                    builder.authority("com.vivo.wallet");
                    builder.path("/nfcbus/cardlistactivity");
                    builder.appendQueryParameter("source", "com.vivo.browser");
                    builder.appendQueryParameter("page", "com.vivo.pay.buscard.activity.CardListActivity");
                    builder.appendQueryParameter("f_spm", "7_58_2_1_264_20210810");
                    builder.appendQueryParameter("bf", "1");
                    builder.appendQueryParameter("ig", "1");
                    builder.appendQueryParameter("deep_link_green", "1");
                    // The card's aid is the last query parameter and tells the target which card
                    // to list.
                    builder.appendQueryParameter("aid", aid);
                    intent.setData(builder.build());
                    CompatUtils.startActivity(context, intent, v);
                    // The broadcast is sent only after startActivity returns without throwing; it
                    // is limited to the widget package and carries a click data point.
                    Intent broadcast = new Intent();
                    broadcast.setPackage("com.vivo.ese.widget");
                    broadcast.setAction("com.vivo.wallet.nfc.bus.update.widget");
                    broadcast.putExtra("key_data_points", "value_widget_click");
                    context.sendBroadcast(broadcast);
                } catch (Exception e) {
                    CompatUtils.logVerbose("Utils", StringUtils.newBuilder("Exception: ").append(e.getMessage()).toString());
                }
            }
        }
    }
}
