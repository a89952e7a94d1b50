/*
 * Receives exception notifications sent as broadcasts on an action tied to this process's name,
 * passes them to registered Receiver callbacks, and replies over the binder carried in the
 * broadcast. initialize must run first: it registers the broadcast receiver on its own handler
 * thread. Each valid broadcast goes to handleException, which adopts the binder as mRemote and
 * tries the callbacks in registration order until one returns true. If none does, it replies
 * RESULT_UNHANDLED itself; otherwise it sends no reply, leaving that to the public reply methods.
 * CALLBACKS and mRemote are shared state, guarded by the instance lock.
 */
package vivo.app.epm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import app.util.text.StringUtils;
import app.util.debug.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ExceptionReceiver implements IBinder.DeathRecipient {
    public static final String KEY_CALLBACK = "callback";
    public static final String KEY_DEFERRED_MILLIS = "deferredMillis";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_EX_ID = "exId";
    public static final String KEY_EX_TYPE = "exType";
    public static final String KEY_REASON = "reason";
    public static final int MIN_DEFERRED_MILLIS = 1000;
    /**
     * Read once at class load from this process's command line, so each process listens on its own
     * action.
     */
    public static final String NOTIFY_ACTION = StringUtils.newBuilder("EPM.EXCEPTION_NOTIFY.").append(getProcName()).toString();
    /**
     * Result codes go out as the third int of the reply parcel; this class itself only sends
     * RESULT_UNHANDLED and RESULT_DEFERRED.
     */
    public static final int RESULT_DEFERRED = 4;
    public static final int RESULT_HANDLED = 1;
    public static final int RESULT_NONE = 0;
    public static final int RESULT_UNHANDLED = 2;
    public static final String TAG = "ExceptionReceiver";
    public static final int TRANSACTION_EXCEPTION_REPLY = 1;
    /**
     * Static, but every access locks the single instance; insertion order is the order
     * handleException tries the callbacks.
     */
    public static final ArrayList<Receiver> CALLBACKS = new ArrayList<>();
    /**
     * Broadcasts are delivered on this handler's thread, so dispatch, callbacks and the fallback
     * reply all run there.
     */
    public Handler mHandler;
    public boolean mInitialised;
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            if (ExceptionReceiver.NOTIFY_ACTION.equals(intent.getAction()) && (extras = intent.getExtras()) != null) {
                int exType = extras.getInt("exType", -1);
                int exId = extras.getInt("exId", -1);
                IBinder binder = extras.getBinder("callback");
                Bundle bundle = extras.getBundle("extra");
                // -1 marks a missing extra, so a broadcast with no exId, with exId really equal to
                // -1, or with no callback binder is dropped without any reply.
                if (exType != -1 && exId != -1 && binder != null) {
                    ExceptionReceiver.this.handleException(exType, exId, binder, bundle);
                }
            }
        }
    };
    /**
     * The first callback binder adopted; binders from later broadcasts are ignored until this one
     * dies.
     */
    public IBinder mRemote;

    public interface Receiver {
        boolean onReceive(int exType, int exId, Bundle extra);
    }

    /**
     * Holder class: INSTANCE is built on the first getInstance call, and class initialisation
     * ensures it is built only once.
     */
    public static class Instance {
        public static final ExceptionReceiver INSTANCE = new ExceptionReceiver();
    }

    private ExceptionReceiver() {
    }

    /**
     * Once mRemote is set, this returns true for any binder, even a different one, and replies
     * still go to the stored one. If linkToDeath throws because the binder is already dead, the
     * field is cleared and false is returned, so the notification is dropped with no reply.
     */
    private boolean checkRemote(IBinder binder) {
        synchronized (this) {
            if (this.mRemote == null) {
                try {
                    this.mRemote = binder;
                    binder.linkToDeath(this, 0);
                } catch (RemoteException ignored) {
                    this.mRemote = null;
                    return false;
                }
            }
            return true;
        }
    }

    public static ExceptionReceiver getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Reads up to 128 bytes of /proc/<pid>/cmdline and cuts them at the first NUL. For example, if
     * 10 bytes are read and the first NUL is at index 7, bytes 0 to 6 become the name. If there is
     * no NUL, all bytes read are used, so longer names are truncated at 128. A missing file, an
     * empty read or an I/O error gives null.
     */
    public static String getProcName() {
        int length;
        File file = new File(String.format("/proc/%d/cmdline", Integer.valueOf(Process.myPid())));
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileInputStream = null;
        try {
            byte[] buffer = new byte[128];
            fileInputStream = new FileInputStream(file);
            int read = fileInputStream.read(buffer);
            if (read > 0) {
                // cmdline is NUL-terminated; cut at the first NUL byte
                int index = 0;
                while (true) {
                    if (index >= read) {
                        length = read;
                        break;
                    } else if (buffer[index] == 0) {
                        length = index;
                        break;
                    } else {
                        index++;
                    }
                }
                // Decoded with the platform default charset.
                String procName = new String(buffer, 0, length);
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
                return procName;
            }
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
            return null;
        } catch (FileNotFoundException ignored) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignoredClose) {
                }
            }
            return null;
        } catch (IOException ignored) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignoredClose) {
                }
            }
            return null;
        } catch (Throwable throwable) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignoredClose) {
                }
            }
            throw throwable;
        }
    }

    /**
     * The list is copied under the lock, and callbacks run outside it, so they may register or
     * unregister during dispatch without disturbing the loop.
     */
    private void handleException(int exType, int exId, IBinder callback, Bundle extra) {
        if (checkRemote(callback)) {
            ArrayList receivers = new ArrayList<>();
            synchronized (this) {
                receivers.addAll(CALLBACKS);
            }
            Iterator iterator = receivers.iterator();
            boolean handled = false;
            while (iterator.hasNext()) {
                Receiver receiver = (Receiver) iterator.next();
                // Re-checks membership, so a receiver unregistered after the copy is skipped; the
                // first true result ends the loop.
                if (!isRemoved(receiver) && receiver.onReceive(exType, exId, extra)) {
                    handled = true;
                }
                if (handled) {
                    break;
                }
            }
            // No receivers, or none returning true, means RESULT_UNHANDLED with no bundle.
            if (!handled) {
                reply(exType, exId, RESULT_UNHANDLED, null);
            }
        }
    }

    private boolean isRemoved(Receiver receiver) {
        boolean removed;
        synchronized (this) {
            removed = !CALLBACKS.contains(receiver);
        }
        return removed;
    }

    /**
     * Clearing mRemote lets the next notification's binder be adopted; until then every reply does
     * nothing.
     */
    @Override
    public void binderDied() {
        synchronized (this) {
            this.mRemote = null;
        }
    }

    /**
     * Runs only once; later calls do nothing, even with a different context.
     */
    public void initialize(Context context) {
        synchronized (this) {
            if (!this.mInitialised) {
                HandlerThread handlerThread = new HandlerThread("ExceptionReceiver");
                handlerThread.start();
                this.mHandler = new Handler(handlerThread.getLooper());
                IntentFilter intentFilter = new IntentFilter(NOTIFY_ACTION);
                // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered on API
                // 33 and above; older levels use the overload without flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this.mReceiver, intentFilter, null, this.mHandler,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this.mReceiver, intentFilter, null, this.mHandler);
                }
                this.mInitialised = true;
                DebugLog.debug(TAG, "initialize " + NOTIFY_ACTION);
            }
        }
    }

    /**
     * Null and receivers already present by equals are ignored, so the list holds no duplicates.
     */
    public void register(Receiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (this) {
            if (!CALLBACKS.contains(receiver)) {
                CALLBACKS.add(receiver);
            }
        }
    }

    public void reply(int exType, int exId, int result) {
        reply(exType, exId, result, null);
    }

    /**
     * RESULT_DEFERRED is sent either way: 500 sends no bundle, 1500 sends a bundle with
     * deferredMillis 1500.
     */
    public void replyDefferred(int exType, int exId, long deferredMillis) {
        Bundle bundle;
        // Only delays strictly above MIN_DEFERRED_MILLIS are sent; 1000 or less sends no bundle.
        if (deferredMillis > MIN_DEFERRED_MILLIS) {
            bundle = new Bundle();
            bundle.putLong(KEY_DEFERRED_MILLIS, deferredMillis);
        } else {
            bundle = null;
        }
        reply(exType, exId, RESULT_DEFERRED, bundle);
    }

    public void replyWithReason(int exType, int exId, int result, String reason) {
        Bundle bundle;
        // isEmpty is true for both null and "", and either one sends no bundle.
        if (!TextUtils.isEmpty(reason)) {
            bundle = new Bundle();
            bundle.putString("reason", reason);
        } else {
            bundle = null;
        }
        reply(exType, exId, result, bundle);
    }

    /**
     * Removes at most one equal entry, which is enough because register never adds duplicates.
     */
    public void unregister(Receiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (this) {
            CALLBACKS.remove(receiver);
        }
    }

    /**
     * Does nothing while mRemote is null. The peer receives exType, exId and result as three ints,
     * then the bundle, which may be null. The instance lock is held through transact.
     */
    public void reply(int exType, int exId, int result, Bundle bundle) {
        synchronized (this) {
            if (this.mRemote != null) {
                Parcel data = Parcel.obtain();
                Parcel replyParcel = Parcel.obtain();
                try {
                    data.writeInt(exType);
                    data.writeInt(exId);
                    data.writeInt(result);
                    data.writeBundle(bundle);
                    // A one-way call does not wait for the peer.
                    this.mRemote.transact(TRANSACTION_EXCEPTION_REPLY, data, replyParcel, IBinder.FLAG_ONEWAY);
                    replyParcel.readException();
                } catch (Exception ignored) {
                } catch (Throwable throwable) {
                    replyParcel.recycle();
                    data.recycle();
                    throw throwable;
                }
                // Both parcels go back to the pool after a normal or swallowed-exception path.
                replyParcel.recycle();
                data.recycle();
            }
        }
    }
}
