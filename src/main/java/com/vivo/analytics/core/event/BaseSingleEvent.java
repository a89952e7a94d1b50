/*
 * Event subtype that adds a start time and a duration, both kept as the strings the caller passed,
 * with no parsing or checking.
 */
package com.vivo.analytics.core.event;

import com.vivo.analytics.Keep;

import java.util.Map;

@Keep
public abstract class BaseSingleEvent extends Event {
    public String startTime;// 事件开始的时间
    public String duration;// 事件耗时

    public BaseSingleEvent(String eventId, String startTime, String duration,
                           Map<String, String> params, int eventType) {
        super(eventId, params, eventType);
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Appends the two extra fields after Event's bracketed output, e.g.
     * ...[startTime:1000][duration:25]; a null field prints as null.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("[startTime:")
                .append(startTime)
                .append("]");
        builder.append("[duration:")
                .append(duration)
                .append("]");
        return builder.toString();
    }
}
