package com.vivo.analytics.internal.dispatch.trace;

import com.vivo.analytics.a.trace.TraceStashApi;
import com.vivo.analytics.core.event.Event;

import java.util.Collections;
import java.util.Map;

/**
 * TraceStashApi for event types that keep no jump trace (every type but 101): there is no trace
 * id, no pierce params, and adding or removing a trace does nothing.
 */
public class TraceStashLite implements TraceStashApi {

    @Override
    public String getTraceId(boolean copy) {
        return "";
    }

    @Override
    public Map<String, String> getCommitPierceParams() {
        return Collections.emptyMap();
    }

    @Override
    public void makeTrace(Event event) {
    }

    @Override
    public boolean removeTraceByKey(String pageKey) {
        return false;
    }

    @Override
    public boolean cacheTraceEvent(String pageKey, String eventId) {
        return false;
    }

    @Override
    public void removeJumpTrace(Event event) {
    }
}
