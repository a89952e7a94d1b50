/*
 * Builds the environment the widget tests run in. The constructor resets the app's singletons and
 * runs background reads inline on the caller's thread. It pauses animation frames, writes the
 * wallet lines to a file that WalletProvider reads, registers CustomWidget as an installed
 * provider, and puts a vertical LinearLayout named home in a started activity. addWidget then
 * creates a widget, wraps its view in a LauncherHostView inside home, gives the root its id, and
 * waits. broadcast, activate and settle each end by moving time on through BusWidgetLauncherRun,
 * so tests read views only after the work they started has run.
 */
package com.vivo.ese.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.ui.util.PreferenceStore;
import app.widget.db.BusCardDbHelper;

import com.vivo.ese.widget.view.CustomWidget;
import com.vivo.ese.widget.view.CustomWidgetRootView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import standin.launcher.BusWidgetLauncherRun;
import standin.launcher.LauncherHostView;
import standin.wallet.WalletProvider;

/** Test fixture: the wallet stand-in with given data and widgets in launcher host views in a window. */
public final class WidgetTestHost {
    /**
     * The application Robolectric creates for the current test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests create widgets and fetch their inflated views without a launcher
     * process.
     */
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    public LinearLayout home;

    public WidgetTestHost(String... walletLines) throws Exception {
        // Process-wide singletons of the app outlive Robolectric's per-test application.
        PreferenceStore.instance = null;
        BusCardDbHelper.instance = null;
        // Background reads run at once on the caller's thread, so each step finishes in order.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Animation frames come only as the test moves the clock on.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // dataFile is set before the provider is registered, so the first query already sees these
        // lines.
        setWallet(walletLines);
        Robolectric.setupContentProvider(WalletProvider.class, WalletProvider.AUTHORITY);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, CustomWidget.class);
        // Without this entry the manager would not list CustomWidget as an installed provider.
        widgets.addInstalledProvidersForProfile(null, info);
        // setup() takes the activity through create, start and resume, so home sits in a visible
        // window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        home = new LinearLayout(activity);
        home.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(home);
    }

    public void setWallet(String... lines) throws Exception {
        // Each call writes a new temp file with one line per argument and repoints dataFile,
        // leaving earlier files untouched; no arguments give an empty file.
        Path file = Files.createTempFile("wallet", ".txt");
        Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
        WalletProvider.dataFile = file;
    }

    public CustomWidgetRootView addWidget() throws Exception {
        // The shadow manager hands out a new id and the view inflated from custom_widget.
        int id = widgets.createWidget(CustomWidget.class, R.layout.custom_widget);
        View view = widgets.getViewFor(id);
        LauncherHostView hostView = new LauncherHostView(home.getContext());
        hostView.addView(view);
        // Full width of home and a fixed height of 300 px.
        home.addView(hostView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        CustomWidgetRootView root = (CustomWidgetRootView) view.findViewById(R.id.ll_widget_view);
        // The id is given to the root before the settle, so the work that runs during it sees
        // which widget it serves.
        root.updateWidgetId(id);
        // Tests read pages right after this returns, so the first load must have finished here.
        settle(1500);
        return root;
    }

    public void broadcast(Intent intent) throws Exception {
        // Setting the package keeps delivery to this app's receivers.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        settle(100);
    }

    public static void activate(CustomWidgetRootView root) throws Exception {
        // The same state change the tests use to activate a widget, followed by a settle long
        // enough for the reload.
        root.onWidgetStateChange(10, new Bundle());
        settle(1500);
    }

    /** Lets the widget's work finish and runs the main looper on. */
    public static void settle(long millis) throws InterruptedException {
        BusWidgetLauncherRun.settle(millis);
    }

    public static View page(CustomWidgetRootView root, int position) {
        return BusWidgetLauncherRun.pageAt(root, position);
    }

    public static String text(CustomWidgetRootView root, int position, int id) {
        TextView view = page(root, position).findViewById(id);
        // Gives null when the page has no view with that id.
        return view == null ? null : view.getText().toString();
    }

    public String pref(String key) {
        // Gives null when the key was never written.
        return app.getSharedPreferences("nfc_widget_common", 0).getString(key, null);
    }
}
