package com.vivo.analytics.database;

import com.vivo.analytics.internal.cache.CacheLogger;
import com.vivo.analytics.internal.log.Logger;

/**
 * One database operation, run by get(). A failure is logged and gives the fallback value, so
 * callers never see a SQLite exception.
 */
public final class DbCall<T> {

    public interface Body<T> {
        T run() throws Exception;
    }

    public final String name;
    public final String from;
    public final T fallback;
    public final Body<T> body;
    public final CacheLogger logger;

    public DbCall(String name, String from, T fallback, CacheLogger logger, Body<T> body) {
        this.name = name;
        this.from = from;
        this.fallback = fallback;
        this.logger = logger;
        this.body = body;
    }

    public T get() {
        try {
            T result = body.run();
            if (logger != null) {
                logger.log(from, name, String.valueOf(result));
            }
            return result;
        } catch (Throwable t) {
            Logger.error("DbCall", (from != null ? from : "") + name + " failed: " + t);
            return fallback;
        }
    }
}
