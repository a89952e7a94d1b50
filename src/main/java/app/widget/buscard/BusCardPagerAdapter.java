package app.widget.buscard;

import app.util.text.StringUtils;
import app.widget.adapter.ObservableAdapter;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ui.util.BalanceAnimationUtils;

import com.torviria.widget.motiontext.VMotionNumberTextView;
import com.vivo.ese.widget.R;
import com.vivo.ese.widget.bean.WidgetBusCardInfo;

import java.util.ArrayList;
import java.util.List;

public class BusCardPagerAdapter extends ObservableAdapter {
    public long lastUpdateTime;
    public long lastRefreshTime;
    public long startTime;
    public boolean loaded;
    public String pendingAid;

    public List<WidgetBusCardInfo> cardList = new ArrayList<>();
    public Context context;

    // Set by the root view before setAdapter: the card whose balance dropped after a swipe (aid),
    // the amount spent and the balances before and after, all in cents.
    public boolean isPlayAnimation;
    public String changeBalanceAid;
    public long consumption;
    public long oldBalance;
    public long newBalance;

    public BusCardPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return cardList != null ? cardList.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are built again on notifyDataSetChanged, so a night-mode or theme change shows at once.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The add-card page (cardType "-1") opens the wallet's select-card page; a card page shows the
     * card name and the balance (cents as money) and opens the wallet's card list for its aid.
     * The page of the card whose balance dropped rolls its balance from old to new once, with the
     * amount spent shown in place of the card name for a moment.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WidgetBusCardInfo card = getCard(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean night = Settings.System.getInt(context.getContentResolver(), "vivo_nightmode_used", 0) == 1;
        int textColor = ContextCompat.getColor(context, night ? R.color.bus_card_text_night : R.color.bus_card_text);
        int subTextColor = ContextCompat.getColor(context,
                night ? R.color.bus_card_sub_text_night : R.color.bus_card_sub_text);
        RelativeLayout page;
        if (card == null || "-1".equals(card.cardType)) {
            page = (RelativeLayout) inflater.inflate(R.layout.widget_bus_add_card_item, container, false);
            ((TextView) page.findViewById(R.id.tv_add_card)).setTextColor(textColor);
            ((TextView) page.findViewById(R.id.tv_add_card_hint)).setTextColor(subTextColor);
            page.setOnClickListener(new PagerClickListener(this));
        } else {
            page = (RelativeLayout) inflater.inflate(R.layout.widget_bus_card_item, container, false);
            TextView tvCardName = page.findViewById(R.id.tv_card_name);
            VMotionNumberTextView tvBalance = page.findViewById(R.id.tv_balance);
            tvBalance.setTextColor(textColor);
            tvCardName.setTextColor(subTextColor);
            tvCardName.setText(card.cardName);
            if (isPlayAnimation && card.aid != null && card.aid.equals(changeBalanceAid)) {
                isPlayAnimation = false;
                String oldText = CompatUtils.formatAmount(String.valueOf(oldBalance));
                String newText = CompatUtils.formatAmount(String.valueOf(newBalance));
                String consumptionText = "-" + CompatUtils.formatAmount(String.valueOf(consumption));
                tvBalance.setText(oldText);
                BalanceAnimationUtils.startBalanceUpdateAnim(tvBalance, tvCardName, oldText, newText,
                        consumptionText, card.cardName);
            } else {
                tvBalance.setText(CompatUtils.formatAmount(card.balace));
            }
            page.setOnClickListener(new CardClickListener(this, card));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object view) {
        // Every item view must be a RelativeLayout, otherwise this cast throws ClassCastException.
        parent.removeView((RelativeLayout) view);
    }

    public WidgetBusCardInfo getCard(int index) {
        if (cardList == null) return null;
        // Callers get null on any miss, whether the list is null, the index is past the end or the
        // lookup throws.
        if (cardList.size() < index) return null;

        try {
            return cardList.get(index);
        } catch (IndexOutOfBoundsException e) {
            CompatUtils.logDebug("MyPagerAdapter", StringUtils.newBuilder("IndexOutOfBoundsException: ").append(e.getMessage()).toString());
        } catch (Exception e) {
            CompatUtils.logDebug("MyPagerAdapter", StringUtils.newBuilder("Exception: ").append(e.getMessage()).toString());
        }

        return null;
    }

    /**
     * A card whose cardType is "-1" counts as a placeholder; null entries are skipped.
     */
    public boolean hasPlaceholderCard() {
        if (cardList == null) return false;

        for (int i = 0; i < cardList.size(); i++) {
            WidgetBusCardInfo card = cardList.get(i);
            if (card != null && "-1".equals(card.cardType)) {
                return true;
            }
        }
        return false;
    }
}
