/*
 * Stand-in for the launcher starting the widget-host SDK's component activity (the launcher
 * com.evmerel.launcher2 shows a widget full-screen through VivoComponentActivity). Started from
 * the command line, it runs ComponentLauncherRun under Robolectric:
 *
 *   ComponentLauncher [wallet data file]
 */
package standin.widgethost;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class ComponentLauncher {

    public static void main(String[] args) {
        // Robolectric loads the run class in its own class loader: the argument goes as a property.
        System.setProperty("componentlauncher.data", args.length > 0 ? args[0] : "stubs/data/wallet-cards.txt");
        Result result = new JUnitCore().run(ComponentLauncherRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
