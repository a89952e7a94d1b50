/*
 * Reads one string from a content provider on an RxJava IO thread and delivers it to
 * addressCallback on the Android main thread. Each loadAddress call builds a new chain. The
 * subscribe body queries the URI, keeps the first column of the last row, closes the cursor and
 * emits the string. The success consumer forwards that string, and the error consumer forwards an
 * empty string instead.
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
import android.database.Cursor;
import android.net.Uri;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

/**
 * Reads one string from the queryAddress content URI and hands it to callback. The query and the
 * read run inside the Observable chain built below.
 */
public class AddressViewDataHandler {

    /**
     * Read on the main thread only when a result arrives; when it is null, the result is dropped
     * after logging.
     */
    public AddressCallback addressCallback;

    public void loadAddress(Context context) {

        Uri uri = Uri.parse("content://com.vivo.pay.nfc/queryAddress");
        ContentResolver resolver = context.getContentResolver();


        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public final void subscribe(ObservableEmitter<String> emitter) {
                // A disposed emitter skips the query, so no callback runs for that load.
                if (!emitter.isDisposed()) {
                    String result = "";
                    // Each run queries and closes its own cursor, so two runs of this handler
                    // never share one.
                    Cursor cursor = resolver.query(uri, null, "immediately_get_config", null, null);
                    if (cursor != null) {
                        try {
                            // Each row overwrites result, so the last row wins: rows "A" then "B"
                            // give "B". A cursor with no rows leaves the empty string.
                            while (cursor.moveToNext()) {
                                result = cursor.getString(0);
                            }
                        } catch(IllegalArgumentException e) {
                            CompatUtils.logDebug("AddressViewDataHandler", "IllegalArgumentException: " + e.getMessage());
                        } catch (Exception e) {
                            CompatUtils.logDebug("AddressViewDataHandler", "Exception: " + e.getMessage());
                        }
                    } else {
                        CompatUtils.logDebug("AddressViewDataHandler", "cursor is null!");
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                    emitter.onNext(result);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                String s = (String) o;
                CompatUtils.logDebug("AddressViewDataHandler", "accept: success \uff1a");
                if (addressCallback != null) {
                    addressCallback.fetchAddressData(s);
                }
            }

        }, new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Errors reach callers as an empty string, the same value a cursor with no rows
                // gives, so the two cases look alike to them.
                Throwable throwable = (Throwable) o;
                CompatUtils.logDebug("AddressViewDataHandler", "accept: error :" + throwable.getMessage());
                if (addressCallback != null) {
                    addressCallback.fetchAddressData("");
                }
            }
        });
    }

    public interface AddressCallback {
        void fetchAddressData(String address);
    }
}
