package app.widget.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.widget.compat.CompatUtils;

/**
 * Reads one string from the queryAddress content URI and hands it to callback. The query and the
 * read run inside the c.a.a.b.b_2 chain built below.
 */
public class AddressViewDataHandler {

    public AddressCallback callback;
    public Cursor cursor;

    /**
     * callback gets the value read from column 0, or "" on the error path. When callback is null,
     * the result is dropped.
     */
    public void loadAddress(Context context) {

        Uri uri = Uri.parse("content://com.vivo.pay.nfc/queryAddress");
        ContentResolver resolver = context.getContentResolver();


        c.a.a.b.b_2.a(new c.a.a.b.d_2<String>() {
            @Override
            public final void a(c.a.a.b.c_2<String> emitter) {
                c.a.a.f.e.a.b_2.a_2<String> observer = (c.a.a.f.e.a.b_2.a_2) emitter;
                if (!observer.a()) {
                    String result = "";
                    // cursor is a field, so a cursor left open by an earlier call is reused
                    // instead of querying again.
                    if (cursor == null) {
                        cursor = resolver.query(uri, null, "immediately_get_config", null, null);
                    }
                    if (cursor != null) {
                        try {
                            // Each row overwrites result, so only the last row counts. Zero rows,
                            // or a failed read, leave "".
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

                    // Closing and nulling the cursor here makes the next call run a fresh query.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    observer.c(result);
                }
            }
        }).f(c.a.a.g.a_2.a).b(c.a.a.a.b.a_2.b()).c(new c.a.a.e.b_2() {
            @Override
            public void a(Object o) {
                String s = (String) o;
                CompatUtils.logDebug("AddressViewDataHandler", "accept: success \uff1a");
                if (callback != null) {
                    callback.fetchAddressData(s);
                }
            }

        }, new c.a.a.e.b_2() {
            @Override
            public void a(Object o) {
                Throwable throwable = (Throwable) o;
                CompatUtils.logDebug("AddressViewDataHandler", "accept: error :" + throwable.getMessage());
                if (callback != null) {
                    callback.fetchAddressData("");
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        });
    }

    public interface AddressCallback {
        void fetchAddressData(String address);
    }
}
