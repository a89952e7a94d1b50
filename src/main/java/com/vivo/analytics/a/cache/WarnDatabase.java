/*
 * Runs the SQL for warn records against the helper's writable database. Each operation is a lambda
 * handed to a DbCall along with its name, TAG, the logger and a default value: the empty list, 0
 * or -1. The DataStore from the provider converts between records and rows in both directions.
 * queryByType binds every record it returns to this instance, which is what lets
 * StoredRecord.delete call deleteById on the right database.
 */
package com.vivo.analytics.a.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.database.CloseUtils;
import com.vivo.analytics.database.DbCall;
import com.vivo.analytics.database.DbHelper;
import com.vivo.analytics.internal.cache.CacheLogger;
import com.vivo.analytics.store.DataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's own warn records (table warn_record), read back by data type for the daily upload.
 */
public class WarnDatabase {
    public static final String TAG = "WarnDatabase";

    public final DbHelper helper;
    public final DataStore.Provider provider;
    public final CacheLogger logger;

    public WarnDatabase(DbHelper helper, DataStore.Provider provider, CacheLogger logger) {
        this.helper = helper;
        this.provider = provider;
        this.logger = logger;
    }

    /**
     * The provider's store is cast unchecked. queryByType, insert and insertAll all convert
     * records through it.
     */
    @SuppressWarnings("unchecked")
    private DataStore<StoredRecord> rows() {
        return (DataStore<StoredRecord>) provider.create();
    }

    private SQLiteDatabase db() {
        // Every operation uses the writable database, reads included.
        return helper.getWritableDatabase();
    }

    /**
     * Oldest first, at most limit records; each is bound to this database.
     */
    public DbCall<List<StoredRecord>> queryByType(final String dataType, final int limit) {
        return new DbCall<>("queryByType", TAG, Collections.<StoredRecord>emptyList(), logger, () -> {
            List<StoredRecord> records = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Filters by data type and sorts by _id ascending, so the oldest rows come first.
                // limit is passed as LIMIT text: a limit of 50 yields at most 50 rows.
                cursor = db().query(StoredRecord.TABLE, null, StoredRecord.COL_DATA_TYPE + " = ?",
                        new String[]{dataType}, null, null, StoredRecord.COL_ID + " ASC", String.valueOf(limit));
                DataStore<StoredRecord> rows = rows();
                while (cursor.moveToNext()) {
                    StoredRecord record = rows.fromCursor(cursor);
                    // Binding the owner is what lets StoredRecord.delete remove this row later.
                    record.owner = WarnDatabase.this;
                    records.add(record);
                }
            } finally {
                // Closed in finally, so the cursor is released even when the read throws.
                CloseUtils.close(cursor);
            }
            return records;
        });
    }

    public DbCall<Integer> countByType(final String dataType) {
        return new DbCall<>("countByType", TAG, 0, logger, () -> {
            Cursor cursor = null;
            try {
                cursor = db().rawQuery("SELECT COUNT(*) FROM " + StoredRecord.TABLE + " WHERE "
                        + StoredRecord.COL_DATA_TYPE + " = ?", new String[]{dataType});
                // COUNT(*) yields one row; the moveToFirst check still gives 0 for an empty
                // cursor.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                CloseUtils.close(cursor);
            }
        });
    }

    /**
     * The new row id, or -1.
     */
    public DbCall<Long> insert(final StoredRecord record) {
        return new DbCall<>("insert", TAG, -1L, logger, () ->
                db().insert(StoredRecord.TABLE, null, rows().toValues(record)));
    }

    /**
     * The number of rows inserted in one transaction, or -1.
     */
    public DbCall<Integer> insertAll(final List<StoredRecord> records) {
        return new DbCall<>("insertAll", TAG, -1, logger, () -> {
            int count = 0;
            SQLiteDatabase db = db();
            DataStore<StoredRecord> rows = rows();
            // All rows commit together at endTransaction, but only if setTransactionSuccessful was
            // reached. An exception partway through rolls back every row.
            db.beginTransaction();
            try {
                for (StoredRecord record : records) {
                    // A row SQLite refuses returns -1 and is not counted, but the loop goes on:
                    // with 5 records and 1 refused, the result is 4.
                    if (db.insert(StoredRecord.TABLE, null, rows.toValues(record)) >= 0) {
                        count++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return count;
        });
    }

    public DbCall<Integer> deleteById(final long id) {
        return new DbCall<>("deleteById", TAG, 0, logger, () ->
                db().delete(StoredRecord.TABLE, StoredRecord.COL_ID + " = ?", new String[]{String.valueOf(id)}));
    }
}
