/*
 * Base for one kind of stored warning, identified by appId and dataType. commit hands the object
 * to a WarnEmitter, which buffers it or inserts it. collectEvents reads back up to QUERY_LIMIT
 * stored records of this dataType, converts them with the subclass's toEvents and can delete them.
 * Subclasses supply toJsonString for the stored content and toEvents for turning it back into
 * events.
 */
package com.vivo.analytics.warn;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.a.cache.StoredRecord;
import com.vivo.analytics.internal.log.Logger;

import java.util.Collections;
import java.util.List;

public abstract class WarnPersistence implements Warn {

    public static final String TAG = "DBWarn";

    public final WarnEmitter emitter;

    /**
     * When true, the emitter buffers this warning for a delayed batch write instead of inserting
     * it at once.
     */
    public final boolean cacheable;
    public final String appId;
    public final String dataType;

    public WarnPersistence(WarnEmitter emitter,
                           boolean cacheable, String appId,
                           String dataType) {
        this.emitter = emitter;
        this.cacheable = cacheable;
        this.appId = appId;
        this.dataType = dataType;
    }

    @Override
    public final boolean commit() {
        return emitter.addWarn(this);
    }

    /**
     * With delevt true, a stored count that differs from the number read, for example more than
     * 1000 rows, is only logged, and the read records are deleted whether or not events were
     * built. A null from toEvents becomes an empty list.
     */
    @Override
    public List<Event> collectEvents(boolean delevt) {
        List<StoredRecord> entities = emitter.queryByType(dataType);
        if (entities.size() > 0) {
            List<Event> events = toEvents(entities);
            if (delevt) {
                if (emitter.countByType(dataType) != entities.size()) {
                    if (Logger.enabled) {
                        Logger.warn(TAG, "post() & query entity & delete entity failed!!");
                    }
                }

                for (StoredRecord entity : entities) {
                    entity.delete();
                }
            }

            return events == null ? Collections.<Event>emptyList() : events;
        }
        return Collections.emptyList();
    }

    public abstract List<Event> toEvents(List<StoredRecord> entities);

    /**
     * Returns a new record stamped with this warning's appId, dataType and JSON content. The caller
     * inserts it.
     */
    public final StoredRecord createRecord() {
        StoredRecord entity = StoredRecord.create();
        entity.setAppId(appId);
        entity.setDataType(dataType);
        entity.setContent(toJsonString());
        return entity;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public abstract String toJsonString();
}
