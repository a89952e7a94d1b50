package com.vivo.analytics.warn;

import com.vivo.analytics.core.event.Event;

import java.util.List;

/**
 * A warning record of the SDK itself (appId "65"): committed where it is kept, and later collected
 * as events for upload.
 */
public interface Warn {
    /**
     * Returns the collected warnings as events; with clear the stored values are dropped.
     */
    List<Event> collectEvents(boolean clear);

    boolean commit();
}
