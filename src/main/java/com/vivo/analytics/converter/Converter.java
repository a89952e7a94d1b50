package com.vivo.analytics.converter;

import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.settings.ReportConfig;

import java.util.List;

import org.json.JSONObject;

/**
 * Turns events into the rows stored for them and into the JSON body of an upload.
 */
public interface Converter {
    /**
     * The session row: the common block (params and identifiers) the following event rows share.
     */
    EventEntity getSessionEntity(IdentifierRegistry registry, ReportConfig config);

    EventEntity getEventEntity(Event event, int slot, IdentifierRegistry registry, ReportConfig config);

    List<EventEntity> getEventEntities(List<Event> list, int slot, IdentifierRegistry registry, ReportConfig config);

    /**
     * The JSON of one event as it is stored and sent.
     */
    JSONObject getEventJson(Event event, IdentifierRegistry registry, ReportConfig config);

    /**
     * The upload body of stored rows that share the session row header.
     */
    JSONObject getEntityJson(List<EventEntity> list, EventEntity header, IdentifierRegistry registry, ReportConfig config);

    /**
     * The upload body of events sent at once, followed by stored rows sent again.
     */
    JSONObject getEventsJson(List<Event> list, List<EventEntity> entities, IdentifierRegistry registry, ReportConfig config);
}
