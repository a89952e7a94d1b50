/*
 * Example of the EPM notice surface (vivo.app.epm.ExceptionReceiver), run under Robolectric:
 *
 *   EpmExample
 *
 * The app initializes the receiver and registers two receivers; playing the system, the example
 * broadcasts EPM.EXCEPTION_NOTIFY.<process> notices with a binder of its own for two exceptions and
 * one notice lacking its exId, and prints what each receiver got and the replies on its binder.
 */
package epm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vivo.app.epm.ExceptionReceiver;

@RunWith(RobolectricTestRunner.class)
public class EpmExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(EpmExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The system's binder: prints each reply the app sends back. */
    static class SystemBinder extends Binder {
        int replies;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            int exType = data.readInt();
            int exId = data.readInt();
            int result = data.readInt();
            Bundle bundle = data.readBundle(getClass().getClassLoader());
            replies++;
            System.out.println("system: reply code=" + code + " exType=" + exType + " exId=" + exId
                    + " result=" + result + " reason=" + (bundle == null ? null : bundle.getString("reason")));
            return true;
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();

        // The app's side.
        ExceptionReceiver epm = ExceptionReceiver.getInstance();
        epm.initialize(app);
        epm.register((exType, exId, extra) -> {
            System.out.println("receiver 1: exType=" + exType + " exId=" + exId + " extra=" + extra);
            if (exType == 3) {
                ExceptionReceiver.getInstance().replyWithReason(exType, exId,
                        ExceptionReceiver.RESULT_HANDLED, "heap dumped");
                return true;
            }
            return false;
        });
        epm.register((exType, exId, extra) -> {
            System.out.println("receiver 2: exType=" + exType + " exId=" + exId + " extra=" + extra);
            return false;
        });

        // The system's side.
        SystemBinder system = new SystemBinder();
        // The system addresses the notice to the process by name: EPM.EXCEPTION_NOTIFY.<process>.
        // Robolectric's process (pid 0) has no /proc entry, so the name the receiver read is null.
        String action = ExceptionReceiver.NOTIFY_ACTION;
        System.out.println("system: notice action " + action);
        notice(app, action, 3, 101, "low memory", system);
        notice(app, action, 5, 102, "binder timeout", system);
        int replies = system.replies;
        notice(app, action, 5, null, "no id", system);
        System.out.println("system: notice without exId: " + (system.replies - replies) + " replies");
    }

    private static void notice(Application app, String action, int exType, Integer exId, String what,
                               Binder callback) {
        Bundle extras = new Bundle();
        extras.putInt(ExceptionReceiver.KEY_EX_TYPE, exType);
        if (exId != null) {
            extras.putInt(ExceptionReceiver.KEY_EX_ID, exId);
        }
        extras.putBinder(ExceptionReceiver.KEY_CALLBACK, callback);
        Bundle extra = new Bundle();
        extra.putString("what", what);
        extras.putBundle(ExceptionReceiver.KEY_EXTRA, extra);
        app.sendBroadcast(new Intent(action).putExtras(extras));
        // Delivery, then the receiver's own thread.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ExceptionReceiver.getInstance().mHandler.getLooper()).idle();
    }
}
