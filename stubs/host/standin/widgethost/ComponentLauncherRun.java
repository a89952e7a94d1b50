/*
 * The component launcher stand-in's run (see ComponentLauncher): under Robolectric it creates the
 * app from its manifest with the wallet's provider stand-in and the launcher's two services, starts
 * VivoComponentActivity for the bus-card widget with the launcher's extras, and prints what reaches
 * the launcher (lifecycle steps, the widget update request), what the widget is told (active,
 * inactive, the launcher's frozen and animation-status commands) and how the widget is shown.
 * Finally it starts the activity once without its extras.
 */
package standin.widgethost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;



import com.evmerel.widget.common.VivoComponentActivity;
import com.vivo.ese.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import app.report.ReportItem;
import app.widget.host.core.AnimAppWidgetHostView;
import app.widget.remote.aidl.WidgetProxyBase;
import standin.wallet.WalletProvider;

/**
 * A single test drives VivoComponentActivity through an ActivityController. Id 42 is set for
 * allocation after create and before the first idle, so the host's id request receives it.
 * logIndex records a position in ShadowLog, so printWidgetLog prints only new updateWidgetId and
 * state-change lines. Launcher commands reach the widget through the component service's callback
 * for the app's package. The wallet file is used directly rather than copied. The card texts are
 * polled for up to 30 rounds, each a 100 ms sleep plus one second of looper time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComponentLauncherRun {
    private final String dataFile = System.getProperty("componentlauncher.data", "stubs/data/wallet-cards.txt");

    static final ComponentName BUS_CARD =
            new ComponentName("com.vivo.ese.widget", "com.vivo.ese.widget.view.CustomWidget");

    private int logIndex;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WalletProvider.dataFile = Paths.get(dataFile);
        Robolectric.setupContentProvider(WalletProvider.class, WalletProvider.AUTHORITY);
        LauncherServices launcher = LauncherServices.install(app);
        LauncherServices.installProvider(app, BUS_CARD, R.layout.custom_widget);
        logIndex = ShadowLog.getLogs().size();

        Intent intent = LauncherServices.componentIntent(app, 41, 7, BUS_CARD);
        intent.putExtra("locationArea", new Rect(0, 0, 720, 1280));
        Bundle idMap = new Bundle();
        idMap.putInt("old_widget_id", 41);
        intent.putExtra("widget_id_map", idMap);
        System.out.println("== launcher starts VivoComponentActivity: widgetId=41 requestCode=7 provider="
                + BUS_CARD.flattenToShortString() + " (widget 41 is not bound in the app)");
        ActivityController<VivoComponentActivity> controller =
                Robolectric.buildActivity(VivoComponentActivity.class, intent);
        controller.create();
        // The system's app-widget service hands out the next free id.
        shadowOf(ReportItem.getInstance().widgetHost).setAppWidgetIdToAllocate(42);
        idle();
        controller.start().postCreate(null).resume().visible();
        idle();
        System.out.println("== 500 ms later the activity asks the launcher for the widget update");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idle();

        VivoComponentActivity activity = controller.get();
        AnimAppWidgetHostView hostView = VivoComponentActivity.getWidgetHostView(activity);
        if (hostView == null) {
            throw new AssertionError("the widget was not shown");
        }
        System.out.println("== the system delivers the widget's views to the host view: "
                + LauncherServices.deliverWidgetViews(app, hostView));
        idle();
        printWidgetLog();
        View root = activity.findViewById(R.id.root_layout);
        View widget = hostView.getChildCount() > 0 ? hostView.getChildAt(0) : null;
        System.out.println("== shown: widgetId=" + activity.getWidgetId() + " host view " + hostView.getWidth() + "x"
                + hostView.getHeight() + " in root " + root.getWidth() + "x" + root.getHeight()
                + ", widget view " + (widget != null ? widget.getClass().getSimpleName() : null)
                + ", widget views told of the host: " + hostView.animViews.size());

        WidgetProxyBase callback = launcher.componentService.callback(app.getPackageName());
        int widgetId = activity.getWidgetId();
        System.out.println("== launcher: widget active (motion 2 = scroll stop, direction 1)");
        callback.onWidgetActive(widgetId, true, 2, 1);
        idle();
        printWidgetLog();

        // The widget reads the wallet's cards in the background and shows them on the main thread.
        for (int i = 0; i < 30 && texts(hostView, new StringBuilder()).length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("   widget shows: " + texts(hostView, new StringBuilder()));

        System.out.println("== launcher: command 31 frozen=true");
        callback.onCommandWithId(31, widgetId, bundle("frozen", true));
        idle();
        System.out.println("   host view frozen: " + hostView.frozen);
        System.out.println("== launcher: command 31 frozen=false");
        callback.onCommandWithId(31, widgetId, bundle("frozen", false));
        idle();
        System.out.println("   host view frozen: " + hostView.frozen);

        for (int status : new int[] {40, 41}) {
            System.out.println("== launcher: command 33 keyLauncherAnimStatus=" + status);
            Bundle anim = new Bundle();
            anim.putInt("keyLauncherAnimStatus", status);
            callback.onCommandWithId(33, widgetId, anim);
            idle();
            printWidgetLog();
        }

        System.out.println("== launcher: widget inactive (motion 6 = scroll start)");
        callback.onWidgetActive(widgetId, false, 6, 1);
        idle();
        printWidgetLog();

        System.out.println("== launcher asks for the deep-shortcut data: "
                + callback.getDeepShortcutData(widgetId, BUS_CARD));

        System.out.println("== the activity closes");
        controller.pause().stop().destroy();
        idle();

        System.out.println("== launcher starts VivoComponentActivity without the provider extra");
        Intent missing = LauncherServices.componentIntent(app, 43, 8, BUS_CARD);
        missing.removeExtra("provider");
        VivoComponentActivity second = Robolectric.buildActivity(VivoComponentActivity.class, missing).create().get();
        idle();
        System.out.println("   finishing: " + second.isFinishing() + ", reported to the launcher: "
                + launcher.eventService.received.size() + " lifecycle calls in all");
    }

    /** The texts of the shown widget's text views, in view order. */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static Bundle bundle(String key, boolean value) {
        Bundle b = new Bundle();
        b.putBoolean(key, value);
        return b;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget's own log lines about what its host told it. */
    private void printWidgetLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logIndex; i < logs.size(); i++) {
            String msg = logs.get(i).msg;
            if (msg != null && (msg.contains("onWidgetStateChange-->") || msg.contains("updateWidgetId-->"))) {
                System.out.println("   widget: " + msg.trim());
            }
        }
        logIndex = logs.size();
    }
}
