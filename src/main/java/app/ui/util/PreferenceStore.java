/*
 * Wraps one private SharedPreferences file as a lazily created, process-wide singleton that reuses
 * a single Editor for every write.
 */
package app.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    public volatile static PreferenceStore instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PreferenceStore(Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The Context from the first non-null call builds the instance, and later contexts are
     * ignored. A null context returns null even when an instance already exists.
     */
    public static PreferenceStore getInstance(Context context) {
        if (context == null) {
            return null;
        }
        // This double-checked locking relies on instance being volatile.
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore(context, "nfc_widget_common");
                }
            }
        }
        return instance;
    }

    public long getLong(String key, long defValue) {
        if (prefs == null) {
            return defValue;
        }
        return prefs.getLong(key, defValue);
    }

    public boolean putLong(String key, long value) {
        if (editor == null) {
            return false;
        }
        editor.putLong(key, value);
        // apply writes asynchronously, so true means the change was queued, not that it reached
        // disk.
        editor.apply();
        return true;
    }

    public boolean putString(String key, String value) {
        if (editor == null) {
            return false;
        }
        editor.putString(key, value);
        editor.apply();
        return true;
    }

    public boolean putBoolean(String key, boolean value) {
        if (editor == null) {
            return false;
        }
        editor.putBoolean(key, value);
        editor.apply();
        return true;
    }
}
