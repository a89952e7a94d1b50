/*
 * Stand-in for the phone's launcher (the home screen that hosts app widgets), together with the
 * system parts it drives (the app-widget service, broadcast delivery, the wallet app's provider).
 * Started from the command line, it runs BusWidgetLauncherRun under Robolectric:
 *
 *   BusWidgetLauncher <wallet data file> <png file> [command ...]
 *
 * commands: refresh | swing:<aid>:<new balance in cents> | tap:<widget>:<page> | page:<widget>:<page>
 *           | data:<wallet data file> | night:<0|1> | theme:<mode>:<back colour>:<main colour>
 *           | blur:<0|1>:<style> (the launcher's blur switch and style) | upload:<0|1> (the wallet's
 *           upload switch) | points:<value> (the wallet's data point) | wait:<seconds> (time passes)
 *           | memory:<total PSS in kB> (the system's memory notice) | active | inactive
 *           | host (deep shortcuts, snapshot) | png (write the PNG now) | remove
 *
 * The wallet data file may hold security=<0|1>: the wallet's start security setting, which the
 * application reads when it is created. The phone is on Wi-Fi, has been on for a day, and its space
 * system is at version 3.
 */
package standin.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.Arrays;

public class BusWidgetLauncher {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: BusWidgetLauncher <wallet data file> <png file> [command ...]");
            System.exit(2);
        }
        // Robolectric loads the run class in its own class loader: the arguments go as properties.
        System.setProperty("buslauncher.data", args[0]);
        System.setProperty("buslauncher.png", args[1]);
        System.setProperty("buslauncher.commands", String.join("\n", Arrays.asList(args).subList(2, args.length)));
        Result result = new JUnitCore().run(BusWidgetLauncherRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
