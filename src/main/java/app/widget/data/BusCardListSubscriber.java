/*
 * Source for the bus card Observable. It turns the wallet card list given at construction into one
 * emission, with side effects on the card database and the stored locality when that list is null
 * or empty.
 */
package app.widget.data;

import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableEmitter;

import android.content.Context;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

import java.util.ArrayList;
import java.util.List;

import app.ui.util.PreferenceStore;
import app.widget.compat.PopupWidgetCompat.CompatUtils;
import app.widget.db.BusCardDbHelper;

/**
 * Emits walletCards, or an empty list when it is null. A null walletCards also clears the installed
 * cards in the database before emitting.
 */
public class BusCardListSubscriber implements ObservableOnSubscribe<List<WidgetBusCardInfo>> {
    public final List walletCards;
    public final Context context;

    public BusCardListSubscriber(BusCardInfoDataHandler handler, List walletCards, Context context) {
        this.walletCards = walletCards;
        this.context = context;
    }

    @Override
    public void subscribe(ObservableEmitter<List<WidgetBusCardInfo>> emitter) {
        if (emitter.isDisposed()) {
            return;
        }
        List<WidgetBusCardInfo> list = new ArrayList<>();
        if (walletCards == null) {
            CompatUtils.logError("BusCardInfoDataHandler", "fetchVivoWalletData cursor is null, ues cache data!!!");
            BusCardDbHelper.getInstance(context).clearInstallCards();
        }
        List cards = walletCards;
        if (cards == null) {
            CompatUtils.logDebug("BusCardInfoDataHandler", "Result is null!!!");
            cards = new ArrayList();
        }
        // Reached both for an empty walletCards and for the null case above. For example, a null
        // walletCards clears the database and becomes an empty list, then key_locality is blanked
        // before an empty list is emitted.
        if (cards.size() == 0) {
            CompatUtils.logWarn("BusCardInfoDataHandler", "Size is null.");
            if (context != null) {
                PreferenceStore instance = PreferenceStore.getInstance(context);
                if (instance != null) {
                    instance.putString("key_locality", "");
                }
            }
        }
        // Unchecked cast with no per-element check, so an entry that is not a WidgetBusCardInfo
        // fails only where a consumer reads it.
        emitter.onNext((List<WidgetBusCardInfo>) cards);
    }
}
