/*
 * Sets FLAG_DEBUGGABLE on the running app's own package info and expects VersionUtil.isDebuggable
 * to report it.
 */
package com.vivo.analytics.core.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app built debuggable is reported as debuggable.
 */
@RunWith(RobolectricTestRunner.class)
public class DebuggableAppTest {

    @Test
    public void debuggableFlagMakesTheAppDebuggable() {
        final Application app = RuntimeEnvironment.getApplication();
        // The mutable package info is the stored entry itself, so OR-ing in the flag changes what
        // the package manager reports without reinstalling.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        assertTrue(VersionUtil.isDebuggable(app));
    }
}
