package com.vivo.analytics.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vivo.analytics.TestDevice;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.settings.ReportConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's tracker set-up at start: the main appId's config gets identifiers 32 only while the
 * wallet's security setting is 1, and reporting stays off either way.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerSetupTest {

    @Test
    public void identifiersFollowTheSecuritySettingAndReportingStaysOff() throws Exception {
        // the app has started once with the setting unset
        TestDevice.awaitDispatcher();
        ReportConfig config = EventCenter.getInstance().dispatcher.configImpls.get("0");
        assertFalse(config.hasIdentifiers());
        assertEquals(0, config.getIdentifiers());
        assertTrue(config.isReportDisabled());

        // started again with the setting 1: the AppIdConfig is merged into the appId's config
        TestDevice.startApp();
        TestDevice.awaitDispatcher();
        assertTrue(config.hasIdentifiers());
        assertEquals(32, config.getIdentifiers());
        assertTrue(config.isReportDisabled());
    }
}
