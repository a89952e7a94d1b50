/*
 * One jump event in the trace chain: its numeric id, by which removeJumpTrace finds it, the event
 * id that goes into trace ids, and its pierce params.
 */
package com.vivo.analytics.a.trace;

import java.util.Map;

public class TraceRecord {
    public int id;
    public String eventId;
    public Map<String, String> pierceParams;



    public TraceRecord(int id, String eventId, Map<String, String> pierceParams) {
        this.id = id;
        this.eventId = eventId;
        this.pierceParams = pierceParams;
    }


    public String getEventId() {
        return eventId;
    }

    public int getId() {
        return id;
    }



    public Map<String, String> getPierceParams() {
        return pierceParams;
    }

}
