package com.vivo.analytics.a.cache;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.http.HttpResponse;

import java.util.List;

/**
 * One immediate upload as it passes through its chain: the new events, the stored rows sent with
 * them (merged rows, or the rows of a retry), the body sent and the server's response.
 */
public final class UploadResult {

    public final List<Event> events;
    public final List<EventEntity> entities;
    public final List<EventEntity> retryEntities;
    public HttpResponse response;
    public String json;

    public UploadResult(List<Event> events, List<EventEntity> entities, List<EventEntity> retryEntities) {
        this.events = events;
        this.entities = entities;
        this.retryEntities = retryEntities;
    }

    public static UploadResult forEvents(List<Event> events, List<EventEntity> mergedEntities) {
        return new UploadResult(events, mergedEntities, null);
    }

    public static UploadResult forRetry(List<EventEntity> retryEntities) {
        return new UploadResult(null, null, retryEntities);
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<EventEntity> getEntities() {
        return entities;
    }

    public List<EventEntity> getRetryEntities() {
        return retryEntities;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
