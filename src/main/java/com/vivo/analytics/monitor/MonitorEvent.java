package com.vivo.analytics.monitor;

import com.vivo.analytics.Keep;
import com.vivo.analytics.core.event.BaseSingleEvent;

import java.util.Map;

@Keep
public final class MonitorEvent extends BaseSingleEvent {

    public MonitorEvent(String tag, String eventIdentity, String eventId, Map<String, String> eventMap) {
        // Every monitor event passes the fixed type code 103 to the base class.
        super(tag, eventIdentity, eventId, eventMap, 103);
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("MonitorEvent:{").append(super.toString()).append("}").toString();
    }
}
