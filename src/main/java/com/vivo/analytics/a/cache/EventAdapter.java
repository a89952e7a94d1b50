package com.vivo.analytics.a.cache;

import com.vivo.analytics.settings.ReportConfig;

import java.util.List;

/**
 * Stored events of one event type, per appId (EventAdapterImpl).
 */
public interface EventAdapter {

    boolean isPrepared(String appId);

    /**
     * Prepares the table of appId and inserts the session row oldest; returns its id or -1.
     */
    int prepare(String appId, EventEntity oldest, ReportConfig config, String from);

    int insertEvent(String appId, EventEntity entity, String from);

    int restoreSegment(String appId, EventSegment segment);

    int deleteReportedEvents(String appId, EventSegment segment, String from);

    EventSegment queryEventsToReport(String appId, int count, String from);

    List<EventEntity> insertEvents(String appId, List<EventEntity> entities, String from);

    int getLastEventId(String appId);

    int deleteEvent(String appId, EventEntity entity, String from);

    int deleteEvents(String appId, List<EventEntity> entities, String from);

    int getEventCount(String appId);
}
