package com.vivo.analytics.http;

import android.content.Context;

import com.vivo.analytics.internal.log.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory for report requests: the platform's default TLS context, trusting what
 * the platform trusts.
 */
public final class SslSocketFactories {
    public static final String TAG = "SslSocketFactories";

    private SslSocketFactories() {
    }

    public static SSLSocketFactory create(Context context, boolean debug) {
        try {
            return SSLContext.getDefault().getSocketFactory();
        } catch (Exception e) {
            if (debug) {
                Logger.error(TAG, "create ssl socket factory failed", e);
            }
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }
}
