/*
 * Loads the bus card list for the widget from a content provider. getWalletData queries on an
 * RxJava IO thread, builds one WidgetBusCardInfo per row and delivers the list to
 * walletDataCallback on the main thread. A missing cursor and a failed chain both reach the
 * callback as null, while a cursor with no rows yields an empty list. Both null cases also report
 * an event when readUploadReportFlag returns "1". Calls that arrive too soon after lastRequestTime
 * are dropped before any query.
 */
package app.widget.data;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.vivo.ese.widget.bean.WidgetBusCardInfo;

import java.util.ArrayList;
import java.util.List;

import app.ui.util.PreferenceStore;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

public class BusWidgetViewDataHandler {

    /**
     * Read on the main thread when a result arrives; when it is null, the list is dropped.
     */
    public WidgetDataCallback walletDataCallback;
    /**
     * Assigned only when a call is skipped by the check below; the starting value of 0 lets the
     * first call through.
     */
    public long lastRequestTime = 0;

    public void getWalletData(Context context) {
        CompatUtils.logWarn("BusWidgetViewDataHandler", "getVivoWalletData--->");
        // Each call has its own flag, so a later call cannot reset it before this call's success
        // handler reads it. It is set only when the query returns no cursor, and the success
        // handler reads it to turn the result into null.
        final boolean[] isCursorNull = {false};

        long currentTime = System.currentTimeMillis();
        // Example: with lastRequestTime at 5000, a call at 5600 gives 600 < 1000, so the call is
        // skipped and lastRequestTime becomes 5600. A call at 6700 then passes.
        if (currentTime - lastRequestTime < 1000) {
            lastRequestTime = currentTime;
            CompatUtils.logDebug("BusWidgetViewDataHandler", "Stop perform getVivoWalletData!!!");
            return;
        }
        Uri uri = Uri.parse("content://com.vivo.pay.nfc/queryBusCards");
        ContentResolver resolver = context.getContentResolver();


        Observable.create(new ObservableOnSubscribe<List<WidgetBusCardInfo>>() {
            @Override
            public final void subscribe(ObservableEmitter<List<WidgetBusCardInfo>> emitter) {
                // A disposed emitter emits nothing, so neither consumer runs for this call.
                if (emitter.isDisposed()) {
                    return;
                }
                List<WidgetBusCardInfo> list = new ArrayList<>();
                // Each run queries with the selection "immediately_get_data" into its own cursor,
                // so two runs of this handler never share one.
                Cursor cursor = resolver.query(uri, null, "immediately_get_data", null, null);
                if (cursor != null) {
                    try {
                        // Columns 0 to 4 map in order to aid, cardType, cardName, balace and
                        // sptCities, and every value is read as a string.
                        while (cursor.moveToNext()){
                            CompatUtils.logWarn("BusWidgetViewDataHandler",
                                    "query : " + ", aid: " + cursor.getString(0) +
                                            ", type: " + cursor.getString(1) + ", name: " + cursor.getString(2) + ", balance: " + cursor.getString(3)
                                    + " , sptCity: "+cursor.getString(4));
                            WidgetBusCardInfo busCardInfo = new WidgetBusCardInfo();
                            busCardInfo.aid = cursor.getString(0);
                            busCardInfo.cardType = cursor.getString(1);
                            busCardInfo.cardName = cursor.getString(2);
                            busCardInfo.balace = cursor.getString(3);
                            busCardInfo.sptCities = cursor.getString(4);
                            list.add(busCardInfo);
                        }
                    } catch (IllegalArgumentException e) {
                        CompatUtils.logDebug("BusWidgetViewDataHandler", "IllegalArgumentException: " + e.getMessage());
                    } catch (Exception e) {
                        CompatUtils.logDebug("BusWidgetViewDataHandler", "Exception: " + e.getMessage());
                    }
                } else {
                    CompatUtils.logDebug("BusWidgetViewDataHandler", "cursor is null!");
                    isCursorNull[0] = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Emitted even when empty. The success consumer tells a missing cursor from an
                // empty one only through isCursorNull.
                emitter.onNext(list);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Runs on the main thread because of observeOn, after the subscribe body has set
                // isCursorNull.
                List<WidgetBusCardInfo> list = (List) o;
                CompatUtils.logInfo("BusWidgetViewDataHandler", "accept success");
                if (walletDataCallback != null) {
                    CompatUtils.logInfo("BusWidgetViewDataHandler", "accept: mIsCursorNull: " + isCursorNull[0]);
                    List<WidgetBusCardInfo> cardList = list;
                    // The event is reported only when the stored flag is exactly "1"; the callback
                    // gets null either way.
                    if (isCursorNull[0]) {
                        String flag = readUploadReportFlag(BusWidgetViewDataHandler.this, context);
                        if (!TextUtils.isEmpty(flag) && flag.equals("1")) {
                            CompatUtils.reportFfpmEvent("10079_16", 3, 1, "", null);
                        }
                        cardList = null;
                    }
                    walletDataCallback.fetchVivoWalletData(cardList);
                }
            }

        }, new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                Throwable throwable = (Throwable) o;
                if (throwable != null) {
                    CompatUtils.logDebug("BusWidgetViewDataHandler", "accept: error :" + throwable.getMessage());
                }
                // The error path also delivers null.
                if (walletDataCallback != null) {
                    walletDataCallback.fetchVivoWalletData(null);
                }
                // The flag is read after the callback runs, and only the text "1" reports the
                // event.
                String flag = readUploadReportFlag(BusWidgetViewDataHandler.this, context);
                if (!TextUtils.isEmpty(flag) && flag.equals("1")) {
                    CompatUtils.reportFfpmEvent("10079_17", 3, 0, "", null);
                }
            }
        });
    }
    public interface WidgetDataCallback {
        void fetchVivoWalletData(List<WidgetBusCardInfo> result);
    }

    /**
     * Returns the stored report flag, or an empty string when the context, the store or its prefs
     * are null, or when reading throws.
     */
    public static String readUploadReportFlag(BusWidgetViewDataHandler handler, Context context) {
        String result = "";
        try {
            if (context != null) {
                PreferenceStore instance = PreferenceStore.getInstance(context);
                SharedPreferences sp = (instance == null) ? null : instance.prefs;
                if (sp != null) {
                    result = sp.getString("key_sp_upload_nfc_widget_data_report", "");
                }
            }
        } catch (Exception e) {
            CompatUtils.logError("BusWidgetViewDataHandler", "Exception: " + e.getMessage());
        }
        return result;
    }
}
