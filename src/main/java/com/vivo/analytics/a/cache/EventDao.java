/*
 * Builds each database operation on an appId's events table as a DbCall that only runs when its
 * caller runs it; every call targets the table that table(appId) names. Rows go in and out through
 * the converter the provider returns, using toValues for writes and fromCursor for reads. The
 * query, count and newest helpers hold the shared cursor handling, and every cursor is closed in a
 * finally block. Batch inserts and deletes each run in one transaction. Range and count operations
 * that take NOT_SESSION see only event rows, while deletes by id reach any row, session rows
 * included.
 */
package com.vivo.analytics.a.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.a.cache.EventDBHelper.EventColumns;
import com.vivo.analytics.database.CloseUtils;
import com.vivo.analytics.database.DbCall;
import com.vivo.analytics.database.DbHelper;
import com.vivo.analytics.database.DbProvider;
import com.vivo.analytics.internal.cache.CacheLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SQL of one events database: a table per appId ("event_" + appId). Session rows have data
 * type 2, event rows data type 1 and the id of their session row as parent id. Every operation is
 * a DbCall; a failing one gives an empty or negative result.
 */
public class EventDao {
    public static final String TAG = "EventDao";

    /**
     * Keeps every row whose data type is not 2, so rows of an unknown type also pass until
     * deleteUnknownType removes them.
     */
    public static final String NOT_SESSION = EventColumns.COL_DATA_TYPE + " != 2";

    public final EventDBHelper helper;
    public final DbProvider.Provider provider;
    public final CacheLogger logger;

    public EventDao(DbHelper helper, DbProvider.Provider provider, CacheLogger logger) {
        // The cast fails at construction unless helper is an EventDBHelper, which prepareTable
        // needs for onCreateTable.
        this.helper = (EventDBHelper) helper;
        this.provider = provider;
        this.logger = logger;
    }

    public static String table(String appId) {
        return DbHelper.tableName(EventColumns.TABLE_NAME, appId);
    }

    @SuppressWarnings("unchecked")
    private DbProvider<EventEntity> rows() {
        // The provider's result is cast without a check, so it must produce EventEntity rows.
        return (DbProvider<EventEntity>) provider.provide();
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * Turns values into selection arguments, so args(5, 9) gives {"5", "9"}.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    private List<EventEntity> query(String appId, String selection, String[] args, String order, int limit) {
        List<EventEntity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A negative limit passes null, so the query has no LIMIT. Any exception, from the
            // query or from fromCursor, reaches the DbCall after the finally block closes the
            // cursor.
            cursor = db().query(table(appId), null, selection, args, null, null, order,
                    limit >= 0 ? String.valueOf(limit) : null);
            DbProvider<EventEntity> rows = rows();
            while (cursor.moveToNext()) {
                list.add(rows.fromCursor(cursor));
            }
        } finally {
            CloseUtils.close(cursor);
        }
        return list;
    }

    private int count(String appId, String selection) {
        Cursor cursor = null;
        try {
            // The selection is pasted into the SQL rather than bound, so only null or a fixed
            // clause such as NOT_SESSION belongs here.
            cursor = db().rawQuery("SELECT COUNT(*) FROM " + table(appId)
                    + (selection != null ? " WHERE " + selection : ""), null);
            // A cursor with no row gives 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            CloseUtils.close(cursor);
        }
    }

