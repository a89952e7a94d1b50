package com.vivo.analytics.store;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.database.DbHelper;
import com.vivo.analytics.database.DbProvider;
import com.vivo.analytics.internal.cache.CacheLogger;

import java.lang.reflect.Constructor;

/**
 * Opens the SDK's stores: a DAO class or a database class is built over a DbHelper with its row
 * mapping and this manager's logger (constructor (DbHelper, provider, CacheLogger)).
 */
public final class DataManager {
    public static final String DEFAULT_APP_ID = "default";

    public final Context context;
    public final String appId;
    public final CacheLogger logger;

    private DataManager(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.logger = builder.logger;
    }

    /**
     * The main appId: the default event table of each database is named after it.
     */
    public String getVersionKey() {
        return appId;
    }

    public <T> T createDao(Class<T> daoClass, DbHelper helper, DbProvider.Provider provider) {
        return create(daoClass, DbProvider.Provider.class, helper, provider);
    }

    public <T> T openDatabase(Class<T> dbClass, DbHelper helper, DataStore.Provider provider) {
        return create(dbClass, DataStore.Provider.class, helper, provider);
    }

    private <T> T create(Class<T> cls, Class<?> providerType, DbHelper helper, Object provider) {
        try {
            Constructor<T> constructor = cls.getConstructor(DbHelper.class, providerType, CacheLogger.class);
            return constructor.newInstance(helper, provider, logger);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot open " + cls.getName(), e);
        }
    }

    public static final class Builder {
        public final Context context;
        public String appId;
        public CacheLogger logger;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setLogger(CacheLogger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Fills what was not set: an empty appId becomes "default".
         */
        public Builder applyDefaults() {
            if (TextUtils.isEmpty(appId)) {
                appId = DEFAULT_APP_ID;
            }
            return this;
        }

        public DataManager build() {
            return new DataManager(this);
        }
    }
}
