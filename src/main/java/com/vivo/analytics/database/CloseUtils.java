/*
 * Closes cursors and other resources in finally blocks without letting a close failure escape, as
 * DbHelper's table queries do.
 */
package com.vivo.analytics.database;

import com.vivo.analytics.internal.log.Logger;

import java.io.Closeable;

public final class CloseUtils {

    private CloseUtils() {
    }

    /**
     * Null-safe; a failure to close is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            Logger.warn("CloseUtils", "close failed: " + t.getMessage());
        }
    }
}
