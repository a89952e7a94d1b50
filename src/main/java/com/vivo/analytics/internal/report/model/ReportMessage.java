/*
 * Holds one reporting outcome in a reusable object. obtain() takes one from the shared POOL, a
 * set, build or with method fills it, and recycle() hands it back. Every filling method ends in
 * set(appId, code, msg) and returns this, so the calls chain. reset() puts each field back to its
 * starting value, matching the field initializers (empty strings, code 0, event type -1, no
 * payload). The events list is owned and cleared rather than replaced, which is why readers copy
 * it before the message is recycled.
 */
package com.vivo.analytics.internal.report.model;

import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;

import java.util.ArrayList;
import java.util.List;

/**
 * A pooled result: the appId it is for, a result code, a tag naming the step, a message and the
 * events concerned, plus an optional payload (the segment of a delay query). Obtain, fill with one
 * of the builders, hand to the callbacks; the CallbackDispatcher recycles it.
 */
public final class ReportMessage extends ObjectPool.Poolable<ReportMessage> {
    public static final ObjectPool<ReportMessage> POOL = new ObjectPool<>(10, "ReportMessage",
            new ObjectPool.Factory<ReportMessage>() {
                @Override
                public ReportMessage create() {
                    return new ReportMessage();
                }
            });

    private String appId = "";
    private int code;
    private String tag = "";
    private String msg = "";
    /**
     * Owned list that build appends to and reset clears; getEvents returns this live list, not a
     * copy.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * -1 means no event type is known; the event-taking build methods set it from the first event.
     */
    private int eventType = -1;
    private boolean sticky;
    private Object payload;

    public static ReportMessage obtain() {
        return POOL.acquire();
    }

    public static void trimPool(int level) {
        POOL.trim(level);
    }

    public static void clearPool() {
        POOL.clear();
    }

    public void recycle() {
        POOL.release(this);
    }

    @Override
    public void reset() {
        appId = "";
        code = 0;
        tag = "";
        msg = "";
        events.clear();
        eventType = -1;
        sticky = false;
        payload = null;
    }

    /**
     * Base of every filler: it writes appId, code and msg but leaves tag, events and type as they
     * are, so a second fill on the same instance keeps what an earlier call added.
     */
    public ReportMessage set(String appId, int code, String msg) {
        this.appId = appId;
        this.code = code;
        this.msg = msg;
        return this;
    }

    /**
     * Sets the tag, then delegates; the three-argument forms leave tag at its previous value,
     * which is empty after reset.
     */
    public ReportMessage set(String appId, int code, String tag, String msg) {
        this.tag = tag;
        return set(appId, code, msg);
    }

    public ReportMessage setWithType(String appId, int code, int eventType, String msg) {
        this.eventType = eventType;
        return set(appId, code, msg);
    }

    public ReportMessage build(String appId, int code, String tag, String msg) {
        return set(appId, code, tag, msg);
    }

    /**
     * A null event adds nothing and keeps the event type, so the message still carries appId, code
     * and msg.
     */
    public ReportMessage build(String appId, Event event, int code, String msg) {
        if (event != null) {
            this.events.add(event);
            this.eventType = event.getEventType();
        }
        return set(appId, code, msg);
    }

    /**
     * Events are appended, not replacing earlier ones, and the type comes from the first element
     * only. For example, the list [null, e] keeps type -1 while both entries, the null included,
     * are added.
     */
    public ReportMessage build(String appId, List<Event> events, int code, String msg) {
        if (events != null) {
            this.events.addAll(events);
            if (!events.isEmpty() && events.get(0) != null) {
                this.eventType = events.get(0).getEventType();
            }
        }
        return set(appId, code, msg);
    }

    public ReportMessage withAction(String appId, int code, String tag, String msg) {
        return set(appId, code, tag, msg);
    }

    public ReportMessage withMessage(String appId, int code, String msg) {
        return set(appId, code, msg);
    }

    public ReportMessage withEvents(String appId, List<Event> events, int code, String msg) {
        return build(appId, events, code, msg);
    }

    /**
     * A sticky result is also given to callbacks registered after it was dispatched.
     */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isSticky() {
        return sticky;
    }

    /**
     * Stored untyped, so readers of getPayload must cast it back to the segment type.
     */
    public void setSegment(Object segment) {
        this.payload = segment;
    }

    public Object getPayload() {
        return payload;
    }

    public String getAppId() {
        return appId;
    }

    public int getCode() {
        return code;
    }

    public String getTag() {
        return tag;
    }

    public String getMsg() {
        return msg;
    }

    public List<Event> getEvents() {
        return events;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * The ids of the events, joined with ",".
     */
    public String getEventIds() {
        // Null events and empty ids are skipped, and a comma goes only between kept ids. For
        // example, ids "a", "" and "b" give "a,b", and no events give "".
        StringBuilder builder = new StringBuilder();
        for (Event event : events) {
            if (event == null || TextUtils.isEmpty(event.getEventId())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(event.getEventId());
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // Events are printed as their joined ids, not as whole objects.
        return "ReportMessage{appId:" + appId + ", code:" + code + ", tag:" + tag + ", msg:" + msg
                + ", eventType:" + eventType + ", events:" + getEventIds() + "}";
    }
}
