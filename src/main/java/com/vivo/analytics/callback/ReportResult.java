/*
 * Wraps one ReportMessage and forwards each getter to it. getResult hands back the same wrapped
 * object rather than a copy.
 */
package com.vivo.analytics.callback;

import com.vivo.analytics.Keep;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.List;

@Keep
public class ReportResult {
    private ReportMessage result;

    /**
     * The message is stored as given with no null check. Every getter except getResult calls into
     * it, so a null message fails on first use.
     */
    public ReportResult(ReportMessage result) {
        this.result = result;
    }

    public String getAppId() {
        return result.getAppId();
    }

    public int getCode() {
        return result.getCode();
    }

    public List<Event> getEvents() {
        return result.getEvents();
    }

    public String getEventIds() {
        return result.getEventIds();
    }

    public String getMsg() {
        return result.getMsg();
    }

    public int getEventType() {
        return this.result.getEventType();
    }

    public ReportMessage getResult() {
        return this.result;
    }
}
