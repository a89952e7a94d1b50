package com.vivo.analytics;

import com.vivo.analytics.core.event.Event;

/**
 * Registered per appId (VivoTracker.addInterceptor); InterceptChain runs every event of that appId
 * through process before it is stored. Returning null, or an event of another type, drops it.
 */
@Keep
public interface Interceptor {
    Event process(String eventId, Event event);
}
