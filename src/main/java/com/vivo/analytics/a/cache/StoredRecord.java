/*
 * Maps warn_record rows to pooled records. STORE.toValues writes the appId, data type, content and
 * a creation time, and uses the current time when createdAt is not positive. fromCursor takes a
 * pooled record and fills it, _id included. WarnDatabase.queryByType sets owner on each record it
 * reads, and delete() uses owner and id to remove that row before pooling the record. A record
 * from create() that never passes through a query keeps owner null and id -1, so its delete() only
 * returns it to the pool.
 */
package com.vivo.analytics.a.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.store.DataStore;

/**
 * One warn record of the SDK (WarnDatabase): the appId and data type it was written for, and its
 * content. A record read from the database is bound to it, so delete() also removes its row; a new
 * record is only returned to the pool.
 */
public final class StoredRecord extends ObjectPool.Poolable<StoredRecord> {

    /**
     * Table and column names, shared with the SQL in WarnDatabase.
     */
    public static final String TABLE = "warn_record";
    public static final String COL_ID = "_id";
    public static final String COL_APP_ID = "app_id";
    public static final String COL_DATA_TYPE = "data_type";
    public static final String COL_CONTENT = "content";
    public static final String COL_CREATED_AT = "created_at";

    public static final ObjectPool<StoredRecord> POOL = new ObjectPool<>(16, "StoredRecord",
            new ObjectPool.Factory<StoredRecord>() {
                @Override
                public StoredRecord create() {
                    return new StoredRecord();
                }
            });

    public static final DataStore<StoredRecord> STORE = new DataStore<StoredRecord>() {
        @Override
        public ContentValues toValues(StoredRecord item) {
            // Four columns; _id is not written, so an insert never sets it from the record.
            ContentValues values = new ContentValues(4);
            values.put(COL_APP_ID, item.appId);
            values.put(COL_DATA_TYPE, item.dataType);
            values.put(COL_CONTENT, item.content);
            // A createdAt of 0, the reset default, means insert time: a record holding 1000 keeps
            // 1000, while one holding 0 gets System.currentTimeMillis() at the moment toValues
            // runs.
            values.put(COL_CREATED_AT, item.createdAt > 0 ? item.createdAt : System.currentTimeMillis());
            return values;
        }

        @Override
        public StoredRecord fromCursor(Cursor cursor) {
            // Taken from the pool with owner left null; queryByType sets it.
            StoredRecord record = create();
            record.id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
            record.appId = cursor.getString(cursor.getColumnIndexOrThrow(COL_APP_ID));
            record.dataType = cursor.getString(cursor.getColumnIndexOrThrow(COL_DATA_TYPE));
            record.content = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTENT));
            record.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(COL_CREATED_AT));
            return record;
        }
    };

    /**
     * -1 marks a record with no row, and delete() then skips the row delete.
     */
    public long id = -1;
    public String appId;
    public String dataType;
    public String content;
    public long createdAt;
    /**
     * Set only by WarnDatabase.queryByType; it stays null for records not read from the database.
     */
    public WarnDatabase owner;

    public static StoredRecord create() {
        return POOL.acquire();
    }

    public static DataStore<StoredRecord> getInstance() {
        return STORE;
    }

    public static void trimPool(int level) {
        POOL.trim(level);
    }

    public static void clearPool() {
        POOL.clear();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public long getId() {
        return id;
    }

    /**
     * Removes the row of a record read from the database, then returns the record to the pool.
     */
    public void delete() {
        if (owner != null && id >= 0) {
            // The delete is issued through get() before POOL.release, while owner and id still
            // hold this record's values.
            owner.deleteById(id).get();
        }
        POOL.release(this);
    }

    @Override
    public void reset() {
        // owner is cleared too, so a pooled record reused for a new insert cannot delete the row
        // of its earlier use.
        id = -1;
        appId = null;
        dataType = null;
        content = null;
        createdAt = 0;
        owner = null;
    }
}
