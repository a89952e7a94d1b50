package com.vivo.analytics.settings;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;

/**
 * Where the analytics hosts are set. A host is looked up under its endpoint key (for example
 * "com.vivo.analytics_cfg_key" for the config query): first as a Java system property, then as a
 * global system setting (Settings.Global) of that name. The value is "host" or "host:port", without
 * scheme. Unset keys give the caller's built-in default.
 */
public final class HostStore {
    public static final String TAG = "HostStore";

    private static final HostStore INSTANCE = new HostStore();

    private volatile Context context;

    public static HostStore getInstance() {
        return INSTANCE;
    }

    private HostStore() {
    }

    public HostStore init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return this;
    }

    public String getHost(String key, String defaultHost) {
        String host = null;
        try {
            host = System.getProperty(key);
            if (TextUtils.isEmpty(host) && context != null) {
                host = Settings.Global.getString(context.getContentResolver(), key);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "read host " + key + " failed: " + t.getMessage());
        }
        if (TextUtils.isEmpty(host)) {
            host = defaultHost;
        }
        if (Logger.DEBUG) {
            Logger.debug(TAG, "host of " + key + ": " + host);
        }
        return host;
    }
}
