package com.vivo.analytics;

import com.vivo.analytics.dispatch.DispatchMessage;
import com.vivo.analytics.dispatch.EventCenter;

/**
 * Result callbacks of an appId: each result code the SDK produces for that appId (init, upload,
 * config) reaches the callbacks registered here.
 */
@Keep
public final class VivoSDKTracker {

    private VivoSDKTracker() {
    }

    /** Type 1. */
    public static void registerCallback(String appId, Callback callback) {
        DispatchMessage.obtain(1).setAppId(appId).setCallback(callback)
                .send(EventCenter.getInstance().getHandler());
    }

    /** Type 16; a null callback removes all of the appId's callbacks. */
    public static void unregisterCallback(String appId, Callback callback) {
        DispatchMessage.obtain(16).setAppId(appId).setCallback(callback)
                .send(EventCenter.getInstance().getHandler());
    }
}
