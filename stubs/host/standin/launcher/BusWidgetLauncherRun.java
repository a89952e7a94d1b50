/*
 * The launcher stand-in's run (see BusWidgetLauncher): under Robolectric it creates the app from
 * its manifest, registers the wallet's provider stand-in, adds two bus-card widgets through
 * AppWidgetManager, shows them in host views in a window, then carries out the commands as the
 * wallet, the system and the user would, printing what each widget shows and the intents it
 * started, and writes a PNG of the widgets.
 */
package standin.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.viewpager.widget.ViewPager;

import com.vivo.ese.widget.R;
import com.vivo.ese.widget.view.CustomWidget;
import com.vivo.ese.widget.view.CustomWidgetRootView;
import com.vivo.framework.themeicon.ThemeIconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.wallet.WalletProvider;

/**
 * A single JUnit test, run(), reads its data file, PNG path and newline-separated commands from
 * system properties. The wallet data must be set before WalletProvider.value is read, because that
 * read uses the copied file. widgetIds and widgetViews are parallel lists indexed by widget
 * position, which root, show, setActive and the host command all rely on. remove empties
 * widgetViews, so later commands skip the widgets. Each colon-split command is followed by
 * settle(2500) and show. settle advances the main looper in 50 ms steps, with 10 ms real sleeps,
 * so background work can finish. The PNG is written at the end unless a png command already wrote
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BusWidgetLauncherRun {
    private final String dataFile = System.getProperty("buslauncher.data");
    private final String pngFile = System.getProperty("buslauncher.png");
    private final String commandLine = System.getProperty("buslauncher.commands", "");

    private Application app;
    private AppWidgetManager manager;
    private ShadowAppWidgetManager shadowManager;
    private final List<Integer> widgetIds = new ArrayList<>();
    private final List<View> widgetViews = new ArrayList<>();
    private LinearLayout home;
    private boolean pngWritten;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("buslauncher.log")) {
            ShadowLog.stream = System.out;
        }
        app = RuntimeEnvironment.getApplication();
        System.out.println("== app created: " + app.getClass().getName());
        // The phone has been on for a day (the memory detector reports at most once a day, counted
        // from boot), and its space system is at version 3 (FtFeature).
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem", "true");
        ShadowSystemProperties.override("ftfeature.vivo.software.spacesystem.version", "3");
        // Animation frames come as the clock runs on, as on a phone.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        useWalletData(dataFile);
        String security = WalletProvider.value("security");
        if (security != null) {
            // The wallet's security setting, applied as a process start would: onCreate again.
            Settings.Global.putInt(app.getContentResolver(), "vivo_wallet_start_security", Integer.parseInt(security));
            app.onCreate();
            System.out.println("   vivo_wallet_start_security=" + security + ": application created again");
        }
        wifi(app);
        Robolectric.setupContentProvider(WalletProvider.class, WalletProvider.AUTHORITY);

        manager = AppWidgetManager.getInstance(app);
        shadowManager = shadowOf(manager);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, CustomWidget.class);
        shadowManager.addInstalledProvidersForProfile(null, info);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        home = new LinearLayout(activity);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setBackgroundColor(Color.rgb(0x5B, 0x7F, 0xA6));
        home.setPadding(24, 24, 24, 24);
        activity.setContentView(home);

        System.out.println("== add two widgets");
        for (int id : shadowManager.createWidgets(CustomWidget.class, R.layout.custom_widget, 2)) {
            widgetIds.add(id);
            // The views the app-widget service applied the widget's RemoteViews into.
            LauncherHostView host = new LauncherHostView(activity);
            host.addView(shadowManager.getViewFor(id));
            widgetViews.add(host);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 300);
            lp.bottomMargin = 24;
            home.addView(host, lp);
            root(widgetViews.size() - 1).updateWidgetId(id);
        }
        settle(1500);
        show();

        for (String command : commandLine.isEmpty() ? new String[0] : commandLine.split("\n")) {
            System.out.println("== " + command);
            String[] p = command.split(":");
            switch (p[0]) {
                case "refresh":
                    broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget"));
                    settle(100);
                    // The launcher tells the shown widgets they are active again.
                    setActive(true);
                    break;
                case "swing":
                    WalletProvider.setBalance(p[1], Long.parseLong(p[2]));
                    broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget.swing.card")
                            .putExtra("instanceId", p[1]));
                    break;
                case "tap": {
                    CustomWidgetRootView root = root(Integer.parseInt(p[1]));
                    root.mViewPager.setCurrentItem(Integer.parseInt(p[2]), false);
                    settle(100);
                    View page = pageAt(root, Integer.parseInt(p[2]));
                    if (page != null) {
                        page.performClick();
                    }
                    break;
                }
                case "page":
                    root(Integer.parseInt(p[1])).mViewPager.setCurrentItem(Integer.parseInt(p[2]));
                    break;
                case "data":
                    useWalletData(p[1]);
                    break;
                case "night":
                    Settings.System.putInt(app.getContentResolver(), "vivo_nightmode_used",
                            Integer.parseInt(p[1]));
                    app.getContentResolver().notifyChange(
                            Settings.System.getUriFor("vivo_nightmode_used"), null);
                    break;
                case "theme":
                    ThemeIconManager.getInstance().applyIconColors(Integer.parseInt(p[1]),
                            (int) Long.parseLong(p[2], 16), 0, (int) Long.parseLong(p[3], 16));
                    break;
                case "blur":
                    setBlur(app, Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                    break;
                case "upload":
                    broadcast(new Intent("com.vivo.wallet.nfc.bus.control.data.upload")
                            .putExtra("key_enabled_data_upload", "1".equals(p[1])));
                    break;
                case "points":
                    broadcast(new Intent("com.vivo.wallet.nfc.bus.update.widget").putExtra("key_data_points", p[1]));
                    break;
                case "wait":
                    settle(Long.parseLong(p[1]) * 1000);
                    break;
                case "memory": {
                    // The system's memory notice to the widget process: its total PSS in kB.
                    Debug.MemoryInfo memory = new Debug.MemoryInfo();
                    memory.otherPss = Integer.parseInt(p[1]);
                    app.sendBroadcast(new Intent("com.vivo.widget.memory_action_" + app.getPackageName())
                            .putExtra("key_memory_info", memory));
                    break;
                }
                case "active":
                    setActive(true);
                    break;
                case "inactive":
                    setActive(false);
                    break;
                case "remove":
                    remove();
                    break;
                case "host":
                    // What the launcher asks of each widget: deep shortcuts and its snapshot.
                    for (int i = 0; i < widgetViews.size(); i++) {
                        Bundle extra = root(i).getWidgetExtraData(widgetIds.get(i), new Bundle());
                        System.out.println("   widget " + i + ": deep shortcuts "
                                + root(i).getWidgetDeepShortcutsData() + ", snapshot "
                                + (extra == null ? "none" : extra.getParcelable("widgetBitmap"))
                                + ", " + lastLog("takeScreenShot  widgetRect"));
                    }
                    break;
                case "png":
                    writePng();
                    break;
                default:
                    System.out.println("   unknown command");
            }
            settle(2500);
            show();
        }
        if (!pngWritten) {
            writePng();
        }
    }

    /** The phone's network: Wi-Fi with internet, and the apps' network callbacks are told. */
    public static void wifi(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = ShadowNetwork.newInstance(100);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(network, caps);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
    }

    /** The launcher's blur switch and its blur style, as the widget's BlurManager observes them. */
    public static void setBlur(Application app, int on, int style) {
        Settings.Secure.putInt(app.getContentResolver(), "launcher_widget_support_blur", on);
        Settings.Secure.putInt(app.getContentResolver(), "launcher_folder_blur_style", style);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("launcher_widget_support_blur"), null);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("launcher_folder_blur_style"), null);
    }

    private void useWalletData(String file) throws Exception {
        // The wallet's own copy of its data: a swing changes this copy, not the given file.
        Path copy = Files.createTempFile("wallet", ".txt");
        Files.copy(Paths.get(file), copy, StandardCopyOption.REPLACE_EXISTING);
        WalletProvider.dataFile = copy;
        System.out.println("   wallet data: " + file);
    }

    private void broadcast(Intent intent) {
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }

    /** What the host view does when the launcher page shows or hides the widgets. */
    private void setActive(boolean active) {
        for (int i = 0; i < widgetViews.size(); i++) {
            Bundle data = new Bundle();
            data.putBoolean("motion", false);
            root(i).onWidgetStateChange(active ? 10 : 11, data);
        }
    }

    /** The user removes both widgets: the system deletes their ids and disables the provider. */
    private void remove() throws Exception {
        int[] ids = new int[widgetIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = widgetIds.get(i);
        }
        Field field = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        field.setAccessible(true);
        Map<?, ?> widgetInfos = (Map<?, ?>) field.get(shadowManager);
        for (int id : ids) {
            widgetInfos.remove(id);
        }
        home.removeAllViews();
        // The system sends these to the provider component itself.
        ComponentName provider = new ComponentName(app, CustomWidget.class);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        settle(3000);
        System.out.println("   process killed: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
        widgetViews.clear();
    }

    private CustomWidgetRootView root(int index) {
        return findRoot(widgetViews.get(index));
    }

    private static CustomWidgetRootView findRoot(View view) {
        if (view instanceof CustomWidgetRootView) {
            return (CustomWidgetRootView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CustomWidgetRootView found = findRoot(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page view the pager shows at the given position (from its layout params). */
    public static View pageAt(CustomWidgetRootView root, int position) {
        try {
            Field field = ViewPager.LayoutParams.class.getDeclaredField("position");
            field.setAccessible(true);
            for (int i = 0; i < root.mViewPager.getChildCount(); i++) {
                View child = root.mViewPager.getChildAt(i);
                if (field.getInt(child.getLayoutParams()) == position) {
                    return child;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Lets the widget's background work finish and runs the main looper on. */
    public static void settle(long millis) throws InterruptedException {
        Looper main = Looper.getMainLooper();
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(10);
            shadowOf(main).idleFor(Duration.ofMillis(50));
        }
    }

    private void show() {
        for (int i = 0; i < widgetViews.size(); i++) {
            CustomWidgetRootView root = root(i);
            StringBuilder out = new StringBuilder();
            out.append("   widget ").append(i).append(" (id ").append(widgetIds.get(i)).append(")");
            if (root.mViewPager == null || root.mViewPager.getAdapter() == null) {
                System.out.println(out.append(": no pages yet"));
                continue;
            }
            int count = root.mViewPager.getAdapter().getCount();
            out.append(": current page ").append(root.mViewPager.getCurrentItem()).append(" of ").append(count);
            Drawable back = root.getBackground();
            out.append(", background ").append(back instanceof ColorDrawable
                    ? String.format("#%08X", ((ColorDrawable) back).getColor()) : String.valueOf(back));
            out.append(", dots ");
            for (int d = 0; d < root.ll_container.getChildCount(); d++) {
                View dot = root.ll_container.getChildAt(d);
                out.append(isSelectedDot(root, dot) ? "●" : "○");
            }
            if (root.ll_container.getChildCount() == 0) {
                out.append("(none)");
            }
            System.out.println(out);
            for (int p = 0; p < count; p++) {
                View page = pageAt(root, p);
                System.out.println("     page " + p + ": " + describe(page));
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("   started: " + started.getData());
        }
        System.out.println("   wallet queries: " + drainQueries());
        System.out.println("   stored: locality=" + pref("key_locality") + ", have card="
                + prefBool("key_have_card") + ", upload report=" + pref("key_sp_upload_nfc_widget_data_report")
                + ", blur params " + app.getSharedPreferences("CustomWidgetPrefs", 0).getAll());
    }

    /** Selected dots use the selected drawable, or the theme's main colour at full alpha. */
    private static boolean isSelectedDot(CustomWidgetRootView root, View dot) {
        Drawable background = dot.getBackground();
        int res = background == null ? 0 : shadowOf(background).getCreatedFromResId();
        if (res > 0) {
            return res == R.drawable.widget_bus_selecet_dot || res == R.drawable.widget_bus_selecet_dot_night;
        }
        if (background instanceof GradientDrawable) {
            ColorStateList color = ((GradientDrawable) background).getColor();
            return color != null && color.getDefaultColor() == root.mIconMainColor;
        }
        return false;
    }

    private static String describe(View page) {
        if (page == null) {
            return "(not built)";
        }
        TextView name = page.findViewById(R.id.tv_card_name);
        TextView balance = page.findViewById(R.id.tv_balance);
        if (name != null && balance != null) {
            return "card \"" + name.getText() + "\", balance " + balance.getText();
        }
        TextView add = page.findViewById(R.id.tv_add_card);
        return add != null ? "add card: \"" + add.getText() + "\"" : "(unknown page)";
    }

    /** The widget's latest log message that starts with the given text. */
    private static String lastLog(String start) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(start)) {
                found = item.msg;
            }
        }
        return found;
    }

    private static String drainQueries() {
        synchronized (WalletProvider.queries) {
            String s = WalletProvider.queries.toString();
            WalletProvider.queries.clear();
            return s;
        }
    }

    private String pref(String key) {
        return app.getSharedPreferences("nfc_widget_common", 0).getString(key, "");
    }

    private boolean prefBool(String key) {
        return app.getSharedPreferences("nfc_widget_common", 0).getBoolean(key, false);
    }

    private void writePng() throws Exception {
        View view = home;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 720, 700);
        }
        int height = Math.max(1, widgetViews.isEmpty() ? 100 : (300 + 24) * widgetViews.size() + 24);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.min(height, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(pngFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pngWritten = true;
        System.out.println("== wrote " + pngFile + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
