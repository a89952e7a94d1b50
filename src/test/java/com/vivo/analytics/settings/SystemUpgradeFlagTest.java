/*
 * Adds flags to the app's package info in Robolectric's package manager and asks a new
 * ManifestParser whether the app is a system upgrade. FLAG_SYSTEM with an unrelated flag must give
 * false; FLAG_SYSTEM with FLAG_UPDATED_SYSTEM_APP must give true.
 */
package com.vivo.analytics.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A system app counts as upgraded only when the system marks it as an updated system app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemUpgradeFlagTest {

    private static boolean isSystemUpgrade(int flags) {
        Application app = RuntimeEnvironment.getApplication();
        // The flags are ORed in and never cleared, so each call keeps the flags of earlier calls;
        // the false case therefore has to be checked before the true one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM | flags;
        return new ManifestParser(app).isSystemUpgrade();
    }

    @Test
    public void onlyAnUpdatedSystemAppIsAnUpgrade() {
        assertFalse(isSystemUpgrade(ApplicationInfo.FLAG_ALLOW_TASK_REPARENTING));
        assertTrue(isSystemUpgrade(ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
    }
}
