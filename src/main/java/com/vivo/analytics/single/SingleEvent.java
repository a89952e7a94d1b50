package com.vivo.analytics.single;

import app.util.text.StringUtils;

import com.vivo.analytics.Keep;
import com.vivo.analytics.core.event.BaseSingleEvent;

import java.util.Map;

@Keep
public final class SingleEvent extends BaseSingleEvent {
    public SingleEvent(String eventId, String eventName, String extra, Map<String, String> eventParams) {
        super(eventId, eventName, extra, eventParams, 102);
    }

    @Override
    public String toString() {
        StringBuilder sb = StringUtils.newBuilder("SingleEvent:")
                .append(super.toString());

        return sb.toString();
    }
}
