/*
 * Opens the four event databases, one for each event type, each at schema version DB_VERSION and
 * each holding the table named by versionKey. dbName builds a base name from the prefix
 * analytics_events_ and the type number, and asks processInfo for the actual file name. Each
 * helper subclass only fixes one type and passes it both to EventDBHelper and to dbName, so a
 * helper's type and its file name always match.
 */
package com.vivo.analytics.a.cache;

import android.content.Context;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ProcessNameUtils;

/**
 * One events database per event type (101 trace, 102 single, 103 monitor, 104 warn) and process.
 * The default table is named after versionKey, the main appId.
 */
public final class EventDbHelpers {
    /**
     * Passed as the schema version by all four helpers.
     */
    public static final int DB_VERSION = 1;

    private EventDbHelpers() {
    }

    /**
     * For type 103 the base name is analytics_events_103, and the name returned is whatever
     * processInfo.getDatabaseFileName gives for that.
     */
    public static String dbName(ProcessNameUtils processInfo, int type) {
        return processInfo.getDatabaseFileName("analytics_events_" + type);
    }

    public static class Type101Helper extends EventDBHelper {
        public Type101Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, Event.EVENT_TYPE_TRACE, dbName(processInfo, Event.EVENT_TYPE_TRACE), DB_VERSION, versionKey);
        }
    }

    public static class Type102Helper extends EventDBHelper {
        public Type102Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, Event.EVENT_TYPE_SINGLE, dbName(processInfo, Event.EVENT_TYPE_SINGLE), DB_VERSION, versionKey);
        }
    }

    public static class Type103Helper extends EventDBHelper {
        public Type103Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, Event.EVENT_TYPE_MONITOR, dbName(processInfo, Event.EVENT_TYPE_MONITOR), DB_VERSION, versionKey);
        }
    }

    public static class Type104Helper extends EventDBHelper {
        public Type104Helper(Context context, String versionKey, ProcessNameUtils processInfo) {
            super(context, Event.EVENT_TYPE_WARN, dbName(processInfo, Event.EVENT_TYPE_WARN), DB_VERSION, versionKey);
        }
    }
}
