package com.vivo.analytics.store;

import com.vivo.analytics.database.DbProvider;

/**
 * Row mapping of a store opened through DataManager.openDatabase.
 */
public interface DataStore<T> extends DbProvider<T> {

    interface Provider {
        DataStore create();
    }
}
