/*
 * Sends one batch of immediate events to the server. An empty batch is rejected with code 210 and
 * a null result. Otherwise the request JSON is built from the events plus any stored entities, and
 * a null JSON is rejected with code 211. When the JSON exists, the HTTP request is built and
 * executed, and the response and body are stored on the result for the result-handling task. The
 * request also carries the set of event ids from both events and entities.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.UploadResult;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ImmUploadTask extends Task<UploadResult, UploadResult> {
    public ImmUploadTask(ObjectPool<Task<UploadResult, UploadResult>> pool) {
        super(pool, "v-imm-upload", "ImmUploadTask");
    }

    @Override
    public UploadResult process(UploadResult result) {
        List<EventEntity> entities = result.getEntities();
        List<Event> events = result.getEvents();
        if (events == null || events.size() == 0) {
            interrupt("event data is null");
            dispatcher.dispatchResult(ReportMessage.obtain().withEvents(appId, events, 210, "event data is null"));
            // Returning null hands the next step nothing; the chain has already been interrupted.
            result = null;
        } else {
            if (Logger.debugEnabled) {
                Logger.debug(logTag, getLogPrefix() + "apply:" + EventUtils.describeEvents(events));
            }
            // Ids from events and entities are merged into a set, so an id present in both appears
            // once in the request.
            HashSet<String> ids = new HashSet<>();
            for (Event event : events) {
                ids.add(event.getEventId());
            }
            if (entities != null) {
                for (EventEntity entity : entities) {
                    ids.add(entity.getEventId());
                }
            }
            // Sampling is read from the first event only, so the whole batch is sent under that
            // event's flag.
            boolean sampled = EventUtils.isSampled(events.get(0));
            int type = this.scheduler.getEventType();
            JSONObject json = this.scheduler.getConverter().getEventsJson(events, entities, this.appInfo.getIdentifierRegistry(), this.scheduler.getAppConfig());
            if (json == null) {
                String msg = "upload failed ! eventType: " + type + ", data is null!!!";
                this.dispatcher.dispatchResult(ReportMessage.obtain().withEvents(this.appId, events, 211, msg));
                interrupt(msg);
            } else {
                String body = json.toString();
                if (Logger.verboseEnabled) {
                    Logger.info(this.logTag, getLogPrefix() + "getEventJson: " + json);
                }
                HttpRequest request = this.appInfo.getHttpService().buildRequest(body, events.size(), type, sampled, ids, this.appInfo, this.scheduler.getAppConfig(), this.scheduler.getTrafficStats());
                HttpResponse resp = this.appInfo.getHttpService().sendRequest(request, this.scheduler.getAppConfig().isSplEnabled()).execute();
                // The response and the exact body sent are both stored, so the result handler can
                // report the JSON alongside the outcome.
                result.setResponse(resp);
                result.setJson(body);
            }
        }
        return result;
    }
}
