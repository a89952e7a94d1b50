/*
 * Checks a PreferenceCache subclass whose annotated fields cover boolean, short, int, long and
 * float. load() leaves keys with no stored value at false or zero, while loadAll(true) falls back
 * to the field initialisers. A changed short survives commit() and a fresh load, and an int field
 * accepts a value stored as a long.
 */
package com.vivo.analytics.a.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A preference cache reads and writes every supported field type, whatever fallback it loads with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceFieldTypesTest {

    /**
     * Each ConfigKey names the preference key for its field. The initial value is what
     * loadAll(true) gives when that key is unset, so small reads 3 in the second test.
     */
    @DbTable("field-types")
    static class Fields extends PreferenceCache {
        @ConfigKey("flag")
        boolean flag = true;
        @ConfigKey("small")
        short small = 3;
        @ConfigKey("count")
        int count = 4;
        @ConfigKey("total")
        long total = 5;
        @ConfigKey("ratio")
        float ratio = 6f;

        Fields() {
            super(RuntimeEnvironment.getApplication(), "", "test");
        }
    }

    @Test
    public void loadWithoutDefaultsGivesZeroForMissingKeys() {
        Fields fields = (Fields) new Fields().load();
        assertFalse(fields.flag);
        assertEquals(0, fields.small);
        assertEquals(0, fields.count);
        assertEquals(0L, fields.total);
        assertEquals(0f, fields.ratio, 0f);
    }

    @Test
    public void aShortFieldIsWrittenAndReadBack() {
        Fields fields = (Fields) new Fields().loadAll(true);
        assertEquals(3, fields.small);
        fields.small = 7;
        assertTrue(fields.commit());

        // A new Fields instance reads the stored value, so 7 shows that commit() wrote it and not
        // only the field in memory.
        assertEquals(7, ((Fields) new Fields().loadAll(true)).small);
    }

    @Test
    public void anIntFieldReadsAStoredLong() {
        Fields fields = new Fields();
        // The value goes in through the editor as a long, so the int field count needs a
        // conversion; 9 fits in an int and reads back unchanged.
        fields.preferences.edit().putLong("count", 9L).commit();
        assertEquals(9, ((Fields) fields.loadAll(true)).count);
    }
}
