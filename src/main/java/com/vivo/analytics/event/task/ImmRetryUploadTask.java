/*
 * Takes the stored rows picked by ImmRetryTask and converts them into one JSON body. It then sends
 * that body through the app's HTTP service and waits for the response. An empty batch interrupts
 * the chain, and so does a conversion that gives null. In the null case the rows are first
 * reported to the cache assist as a failed retry.
 */
package com.vivo.analytics.event.task;

import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.UploadResult;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends the rows of a retry as one immediate upload, as ImmUploadTask does for new events. The
 * response and body are kept on the result.
 */
public class ImmRetryUploadTask extends Task<UploadResult, UploadResult> {
    public ImmRetryUploadTask(ObjectPool<Task<UploadResult, UploadResult>> pool) {
        super(pool, "v-imm-retry-upload", "ImmRetryUploadTask");
    }

    @Override
    public UploadResult process(UploadResult result) {
        List<EventEntity> entities = result.getRetryEntities();
        // ImmRetryTask already interrupts on an empty batch. This check covers a result that
        // reaches this step without rows.
        if (entities == null || entities.isEmpty()) {
            interrupt("retry data is null");
            return result;
        }
        // A set, so a row id that repeats within the batch is passed to buildRequest only once.
        HashSet<String> ids = new HashSet<>();
        for (EventEntity entity : entities) {
            ids.add(entity.getEventId());
        }
        int type = scheduler.getEventType();
        // An empty event list is passed because a retry carries no new events, only stored rows.
        JSONObject json = scheduler.getConverter().getEventsJson(new ArrayList<Event>(0), entities,
                appInfo.getIdentifierRegistry(), scheduler.getAppConfig());
        if (json == null) {
            // The rows go back to the pool as a failed attempt.
            scheduler.getCacheAssist().onRetryFailure(entities, null, getLogPrefix());
            interrupt("retry upload failed ! eventType: " + type + ", data is null!!!");
            return result;
        }
        String body = json.toString();
        if (Logger.verboseEnabled) {
            Logger.info(logTag, getLogPrefix() + "retry json: " + body);
        }
        HttpRequest request = appInfo.getHttpService().buildRequest(body, entities.size(), type, false, ids,
                appInfo, scheduler.getAppConfig(), scheduler.getTrafficStats());
        // execute() returns the response itself, so the upload finishes on this task's thread
        // before the result moves on.
        HttpResponse response = appInfo.getHttpService().sendRequest(request,
                scheduler.getAppConfig().isSplEnabled()).execute();
        // The response is stored whatever its status. This task makes no success check and does
        // not change the rows' stored state.
        result.setResponse(response);
        result.setJson(body);
        return result;
    }
}
