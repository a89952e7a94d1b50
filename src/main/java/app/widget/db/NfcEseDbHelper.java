/*
 * Opens "nfcwidget.db" at version 1 and keeps the widget_bus table in place. createSchema maps
 * version 0 to 1 and creates the table if it does not exist. onUpgrade creates the table only when
 * sqlite_master lacks it, and drops and recreates it if that check fails. onDowngrade always drops
 * and recreates the table, discarding stored rows.
 */
package app.widget.db;

import app.widget.compat.PopupWidgetCompat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class NfcEseDbHelper extends SQLiteOpenHelper {
    public static final String TABLE_BUS_NAME = "widget_bus";

    public NfcEseDbHelper(Context context) {
        // Passes the application context, so the helper holds no shorter-lived context.
        super(context.getApplicationContext(), "nfcwidget.db", null, 1);
    }

    /**
     * Version 0 recurses to version 1, and any other version does nothing. "if not exists" makes
     * repeated calls harmless.
     */
    public final void createSchema(SQLiteDatabase db, int version) {
        if (version == 0) {
            createSchema(db, 1);
        } else if (version == 1) {
            db.execSQL("create table if not exists widget_bus(aid text primary key not null," +
                    "balance int ," +
                    "card_name text, " +
                    "card_code text, " +
                    "img_url text, " +
                    "sup_cities text, " +
                    "card_short_name text, " +
                    "card_type text" +
                    ")");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PopupWidgetCompat.CompatUtils.logWarn("NfcEseDBHelper", "onUpgrade: oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        try {
            boolean exist = false;
            // TABLE_BUS_NAME is a non-empty constant, so this check always passes.
            if (!TextUtils.isEmpty(TABLE_BUS_NAME)) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("select name from sqlite_master where type='table' ", null);
                    // Walks the table names and stops at the first one equal to widget_bus.
                    while (true) {
                        if (!cursor.moveToNext()) {
                            break;
                        } else if (cursor.getString(0).equals(TABLE_BUS_NAME)) {
                            exist = true;
                            break;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Throwable th) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw th;
                }
            }
            if (!exist) {
                createSchema(db, 1);
            }
        } catch (Exception e) {
            // Any failure during the check drops widget_bus, losing its rows, and then rebuilds it
            // through createSchema.
            PopupWidgetCompat.CompatUtils.logDebug("NfcEseDBHelper", "Exception: " + e.getMessage());
            db.execSQL("drop table if exists widget_bus");
            createSchema(db, 0);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PopupWidgetCompat.CompatUtils.logWarn("NfcEseDBHelper", "onDowngrade: oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        // Always drops the table first, so a downgrade loses every stored card before the schema
        // is rebuilt.
        db.execSQL("drop table if exists widget_bus");
        createSchema(db, 0);
    }
}
