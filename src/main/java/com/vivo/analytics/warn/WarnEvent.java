/*
 * Warning event type: the constructor stamps the current wall-clock milliseconds as the event
 * time, passes a fixed "0" for the next field and tags the event as EVENT_TYPE_WARN. create is a
 * plain factory for it.
 */
package com.vivo.analytics.warn;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.BaseSingleEvent;

import java.util.Map;

public final class WarnEvent extends BaseSingleEvent {

    public static final String TAG = "WarnEvent";

    public WarnEvent(String eventKey, Map<String, String> exp) {
        super(eventKey, String.valueOf(System.currentTimeMillis()), "0", exp, Event.EVENT_TYPE_WARN);
    }

    public static WarnEvent create(String eventKey, Map<String, String> exp) {
        return new WarnEvent(eventKey, exp);
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("WarnEvent:{")
                .append(super.toString())
                .append("}")
                .toString();
    }

}
