package com.vivo.ese.widget;

import static org.junit.Assert.assertSame;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.vivo.ese.widget.application.WidgetApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts from the manifest and sets up the tracker. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationStartsWithTheSecuritySetting() {
        WidgetApplication app = (WidgetApplication) RuntimeEnvironment.getApplication();
        assertSame(app, WidgetApplication.instance);

        // With the wallet's secure start on, the app id config is applied as well.
        Settings.Global.putInt(app.getContentResolver(), "vivo_wallet_start_security", 1);
        app.onCreate();
        assertSame(app, WidgetApplication.instance);
    }
}
