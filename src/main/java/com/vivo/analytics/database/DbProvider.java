package com.vivo.analytics.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps one kind of row object to and from the columns of its table.
 */
public interface DbProvider<T> {

    ContentValues toValues(T item);

    /**
     * Builds an object from the cursor's current row.
     */
    T fromCursor(Cursor cursor);

    interface Provider {
        DbProvider provide();
    }
}
