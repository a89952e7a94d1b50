/*
 * Three checks on the widget's look and launcher hooks. Night mode is switched on through the
 * system setting and its change notice, and theme icon colours are then applied; each time the
 * root background colour and the first page dot are compared. Launcher blur, with the space-system
 * properties set, tints the root and stores the host's blur values until it is turned off. State
 * changes arriving between animation start and end must not read the wallet until the end.
 */
package com.vivo.ese.widget;

import static com.vivo.ese.widget.WidgetTestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.vivo.ese.widget.view.CustomWidgetRootView;
import com.vivo.framework.themeicon.ThemeIconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import standin.launcher.BusWidgetLauncherRun;
import standin.launcher.LauncherHostView;
import standin.wallet.WalletProvider;

/** Job 8: night mode, theme icon colours, the launcher's blur and its host callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLookTest {

    @Test
    public void nightModeAndThemeColoursRedrawBackgroundAndDots() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1",
                WidgetRefreshTest.CARD1, WidgetRefreshTest.CARD2);
        CustomWidgetRootView root = host.addWidget();

        // The notifyChange call is what reaches the content observers registered on this URI; the
        // settle lets the redraw run.
        Settings.System.putInt(host.app.getContentResolver(), "vivo_nightmode_used", 1);
        host.app.getContentResolver().notifyChange(Settings.System.getUriFor("vivo_nightmode_used"), null);
        settle(200);
        assertEquals(ContextCompat.getColor(host.app, R.color.night_mode_373B3F),
                ((ColorDrawable) root.getBackground()).getColor());
        // In night mode the first dot is drawn from the night dot resource.
        assertEquals(R.drawable.widget_bus_selecet_dot_night,
                shadowOf(root.ll_container.getChildAt(0).getBackground()).getCreatedFromResId());

        // Theme colours override the night colour: the background takes the first colour passed,
        // and the dot becomes a GradientDrawable rather than a resource-based drawable.
        ThemeIconManager.getInstance().applyIconColors(1, 0xFF2B3A55, 0, 0xFFFFB300);
        settle(200);
        assertEquals(0xFF2B3A55, ((ColorDrawable) root.getBackground()).getColor());
        assertTrue(root.ll_container.getChildAt(0).getBackground() instanceof GradientDrawable);
        ThemeIconManager.getInstance().applyIconColors(0, 0, 0, 0);
    }

    @Test
    public void launcherBlurTintsTheRootWithTheHostsValuesUntilItIsOff() throws Exception {
        // Both properties are set before the widget is added, so they are already in place when it
        // is created.
        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem", "true");
        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem.version", "3");
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", WidgetRefreshTest.CARD1);
        CustomWidgetRootView root = host.addWidget();
        // The background colour without blur, kept to check that turning blur off restores it.
        int normal = ((ColorDrawable) root.getBackground()).getColor();

        // With the first value at 1 the root takes the light material colour, and the host's light
        // blur values are stored comma-joined in "CustomWidgetPrefs".
        BusWidgetLauncherRun.setBlur(host.app, 1, 2);
        settle(500);
        assertEquals(ContextCompat.getColor(host.app, R.color.nfc_blur_light_material_2),
                ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(String.join(",", LauncherHostView.LIGHT_BLUR), host.app.getSharedPreferences(
                "CustomWidgetPrefs", 0).getString("widget_blur_params_dark", null));

        // The first value 0 turns the blur off, and the root's colour returns to the one captured
        // before.
        BusWidgetLauncherRun.setBlur(host.app, 0, 2);
        settle(500);
        assertEquals(normal, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void activationDuringTheLauncherAnimationWaitsForItsEnd() throws Exception {
        WidgetTestHost host = new WidgetTestHost("address=Shenzhen", "permission=1", WidgetRefreshTest.CARD1);
        CustomWidgetRootView root = host.addWidget();
        // An update runs first, then the query list is cleared so that only wallet queries made
        // after this point count.
        root.onUpdateAll(new Bundle());
        synchronized (WalletProvider.queries) {
            WalletProvider.queries.clear();
        }

        root.onWidgetStateChange(CustomWidgetRootView.SCENE_ANIM_START, new Bundle());
        root.onWidgetStateChange(10, new Bundle());
        // The state change sent between animation start and end must not read the wallet within
        // 500 ms.
        settle(500);
        assertTrue(WalletProvider.queries.isEmpty());
        root.onWidgetStateChange(CustomWidgetRootView.SCENE_ANIM_END, new Bundle());
        settle(500);
        // After SCENE_ANIM_END the held-back work runs and queries the bus cards with the
        // immediate-data tag.
        assertTrue(WalletProvider.queries.contains("queryBusCards (immediately_get_data)"));
        // No screen capture service here: the widget offers no snapshot.
        assertNull(root.getWidgetExtraData(1, new Bundle()));
    }
}
