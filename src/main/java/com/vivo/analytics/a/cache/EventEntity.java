/*
 * Maps one event-table row to a pooled object and back. DB_PROVIDER.toValues writes every field
 * except id into ContentValues for an insert. fromCursor takes an entity from POOL and fills it,
 * id included, from a query row. Entities come from obtain() and go back through release().
 * reset() restores the same defaults the field initializers set, so a reused entity starts with id
 * -1, slot -1 and data type 1. An entity must not be used after release(), because the pool can
 * hand it out again.
 */
package com.vivo.analytics.a.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.vivo.analytics.a.cache.EventDBHelper.EventColumns;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.database.DbProvider;

/**
 * One stored row of an event table (see EventDBHelper): an event (data type 1) or the session row
 * (data type 2) whose common block its events share. slot is the parent id, the id of the session
 * row the event belongs to; the identifier flags are kept in the pt_v column.
 */
public final class EventEntity extends ObjectPool.Poolable<EventEntity> {

    public static final ObjectPool<EventEntity> POOL = new ObjectPool<>(32, "EventEntity",
            new ObjectPool.Factory<EventEntity>() {
                @Override
                public EventEntity create() {
                    return new EventEntity();
                }
            });

    public static final DbProvider<EventEntity> DB_PROVIDER = new DbProvider<EventEntity>() {
        @Override
        public ContentValues toValues(EventEntity item) {
            // Sized for the nine columns written below. id is never written, so an insert never
            // sets the row id from the entity.
            ContentValues values = new ContentValues(9);
            values.put(EventColumns.COL_EVENT_ID, item.eventId);
            // A null data is stored as an empty string, so this column never receives null from
            // here.
            values.put(EventColumns.COL_DATA, item.data != null ? item.data : "");
            values.put(EventColumns.COL_PARENT_ID, item.slot);
            values.put(EventColumns.COL_DATA_TYPE, item.dataType);
            values.put(EventColumns.COL_ORIGIN_TYPE, item.originType);
            values.put(EventColumns.COL_CREATED_AT, item.time);
            values.put(EventColumns.COL_DATA_SIZE, item.size);
            values.put(EventColumns.COL_MARKS, item.flags);
            values.put(EventColumns.COL_PT_V, item.identifiers);
            return values;
        }

        @Override
        public EventEntity fromCursor(Cursor cursor) {
            // The entity comes from the pool, so the caller owns it and must release() it when
            // done.
            EventEntity entity = obtain();
            // These eight columns are required: getColumnIndexOrThrow throws
            // IllegalArgumentException when the query did not select one.
            entity.id = cursor.getInt(cursor.getColumnIndexOrThrow(EventColumns.COL_ID));
            entity.eventId = cursor.getString(cursor.getColumnIndexOrThrow(EventColumns.COL_EVENT_ID));
            entity.data = cursor.getString(cursor.getColumnIndexOrThrow(EventColumns.COL_DATA));
            entity.slot = cursor.getInt(cursor.getColumnIndexOrThrow(EventColumns.COL_PARENT_ID));
            entity.dataType = cursor.getInt(cursor.getColumnIndexOrThrow(EventColumns.COL_DATA_TYPE));
            entity.originType = cursor.getInt(cursor.getColumnIndexOrThrow(EventColumns.COL_ORIGIN_TYPE));
            entity.time = cursor.getLong(cursor.getColumnIndexOrThrow(EventColumns.COL_CREATED_AT));
            entity.size = cursor.getInt(cursor.getColumnIndexOrThrow(EventColumns.COL_DATA_SIZE));
            // marks and pt_v are optional. getColumnIndex returns -1 when the cursor lacks the
            // column, and the field is then 0, so queries that leave these columns out still load.
            int marks = cursor.getColumnIndex(EventColumns.COL_MARKS);
            entity.flags = marks >= 0 ? cursor.getInt(marks) : 0;
            int ptv = cursor.getColumnIndex(EventColumns.COL_PT_V);
            entity.identifiers = ptv >= 0 ? cursor.getInt(ptv) : 0;
            return entity;
        }
    };

    /**
     * -1 means the entity holds no row id, as with one built for an insert rather than read from a
     * query.
     */
    public int id = -1;
    public String eventId;
    public String data;
    /**
     * -1 until the entity is tied to a session row; toValues writes it to the parent id column as
     * it is.
     */
    public int slot = -1;
    /**
     * Defaults to 1, an event row; the session row uses 2.
     */
    public int dataType = 1;
    public int originType;
    public long time;
    public int size;
    public int flags;
    public int identifiers;

    public static EventEntity obtain() {
        return POOL.acquire();
    }

    public static DbProvider<EventEntity> getDbProvider() {
        return DB_PROVIDER;
    }

    public static void trimPool(int level) {
        POOL.trim(level);
    }

    public static void clearPool() {
        POOL.clear();
    }

    public void release() {
        // EventSegment.release calls this for each of its rows and its header.
        POOL.release(this);
    }

    @Override
    public void reset() {
        // Every field must return to its initializer value here, or a reused entity would carry
        // the previous row's values into its next insert.
        id = -1;
        eventId = null;
        data = null;
        slot = -1;
        dataType = 1;
        originType = 0;
        time = 0;
        size = 0;
        flags = 0;
        identifiers = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Sets dataType, which toValues writes to the data type column.
     */
    public void setType(int dataType) {
        this.dataType = dataType;
    }

    public int getOriginType() {
        return originType;
    }

    public void setOriginType(int originType) {
        this.originType = originType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets the bits of add after clearing the bits of clear: setFlags(1, 0) marks bit 0.
     */
    public void setFlags(int add, int clear) {
        // Clear is applied before add, so a bit named in both ends up set. For example, flags
        // 0b0110 with setFlags(0b0001, 0b0011) gives 0b0110 & ~0b0011 = 0b0100, then | 0b0001 =
        // 0b0101.
        this.flags = (this.flags & ~clear) | add;
    }

    public int getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(int identifiers) {
        this.identifiers = identifiers;
    }

    @Override
    public String toString() {
        // Leaves out data, time, flags and identifiers.
        return "EventEntity{id=" + id + ", eventId=" + eventId + ", parent=" + slot + ", type=" + dataType
                + ", origin=" + originType + ", size=" + size + "}";
    }
}
