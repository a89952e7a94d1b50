package com.vivo.analytics.internal.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.analytics.internal.log.Logger;

/**
 * A Handler whose subclasses take each message as (what, obj) with obj already of type T. A
 * message whose handling throws is logged and dropped, so the SDK thread keeps running. Handlers
 * that are not synchronous send their messages as asynchronous ones, not held back by sync
 * barriers.
 */
public abstract class BaseHandler<T> extends Handler {
    private static final String TAG = "BaseHandler";

    public BaseHandler(Looper looper) {
        super(looper);
    }

    /**
     * Returns whether the message was one this handler knows.
     */
    public abstract boolean handleMessage(int what, T obj);

    public String getThreadName() {
        return getLooper().getThread().getName();
    }

    public boolean isSynchronous() {
        return true;
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        if (!isSynchronous()) {
            msg.setAsynchronous(true);
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        try {
            boolean handled = handleMessage(msg.what, (T) msg.obj);
            if (!handled && Logger.DEBUG) {
                Logger.debug(TAG, getThreadName() + " unhandled message: " + msg.what);
            }
        } catch (Throwable t) {
            Logger.error(TAG, getThreadName() + " handle message " + msg.what + " failed", t);
        }
    }
}
