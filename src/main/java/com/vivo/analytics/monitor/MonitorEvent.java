/*
 * Single event of monitor type: it passes EVENT_TYPE_MONITOR to BaseSingleEvent, and toString
 * wraps the parent's text in MonitorEvent:{...}.
 */
package com.vivo.analytics.monitor;

import com.vivo.analytics.Keep;
import com.vivo.analytics.core.event.BaseSingleEvent;

import java.util.Map;

@Keep
public final class MonitorEvent extends BaseSingleEvent {

    public MonitorEvent(String eventId, String startTime, String duration, Map<String, String> params) {
        super(eventId, startTime, duration, params, EVENT_TYPE_MONITOR);
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("MonitorEvent:{").append(super.toString()).append("}").toString();
    }
}
