package com.vivo.analytics.dispatch;

import android.os.Handler;

import com.vivo.analytics.core.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the process-wide Dispatcher and posts the SDK's own requests to it. Events given here are
 * delay events: they are stored and go out with the next batch of their appId.
 */
public final class EventCenter {

    private static final class InstanceHolder {
        private static final EventCenter INSTANCE = new EventCenter();
    }

    public final Dispatcher dispatcher;

    private EventCenter() {
        dispatcher = new Dispatcher();
    }

    public static EventCenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Handler getHandler() {
        return dispatcher.getHandler();
    }

    public void dispatch(String appId, Event event) {
        final List<Event> events = new ArrayList<>(1);
        events.add(event);
        dispatchAll(appId, events);
    }

    public void dispatchAll(String appId, List<Event> events) {
        dispatchEvents(appId, events, Event.ORIGIN_TYPE_DELAY);
    }

    /**
     * Type 6; originType is Event.ORIGIN_TYPE_DELAY or ORIGIN_TYPE_IMMEDIATE. The list is handed
     * over as it is.
     */
    public void dispatchEvents(String appId, List<Event> events, int originType) {
        DispatchMessage.obtain(6).setAppId(appId).setEvents(events)
                .setRequestId(originType).send(getHandler());
    }

    /** Type 17: moves the appId's events held in memory into the database. */
    public void flush(String appId) {
        DispatchMessage.obtain(17).setAppId(appId).send(getHandler());
    }

    /** Type 7 for every event type of the appId. */
    public void dispatchManualReport(String appId) {
        DispatchMessage.obtain(7).setAppId(appId).setEventType(-1).send(getHandler());
    }
}
