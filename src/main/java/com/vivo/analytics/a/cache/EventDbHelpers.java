package com.vivo.analytics.a.cache;

import android.content.Context;

import com.vivo.analytics.core.utils.ProcessNameUtils;

/**
 * One events database per event type (101 trace, 102 single, 103 monitor, 104 warn) and process.
 * The default table is named after versionKey, the main appId.
 */
public final class EventDbHelpers {
    public static final int DB_VERSION = 1;

    private EventDbHelpers() {
    }

    public static String dbName(ProcessNameUtils processInfo, int type) {
        return processInfo.getDatabaseFileName("analytics_events_" + type);
    }

    public static class Type101Helper extends EventDBHelper {
        public Type101Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, 101, dbName(processInfo, 101), DB_VERSION, versionKey);
        }
    }

    public static class Type102Helper extends EventDBHelper {
        public Type102Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, 102, dbName(processInfo, 102), DB_VERSION, versionKey);
        }
    }

    public static class Type103Helper extends EventDBHelper {
        public Type103Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, 103, dbName(processInfo, 103), DB_VERSION, versionKey);
        }
    }

    public static class Type104Helper extends EventDBHelper {
        public Type104Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, 104, dbName(processInfo, 104), DB_VERSION, versionKey);
        }
    }
}
