/*
 * Reads the advertising ID and its limit-tracking flag by binding to an external service and
 * talking to its binder with hand-written Parcel transactions. load refuses the main thread,
 * checks that a package is installed, binds, then blocks in GaidServiceConnection.takeBinder until
 * onServiceConnected hands over the binder through a one-slot queue. AdvertisingIdProxy then makes
 * two transactions, codes 1 and 2, whose results form a GaidInfo. Any failure along the way is
 * logged and load returns null.
 */
package com.vivo.analytics.core.params.identifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p> description:gaid
 */

public class GaidLoader {

    public static final String TAG = "GAIDUtils";

    /**
     * 需要在子线程调用
     */
    public static GaidInfo load(Context context) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "getGaid");
        }
        GaidInfo idInfo = null;
        // Bails out on the main thread because takeBinder blocks until onServiceConnected runs,
        // and that callback is delivered on the main thread, so waiting there would never end.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "getGaid:  Cannot call in the main thread, You must call in the other thread");
            }
            return null;
        }

        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when this package is absent. The outer
            // catch logs it and load returns null before any bind is attempted.
            pm.getPackageInfo("com.android.vending", 0);

            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            GaidServiceConnection connection = new GaidServiceConnection();
            try {
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    // take() has no timeout, so this waits until the service connects.
                    // AdvertisingIdProxy wraps whatever binder arrives.
                    AdvertisingIdProxy advertisingIdProxy = new AdvertisingIdProxy(connection.takeBinder());
                    String id = advertisingIdProxy.getId();
                    // Passes true as the request flag. The reply's int becomes the limited flag.
                    boolean limitAdTracking = advertisingIdProxy.isAdTrackingLimited(true);
                    // A null or empty ID is stored as an empty string, so a GaidInfo built here
                    // never holds a null ID.
                    idInfo = new GaidInfo(TextUtils.isEmpty(id) ? "" : id, limitAdTracking);
                }
            } catch (Exception e) {
                // Catches InterruptedException, RemoteException and IllegalStateException from the
                // steps above. idInfo stays null.
                Logger.e(TAG, "getGaid Inner Exception:" + e.toString());
            } finally {
                // Runs on every path after bindService was attempted, including when bindService
                // returned false or a transaction threw.
                context.unbindService(connection);
            }
        } catch (Exception e) {
            Logger.e(TAG, StringUtils.newBuilder("getGaid Outer Exception:").append(e.toString()).toString());
        }
        return idInfo;
    }

    /**
     * Plain holder for the ID and flag. isLimited boxes the primitive flag into a Boolean.
     */
    public static class GaidInfo {
        public String id;
        public boolean limitAdTracking;

        public GaidInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getGaid() {
            return id;
        }

        public Boolean isLimited() {
            return limitAdTracking;
        }
    }

    /**
     * Passes the binder from the callback thread to the thread blocked in load through a queue of
     * capacity 1. Each instance serves one takeBinder call.
     */
    public static final class GaidServiceConnection implements ServiceConnection {

        public boolean taken = false;
        public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public GaidServiceConnection() {
        }

        public IBinder takeBinder() throws InterruptedException {
            // A second call throws IllegalStateException, so each connection's binder is consumed
            // once.
            if (taken) {
                throw new IllegalStateException();
            } else {
                taken = true;
                return binderQueue.take();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "onServiceConnected: ");
            }
            try {
                // put blocks while the single slot is full. If interrupted, the binder is not
                // queued and takeBinder keeps waiting.
                binderQueue.put(iBinder);
            } catch (InterruptedException e) {
                Logger.e(TAG, StringUtils.newBuilder("onServiceConnected: ").append(e.toString()).toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Minimal client for the remote interface. Each call writes the interface token, transacts by
     * code, then lets readException rethrow any exception the remote side reported before reading
     * the result.
     */
    public static final class AdvertisingIdProxy implements IInterface {
        public IBinder remote;

        public AdvertisingIdProxy(IBinder remote) {
            this.remote = remote;
        }

        public String getId() throws RemoteException {
            if (Logger.DEBUG) {
                Logger.d(TAG, "getId");
            }
            // Parcels come from a pool and are recycled in finally even when transact or a read
            // throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Code 1 with flags 0 is a synchronous call. The reply holds an exception header,
                // then the ID string.
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        public boolean isAdTrackingLimited(boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean limited;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(flag ? 1 : 0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero int means limited. With 0 the result is false.
                limited = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limited;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

    }
}
