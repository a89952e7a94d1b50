package app.widget.blur;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Job 8, the launcher's blur settings: real-time blur needs the launcher setting on and the
 * device's space system at version 3 or higher.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurManagerTest {

    @Test
    public void realTimeBlurNeedsSettingAndSpaceSystemThree() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem", "true");
        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem.version", "2");

        Settings.Secure.putInt(context.getContentResolver(), "launcher_widget_support_blur", 0);
        assertFalse(new BlurManager(context, null).showRealTimeBlur);

        Settings.Secure.putInt(context.getContentResolver(), "launcher_widget_support_blur", 1);
        assertFalse(new BlurManager(context, null).showRealTimeBlur);

        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem.version", "3");
        assertTrue(new BlurManager(context, null).showRealTimeBlur);

        // Without the feature the version is not asked, and blur stays off.
        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem", "false");
        assertFalse(new BlurManager(context, null).showRealTimeBlur);
    }
}
