/*
 * Opens the warn-record database, named from "analytics_warn" through ProcessNameUtils and placed
 * in a storage context that FBEUtil prepares, and creates its single table when the database is
 * created.
 */
package com.vivo.analytics.internal.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.a.cache.StoredRecord;
import com.vivo.analytics.core.utils.FBEUtil;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.database.DbHelper;

/**
 * The database of the SDK's warn records, one file per process.
 */
public class WarnDbHelper extends DbHelper {
    public static final int DB_VERSION = 1;

    /**
     * Rows get an autoincrement id; data type and creation time must be present, while appId and
     * content may be null.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + StoredRecord.TABLE + " ( "
            + StoredRecord.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + StoredRecord.COL_APP_ID + " TEXT, "
            + StoredRecord.COL_DATA_TYPE + " TEXT NOT NULL, "
            + StoredRecord.COL_CONTENT + " TEXT, "
            + StoredRecord.COL_CREATED_AT + " INTEGER NOT NULL)";

    public WarnDbHelper(Context context, ProcessNameUtils processInfo) {
        this(context, processInfo.getDatabaseFileName("analytics_warn"));
    }

    private WarnDbHelper(Context context, String dbName) {
        super(FBEUtil.prepareStorageContext(context, dbName), dbName, DB_VERSION, "", false);
    }

    @Override
    public void onCreateTable(SQLiteDatabase db, String tableSuffix) {
        // tableSuffix is ignored: the same table is created whatever suffix is passed.
        db.execSQL(CREATE_TABLE);
    }
}
