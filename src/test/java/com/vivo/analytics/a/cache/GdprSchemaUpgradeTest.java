/*
 * Builds an event table in the legacy layout with one row, runs the GDPR upgrade, and reads the
 * row back with the two new columns. Both new columns must read 0 on the row that was already
 * there.
 */
package com.vivo.analytics.a.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.core.utils.ProcessNameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The GDPR schema upgrade adds the marks and pt_v columns to every event table of an existing
 * database and keeps its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GdprSchemaUpgradeTest {

    @Test
    public void legacyTablesKeepTheirRowsAndGainTheColumns() {
        Application app = RuntimeEnvironment.getApplication();
        // A helper for id "0", so the legacy table is event_0.
        EventDBHelper helper = new EventDbHelpers.Type104Helper(app, "0", new ProcessNameUtils(app));
        SQLiteDatabase db = helper.getWritableDatabase();
        // The legacy table lacks marks and pt_v; one row with data 'd' is inserted before the
        // upgrade.
        helper.createLegacyTable(db, "0");
        db.execSQL("INSERT INTO event_0 (data, created_at) VALUES ('d', 1)");

        // The upgrade reports success.
        assertTrue(helper.upgradeGdprSchema(db));

        // Reopened through the helper after the upgrade; try-with-resources closes the cursor.
        try (Cursor c = helper.getWritableDatabase().rawQuery("SELECT data, marks, pt_v FROM event_0", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("d", c.getString(0));
            assertEquals(0, c.getInt(1));
            assertEquals(0, c.getInt(2));
        }
    }
}
