package com.vivo.analytics.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper whose tables are named prefix + "_" + suffix (one table per appId, say). The
 * raw suffix is kept; formatTableSuffix makes the name part of it.
 */
public abstract class DbHelper extends SQLiteOpenHelper {
    public static final String TAG = "DbHelper";

    public final String dbName;
    public final String tableSuffix;

    public DbHelper(Context context, String dbName, int dbVersion, String tableSuffix, boolean writeAheadLogging) {
        super(context, dbName, null, dbVersion);
        this.dbName = dbName;
        this.tableSuffix = tableSuffix;
        setWriteAheadLoggingEnabled(writeAheadLogging);
    }

    public abstract void onCreateTable(SQLiteDatabase db, String tableSuffix);

    /**
     * "" stays "", anything else becomes "_" + the suffix with every character other than a
     * letter, digit or '_' replaced by '_': "a.b" gives "_a_b".
     */
    public static String formatTableSuffix(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(suffix.length() + 1).append('_');
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            sb.append(plain ? c : '_');
        }
        return sb.toString();
    }

    public static String tableName(String prefix, String suffix) {
        return prefix + formatTableSuffix(suffix);
    }

    /**
     * sqlFormat has one %s for the formatted suffix.
     */
    public void createTable(SQLiteDatabase db, String sqlFormat, String suffix) {
        db.execSQL(String.format(sqlFormat, formatTableSuffix(suffix)));
    }

    /**
     * The suffixes of the tables named prefix or prefix_*, e.g. "event_10" gives "10" and "event"
     * gives "".
     */
    public List<String> queryTableNames(SQLiteDatabase db, String prefix) {
        List<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name.equals(prefix)) {
                    names.add("");
                } else if (name.startsWith(prefix + "_")) {
                    names.add(name.substring(prefix.length() + 1));
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "queryTableNames failed: " + t.getMessage());
        } finally {
            CloseUtils.close(cursor);
        }
        return names;
    }

    public boolean dropTable(SQLiteDatabase db, String prefix, String suffix) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName(prefix, suffix));
            return true;
        } catch (Throwable t) {
            Logger.error(TAG, "dropTable failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Drops every table of this database except SQLite's and Android's own.
     */
    public boolean dropAllTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (!name.startsWith("sqlite_") && !name.equals("android_metadata")) {
                    tables.add(name);
                }
            }
            for (String table : tables) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            return true;
        } catch (Throwable t) {
            Logger.error(TAG, "dropAllTables failed: " + t.getMessage());
            return false;
        } finally {
            CloseUtils.close(cursor);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreateTable(db, tableSuffix);
    }

    /**
     * The stored rows are only a buffer for upload, so a new schema starts empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTables(db);
        onCreate(db);
    }
}
