/*
 * Base SQLite helper for an event database whose rows live in tables named event followed by a
 * suffix. It creates the current schema with marks and pt_v columns, and keeps the older schema
 * for createLegacyTable. It can upgrade every event table in a database to the new columns in one
 * transaction. A downgrade drops the tables and rebuilds them through onCreate, which creates
 * nothing for the warn event type; type is the event type passed in.
 */
package com.vivo.analytics.a.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.database.CloseUtils;
import com.vivo.analytics.database.DbHelper;
import com.vivo.analytics.core.utils.FBEUtil;

import java.util.List;

/**
 * Helpers for managing events database file.
 */

public abstract class EventDBHelper extends DbHelper {

    public static final String TAG = "EventDBHelper";

    public interface EventColumns {
        String TABLE_NAME = "event";

        String COL_ID = "_id";
        String COL_EVENT_ID = "event_id";
        String COL_DATA = "data";
        String COL_PARENT_ID = "parent_id";
        String COL_DATA_TYPE = "data_type";
        String COL_ORIGIN_TYPE = "origin_type";
        String COL_CREATED_AT = "created_at";
        String COL_DATA_SIZE = "data_size";
        String COL_MARKS = "marks";
        String COL_PT_V = "pt_v";
    }

    public interface TableSql {
        /**
         * %s is where the table suffix goes; IF NOT EXISTS makes the statement a no-op when the
         * table already exists.
         */
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS event%s ( " +
                " " + EventColumns.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + EventColumns.COL_EVENT_ID + " TEXT ," +
                " " + EventColumns.COL_DATA + " TEXT NOT NULL ," +
                " " + EventColumns.COL_PARENT_ID + " INTEGER DEFAULT -1 ," +
                " " + EventColumns.COL_DATA_TYPE + " INTEGER DEFAULT 1 ," +
                " " + EventColumns.COL_ORIGIN_TYPE + " INTEGER ," +
                " " + EventColumns.COL_CREATED_AT + " INTEGER NOT NULL ," +
                " " + EventColumns.COL_DATA_SIZE + " INTEGER " +
                ")";

        /**
         * Same columns plus marks and pt_v, both defaulting to 0; onCreateTable uses this schema.
         */
        String CREATE_TABLE_WITH_MARKS = "CREATE TABLE IF NOT EXISTS event%s ( " +
                " " + EventColumns.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                " " + EventColumns.COL_EVENT_ID + " TEXT ," +
                " " + EventColumns.COL_DATA + " TEXT NOT NULL ," +
                " " + EventColumns.COL_PARENT_ID + " INTEGER DEFAULT -1 ," +
                " " + EventColumns.COL_DATA_TYPE + " INTEGER DEFAULT 1 ," +
                " " + EventColumns.COL_ORIGIN_TYPE + " INTEGER ," +
                " " + EventColumns.COL_CREATED_AT + " INTEGER NOT NULL ," +
                " " + EventColumns.COL_DATA_SIZE + " INTEGER ," +
                " " + EventColumns.COL_MARKS + " INTEGER DEFAULT 0 ," +
                " " + EventColumns.COL_PT_V + " INTEGER DEFAULT 0 " +
                ")";
    }

    public final int type;

    public EventDBHelper(Context context, int type, String dbName, int dbVersion, String tableSuffix) {
        // The context passes through FBEUtil.prepareStorageContext for dbName before it reaches
        // DbHelper.
        super(FBEUtil.prepareStorageContext(context, dbName), dbName, dbVersion, tableSuffix, false);
        this.type = type;
    }

    /**
     * Reads the table's column names with a LIMIT 0 query, so no rows are fetched; any error is
     * logged and reported as false.
     */
    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        boolean exist = false;
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            exist = (cursor != null && cursor.getColumnIndex(column) != -1);
            db.setTransactionSuccessful();
        } catch (Throwable th) {
            if (Logger.DEBUG) {
                Logger.error("EventDBHelper", "checkColumnExist exception: ", th);
            } else {
                Logger.error("EventDBHelper", "checkColumnExist exception: " + th.getMessage());
            }
        } finally {
            CloseUtils.close(cursor);
            db.endTransaction();
        }
        return exist;
    }

    @Override
    public void onCreateTable(SQLiteDatabase db, String tableSuffix) {
        createTable(db, TableSql.CREATE_TABLE_WITH_MARKS, tableSuffix);
    }

    /**
     * 升级GDPR，每个表添加列marks和pt_v
     */
    public boolean upgradeGdprSchema(SQLiteDatabase db) {
        // Returns false if any step throws; the transaction is then not marked successful, so
        // endTransaction rolls back every ALTER. db is closed at the end, so callers cannot use it
        // afterwards.
        boolean complete = true;
        List<String> tables = queryTableNames(db, EventColumns.TABLE_NAME);
        try {
            db.beginTransaction();
            for (String tablePrefix: tables) {
                // Each name from queryTableNames goes through formatTableSuffix before event is
                // prepended.
                String table = EventColumns.TABLE_NAME + formatTableSuffix(tablePrefix);
                // A missing column is added with default 0, so existing rows read 0; columns
                // already present are left alone, so a repeated run adds nothing.
                if (!hasColumn(db, table, EventColumns.COL_MARKS)) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + EventColumns.COL_MARKS + " INTEGER DEFAULT 0");
                }
                if (!hasColumn(db, table, EventColumns.COL_PT_V)) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + EventColumns.COL_PT_V + " INTEGER DEFAULT 0");
                }
                if (DebugConfig.isClearOnUpgrade()) {
                    db.delete(table, "", null);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable th) {
            complete = false;
            if (Logger.DEBUG) {
                Logger.error("EventDBHelper", "upgrade2GDPR exception! ", th);
            } else {
                Logger.error("EventDBHelper", "upgrade2GDPR exception! " + th.getMessage());
            }
        } finally {
            db.endTransaction();
            CloseUtils.close(db);
        }
        return complete;
    }

    public void createLegacyTable(SQLiteDatabase db, String tableSuffix) {
        createTable(db, TableSql.CREATE_TABLE, tableSuffix);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every event type except 104 creates its table here
        if (type != Event.EVENT_TYPE_WARN) {
            onCreateTable(db, tableSuffix);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If dropping all tables fails, only this helper's event table is dropped; onCreate then
        // rebuilds it, except for the warn type.
        boolean success = dropAllTables(db);
        if (!success) {
            success = dropTable(db, EventColumns.TABLE_NAME, tableSuffix);
        }
        if (Logger.DEBUG) {
            Logger.debug("EventDBHelper", "onDowngrade() drop success: " + success);
        }
        onCreate(db);
    }

}