    private EventEntity newest(String appId) {
        // Descending by id with limit 1 returns the highest id, or null when the table is empty.
        List<EventEntity> list = query(appId, null, null, EventColumns.COL_ID + " DESC", 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public DbCall<Boolean> prepareTable(final String appId, String from) {
        return new DbCall<>("prepareTable", from, false, logger, () -> {
            // Table creation is left to the helper, and the call yields true only if it throws
            // nothing.
            helper.onCreateTable(db(), appId);
            return true;
        });
    }

    public DbCall<Integer> queryTotalCount(final String appId, String from) {
        return new DbCall<>("queryTotalCount", from, 0, logger, () -> count(appId, null));
    }

    public DbCall<Integer> queryEventCount(final String appId, String from) {
        return new DbCall<>("queryEventCount", from, 0, logger, () -> count(appId, NOT_SESSION));
    }

    public DbCall<Integer> deleteAll(final String appId, String from) {
        // The where clause "1" matches every row, and SQLiteDatabase.delete then returns the
        // number of rows removed.
        return new DbCall<>("deleteAll", from, 0, logger, () -> db().delete(table(appId), "1", null));
    }

    /**
     * Deletes the events created before time; session rows stay until their events are gone.
     */
    public DbCall<Integer> deleteBefore(final String appId, final long time, String from) {
        // The comparison is strict, so an event created exactly at time stays, and time must use
        // the same unit as the created column.
        return new DbCall<>("deleteBefore", from, 0, logger, () -> db().delete(table(appId),
                EventColumns.COL_CREATED_AT + " < ? AND " + NOT_SESSION, args(time)));
    }

    public DbCall<Integer> deleteUnknownType(final String appId, String from) {
        // args(1, 2) keeps event and session rows and deletes every other data type.
        return new DbCall<>("deleteUnknownType", from, 0, logger, () -> db().delete(table(appId),
                EventColumns.COL_DATA_TYPE + " NOT IN (?, ?)", args(1, 2)));
    }

    /**
     * The newest row before a new session row is added: a session row here has no events.
     */
    public DbCall<EventEntity> queryFirst(final String appId, String from) {
        return new DbCall<>("queryFirst", from, null, logger, () -> newest(appId));
    }

    /**
     * The newest row.
     */
    public DbCall<EventEntity> queryLast(final String appId, String from) {
        return new DbCall<>("queryLast", from, null, logger, () -> newest(appId));
    }

    /**
     * Sets the new row id on entity and returns it, or null when the insert failed.
     */
    public DbCall<EventEntity> insert(final String appId, final EventEntity entity, String from) {
        return new DbCall<>("insert", from, null, logger, () -> {
            // SQLiteDatabase.insert returns -1 on error, and the row id is narrowed to int.
            long id = db().insert(table(appId), null, rows().toValues(entity));
            if (id < 0) {
                return null;
            }
            entity.setId((int) id);
            return entity;
        });
    }

    /**
     * All rows in one transaction; returns the entities that got a row id.
     */
    public DbCall<List<EventEntity>> insertAll(final String appId, final List<EventEntity> entities, String from) {
        // A row that fails to insert is skipped and the rest still commit. With three entities
        // where the second fails, the first and third get ids and only those two are returned.
        return new DbCall<>("insertAll", from, null, logger, () -> {
            List<EventEntity> inserted = new ArrayList<>(entities.size());
            SQLiteDatabase db = db();
            DbProvider<EventEntity> rows = rows();
            db.beginTransaction();
            try {
                for (EventEntity entity : entities) {
                    ContentValues values = rows.toValues(entity);
                    long id = db.insert(table(appId), null, values);
                    if (id >= 0) {
                        entity.setId((int) id);
                        inserted.add(entity);
                    }
                }
                // The transaction commits once the loop ends, even when some rows were skipped.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return inserted;
        });
    }

    /**
     * Session rows with an id of at least fromId, oldest first.
     */
    public DbCall<List<EventEntity>> queryHeaders(final String appId, final int fromId, final int limit, String from) {
        // fromId is inclusive, and a negative limit returns all matching session rows.
        return new DbCall<>("queryHeaders", from, Collections.<EventEntity>emptyList(), logger, () ->
                query(appId, EventColumns.COL_DATA_TYPE + " = 2 AND " + EventColumns.COL_ID + " >= ?",
                        args(fromId), EventColumns.COL_ID + " ASC", limit));
    }

    /**
     * Events with an id strictly between start and end, oldest first; count < 0 means all.
     */
    public DbCall<List<EventEntity>> queryByRange(final String appId, final int start, final int end,
                                                  final int count, String from) {
        // With start 10 and end 15, the result is the non-session rows with ids 11 to 14.
        return new DbCall<>("queryByRange", from, Collections.<EventEntity>emptyList(), logger, () ->
                query(appId, EventColumns.COL_ID + " > ? AND " + EventColumns.COL_ID + " < ? AND " + NOT_SESSION,
                        args(start, end), EventColumns.COL_ID + " ASC", count));
    }

    /**
     * Events of the session row parentId after lastId, oldest first.
     */
    public DbCall<List<EventEntity>> queryChildren(final String appId, final int parentId, final int lastId,
                                                   final int count, String from) {
        // lastId is exclusive: with parentId 4 and lastId 7, the result is the events of session 4
        // with id 8 and up, up to count of them.
        return new DbCall<>("queryChildren", from, Collections.<EventEntity>emptyList(), logger, () ->
                query(appId, EventColumns.COL_PARENT_ID + " = ? AND " + EventColumns.COL_ID + " > ? AND " + NOT_SESSION,
                        args(parentId, lastId), EventColumns.COL_ID + " ASC", count));
    }

    public DbCall<Integer> deleteById(final String appId, final int id, String from) {
        // Deletes by id whatever the data type, so this call can also remove a session row.
        return new DbCall<>("deleteById", from, 0, logger, () ->
                db().delete(table(appId), EventColumns.COL_ID + " = ?", args(id)));
    }

    /**
     * Events with an id from start to end, both included.
     */
    public DbCall<Integer> deleteByRange(final String appId, final int start, final int end, String from) {
        // With start 11 and end 14, events 11 through 14 are deleted, and a session row inside
        // that range is kept.
        return new DbCall<>("deleteByRange", from, 0, logger, () -> db().delete(table(appId),
                EventColumns.COL_ID + " >= ? AND " + EventColumns.COL_ID + " <= ? AND " + NOT_SESSION, args(start, end)));
    }

    public DbCall<Integer> delete(final String appId, final EventEntity entity, String from) {
        // Only the entity's id is used, so the row goes regardless of its type.
        return new DbCall<>("delete", from, 0, logger, () ->
                db().delete(table(appId), EventColumns.COL_ID + " = ?", args(entity.getId())));
    }

    public DbCall<Integer> deleteEvents(final String appId, final List<EventEntity> entities, String from) {
        // Adds up the rows each id removes, so an id that is not found adds 0. Every delete
        // commits together in one transaction.
        return new DbCall<>("deleteEvents", from, 0, logger, () -> {
            int deleted = 0;
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (EventEntity entity : entities) {
                    deleted += db.delete(table(appId), EventColumns.COL_ID + " = ?", args(entity.getId()));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return deleted;
        });
    }
}
