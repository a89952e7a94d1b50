/*
 * Passes an event through each interceptor in list order, each receiving the previous output along
 * with the event id read once from the original event; a null list returns the event unchanged.
 */
package com.vivo.analytics.event.task;

import app.util.text.StringUtils;

import com.vivo.analytics.Interceptor;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.log.Logger;

import java.util.List;

public class InterceptChain {
    public static Event intercept(List<Interceptor> interceptors, Event data) {
        if (interceptors != null) {
            String eventId = data.getEventId();
            for (Interceptor interceptor : interceptors) {
                if (Logger.debugEnabled) {
                    Logger.debug("InterceptChain", StringUtils.newBuilder("call interceptor process: ").append(interceptor.getClass().getName()).toString());
                }
                data = interceptor.process(eventId, data);
            }
        }
        return data;
    }
}
