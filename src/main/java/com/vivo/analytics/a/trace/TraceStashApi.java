package com.vivo.analytics.a.trace;

import com.vivo.analytics.core.event.Event;

import java.util.Map;

/**
 * Trace ids of one event type: events get the current trace added when they enter the pipeline and
 * removed again when they are dropped.
 */
public interface TraceStashApi {
    String getTraceId(boolean copy);

    Map<String, String> getCommitPierceParams();

    void makeTrace(Event event);

    boolean removeTraceByKey(String pageKey);

    boolean cacheTraceEvent(String pageKey, String eventId);

    void removeJumpTrace(Event event);
}
