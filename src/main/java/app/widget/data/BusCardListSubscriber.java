package app.widget.data;

import android.content.Context;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

import java.util.ArrayList;
import java.util.List;

import app.ui.util.PreferenceStore;
import app.widget.compat.CompatUtils;
import app.widget.db.BusCardDbHelper;

/**
 * Emits cachedList, or an empty list when it is null. A null cachedList also clears the installed
 * cards in the database before emitting.
 */
public class BusCardListSubscriber implements c.a.a.b.d_2<List<WidgetBusCardInfo>> {
    public final List cachedList;
    public final Context context;

    public BusCardListSubscriber(BusCardInfoDataHandler handler, List cachedList, Context context) {
        this.cachedList = cachedList;
        this.context = context;
    }

    @Override
    public void a(c.a.a.b.c_2<List<WidgetBusCardInfo>> emitter) {
        c.a.a.f.e.a.b_2.a_2<List<WidgetBusCardInfo>> observer = (c.a.a.f.e.a.b_2.a_2) emitter;
        if (observer.a()) {
            return;
        }
        List<WidgetBusCardInfo> list = new ArrayList<>();
        if (cachedList == null) {
            CompatUtils.logError("BusCardInfoDataHandler", "fetchVivoWalletData cursor is null, ues cache data!!!");
            BusCardDbHelper.getInstance(context).clearInstallCards();
        }
        List cached = cachedList;
        if (cached == null) {
            CompatUtils.logDebug("BusCardInfoDataHandler", "Result is null!!!");
            cached = new ArrayList();
        }
        // Any empty result, whether passed in or put in place of null, blanks the "key_locality"
        // preference.
        if (cached.size() == 0) {
            CompatUtils.logWarn("BusCardInfoDataHandler", "Size is null.");
            if (context != null) {
                PreferenceStore instance = PreferenceStore.getInstance(context);
                if (instance != null) {
                    instance.putString("key_locality", "");
                }
            }
        }
        observer.c((List<WidgetBusCardInfo>) cached);
    }
}
