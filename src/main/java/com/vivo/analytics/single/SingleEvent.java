/*
 * Defines a final single-type event. The constructor forwards id, start time, duration and
 * parameters to BaseSingleEvent tagged EVENT_TYPE_SINGLE, and toString puts a label in front of
 * the parent's text.
 */
package com.vivo.analytics.single;

import app.util.text.StringUtils;

import com.vivo.analytics.Keep;
import com.vivo.analytics.core.event.BaseSingleEvent;

import java.util.Map;

@Keep
public final class SingleEvent extends BaseSingleEvent {
    public SingleEvent(String eventId, String startTime, String duration, Map<String, String> params) {
        super(eventId, startTime, duration, params, EVENT_TYPE_SINGLE);
    }

    @Override
    public String toString() {
        StringBuilder sb = StringUtils.newBuilder("SingleEvent:")
                .append(super.toString());

        return sb.toString();
    }
}
