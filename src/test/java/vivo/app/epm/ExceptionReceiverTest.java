package vivo.app.epm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide receiver of the system's exception notices: a notice sent as the system sends it
 * reaches the registered receiver, and the reply goes back through the binder in the notice.
 * One test method only: the receiver is a process singleton that registers once.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionReceiverTest {

    /** The system side of the reply: reads what ExceptionReceiver writes into the transaction. */
    static class SystemSide extends Binder {
        final List<String> replies = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            int exType = data.readInt();
            int exId = data.readInt();
            int result = data.readInt();
            Bundle bundle = data.readBundle(getClass().getClassLoader());
            replies.add(code + ":" + exType + ":" + exId + ":" + result + ":"
                    + (bundle == null ? null : bundle.getString(ExceptionReceiver.KEY_REASON)));
            return true;
        }
    }

    private static void notice(Context context, Integer exType, int exId, Binder callback) {
        Intent intent = new Intent(ExceptionReceiver.NOTIFY_ACTION);
        if (exType != null) {
            intent.putExtra(ExceptionReceiver.KEY_EX_TYPE, exType.intValue());
        }
        intent.putExtra(ExceptionReceiver.KEY_EX_ID, exId);
        Bundle extras = intent.getExtras();
        extras.putBinder(ExceptionReceiver.KEY_CALLBACK, callback);
        Bundle extra = new Bundle();
        extra.putString("pkg", "com.vivo.ese.widget");
        extras.putBundle(ExceptionReceiver.KEY_EXTRA, extra);
        intent.replaceExtras(extras);
        context.sendBroadcast(intent);
    }

    private static void deliver(ExceptionReceiver receiver) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(receiver.mHandler.getLooper()).idle();
    }

    @Test
    public void noticeReachesReceiverAndReplyGoesBack() {
        Context context = RuntimeEnvironment.getApplication();
        ExceptionReceiver epm = ExceptionReceiver.getInstance();
        epm.initialize(context);
        epm.initialize(context);
        SystemSide system = new SystemSide();
        List<String> seen = new ArrayList<>();
        ExceptionReceiver.Receiver claims = (exType, exId, extra) -> {
            seen.add(exType + ":" + exId + ":" + extra.getString("pkg"));
            if (exId == 7) {
                ExceptionReceiver.getInstance().replyWithReason(exType, exId,
                        ExceptionReceiver.RESULT_HANDLED, "dumped");
                return true;
            }
            return false;
        };
        epm.register(claims);
        epm.register(claims);
        try {
            // A claimed notice: the receiver sees it once and its own reply is the only one.
            notice(context, 3, 7, system);
            deliver(epm);
            assertEquals("[3:7:com.vivo.ese.widget]", seen.toString());
            assertEquals("[1:3:7:1:dumped]", system.replies.toString());

            // Nobody claims it: the sender is told it went unhandled.
            notice(context, 3, 8, system);
            deliver(epm);
            assertEquals("1:3:8:2:null", system.replies.get(1));

            // A notice without its type is dropped without a reply.
            notice(context, null, 9, system);
            deliver(epm);
            assertEquals(2, seen.size());
            assertEquals(2, system.replies.size());

            // After unregistering, a notice is answered as unhandled without reaching the receiver.
            epm.unregister(claims);
            notice(context, 3, 7, system);
            deliver(epm);
            assertEquals(2, seen.size());
            assertEquals("1:3:7:2:null", system.replies.get(2));
        } finally {
            epm.unregister(claims);
            epm.binderDied();
        }
        assertNull(epm.mRemote);
    }
}
