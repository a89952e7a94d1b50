/*
 * Example of the analytics SDK's web bridge (com.vivo.analytics.web.WebJSManager, V5WebJSManager)
 * and the VivoTracker calls the widget does not make (addInterceptor, requestCurrentTraceId,
 * requestCurrentPierceParams, manualReport), run under Robolectric with the analytics server
 * stand-in in the same JVM:
 *
 *   WebBridgeExample
 *
 * A WebView and a v5 WebView get the "reportCommand" bridge; their pages report a delay event, an
 * immediate trace (jump) event, an event the interceptor drops and one call with a malformed
 * parameter string, and hand an event to processEvent. It prints what the interceptor saw, the
 * answers of both callbacks and what the server received after manualReport.
 */
package analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;
import android.webkit.WebView;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.web.JSInterface;
import com.vivo.analytics.web.V5WebJSManager;
import com.vivo.analytics.web.WebJSManager;
import com.vivo.security.VivoSecurityCipher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import standin.analytics.AnalyticsServer;
import standin.launcher.BusWidgetLauncherRun;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(WebBridgeExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AnalyticsServer server = AnalyticsServer.start(0, new File("stubs/data/analytics-config.json"),
                System.out).pointSdkHere();
        Application app = RuntimeEnvironment.getApplication();
        BusWidgetLauncherRun.wifi(app);
        // The SDK's identifier lookup finishes.
        BusWidgetLauncherRun.settle(10000);

        // The app's side: uploads on, and an interceptor that drops one event id.
        VivoDataReport.enableUpload(true);
        VivoTracker.addInterceptor((eventId, event) -> {
            System.out.println("interceptor: " + eventId + (eventId.equals("h5|ad_shown") ? " dropped" : " kept"));
            return eventId.equals("h5|ad_shown") ? null : event;
        });
        WebView webView = new WebView(app);
        new WebJSManager().registerJsInterface(webView);
        com.vivo.v5.webkit.WebView v5WebView = new com.vivo.v5.webkit.WebView(app);
        new V5WebJSManager().registerJsInterface(v5WebView);

        // The pages' side: the script's reportCommand object on each WebView (the v5 one's kernel).
        JSInterface page = (JSInterface) shadowOf(webView).getJavascriptInterface("reportCommand");
        JSInterface v5Page = (JSInterface) shadowOf((WebView) v5WebView.getChildAt(0))
                .getJavascriptInterface("reportCommand");
        System.out.println("page: getSdkVersion() = " + page.getSdkVersion());
        page.invokeLocal("reportSingleDelay",
                "{\"event_id\":\"h5|cards_shown\",\"start_time\":\"1700000000000\",\"duration\":\"350\","
                        + "\"params\":{\"page\":\"cards\"}}");
        v5Page.invokeLocal("reportImmediateTrace",
                "{\"event_id\":\"h5|open_card\",\"event_type\":2,\"params\":{\"card\":\"Beijing\"},"
                        + "\"preparams\":{\"from\":\"banner\"}}");
        page.invokeLocal("reportSingleDelay", "{\"event_id\":\"h5|ad_shown\"}");
        page.invokeLocal("reportSingleDelay", "{\"event_id\":\"h5|broken\",\"params\":{");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.endsWith("CommandFactory")) {
                System.out.println("page: malformed call, the SDK logs: " + item.msg);
            }
        }
        String out = v5Page.processEvent("{\"common\":{\"app_package\":\"page.own\"},\"sen\":[{\"event_id\":\"h5|002\"}]}",
                101, false, true, "{\"pt_v\":1}");
        // Decrypted with the device's cipher, as the page's server would.
        System.out.println("page: processEvent -> " + out.length() + " chars, decrypted: "
                + new String(new VivoSecurityCipher(null).aesDecryptBinary(Base64.decode(out, Base64.DEFAULT)), "UTF-8"));
        BusWidgetLauncherRun.settle(2500);

        VivoTracker.requestCurrentTraceId(traceId -> System.out.println("traceId callback: \"" + traceId + "\""));
        VivoTracker.requestCurrentPierceParams(params -> System.out.println("pierceParams callback: " + params));
        VivoTracker.manualReport();
        BusWidgetLauncherRun.settle(20000);
        for (AnalyticsServer.Received received : server.getReceived()) {
            System.out.println("server received: " + received);
        }
        server.stop();
    }
}
