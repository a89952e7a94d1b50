package app.widget.buscard;

import app.util.text.StringUtils;
import app.widget.adapter.ObservableAdapter;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

import java.util.ArrayList;
import java.util.List;

public class BusCardPagerAdapter extends ObservableAdapter {
    public long lastUpdateTime;
    public long lastRefreshTime;
    public long startTime;
    public boolean loaded;
    public String pendingAid;

    public List<WidgetBusCardInfo> cards = new ArrayList<>();
    public Context context;

    public BusCardPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return cards != null ? cards.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object view) {
        // Every item view must be a RelativeLayout, otherwise this cast throws ClassCastException.
        parent.removeView((RelativeLayout) view);
    }

    public WidgetBusCardInfo getCard(int index) {
        if (cards == null) return null;
        // Callers get null on any miss, whether the list is null, the index is past the end or the
        // lookup throws.
        if (cards.size() < index) return null;

        try {
            return cards.get(index);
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
        if (cards == null) return false;

        for (int i = 0; i < cards.size(); i++) {
            WidgetBusCardInfo card = cards.get(i);
            if (card != null && "-1".equals(card.cardType)) {
                return true;
            }
        }
        return false;
    }
}
