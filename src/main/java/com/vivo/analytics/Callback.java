package com.vivo.analytics;

import com.vivo.analytics.core.event.Event;

import java.util.List;

/**
 * An app's listener for the results of its appId: the result code, its message, the events it
 * concerns and their ids joined.
 */
@Keep
public interface Callback {
    void onRespond(int code, String msg, List<Event> events, String eventIds);
}
