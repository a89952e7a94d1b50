/*
 * Source for the wallet permission Observable. On subscribe it queries uri with the selection
 * "immediately_get_config", keeps the first column of the last row, closes the cursor and emits
 * that string. It emits an empty string when there is no cursor or no row, or when a read fails
 * before any row.
 */
package app.widget.data;

import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableEmitter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.widget.compat.PopupWidgetCompat.CompatUtils;

public class WalletPermissionQuery implements ObservableOnSubscribe<String> {

    public final ContentResolver resolver;
    public final Uri uri;
    public final WalletPermissionManager manager;

    public WalletPermissionQuery(WalletPermissionManager manager, ContentResolver resolver, Uri uri) {
        this.manager = manager;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public final void subscribe(ObservableEmitter<String> emitter) {
        // A disposed emitter gets no query and no value.
        if (emitter.isDisposed()) {
            return;
        }
        String result = "";
        // Each run queries and closes its own cursor, so two runs for the same manager never
        // share one.
        Cursor cursor = resolver.query(uri, null, "immediately_get_config", null, null);
        if (cursor != null) {
            try {
                // Each row overwrites result, so rows "0" then "1" emit "1".
                while (cursor.moveToNext()) {
                    result = cursor.getString(0);
                }
            } catch(IllegalArgumentException e) {
                CompatUtils.logDebug("VivoWalletPermissionHandler", "IllegalArgumentException: " + e.getMessage());
            } catch (Exception e) {
                CompatUtils.logDebug("VivoWalletPermissionHandler", "Exception: " + e.getMessage());
            }
        } else {
            CompatUtils.logDebug("VivoWalletPermissionHandler", "cursor is null!");
        }

        if (cursor != null) {
            cursor.close();
        }
        emitter.onNext(result);
    }
}
