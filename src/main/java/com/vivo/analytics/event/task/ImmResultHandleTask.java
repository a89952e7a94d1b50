/*
 * Handles the HTTP outcome of an immediate upload. On success it stops the rest of the chain,
 * records success and traffic statistics, and asks the cache assist to treat the sent entities as
 * done. On failure it passes them to the cache assist as failed and dispatches code 213. In both
 * cases the events are then dispatched with a result code and a message, which is JSON only when
 * verbose logging is on. ImmResultCallback is a pooled CacheAssist.Callback that deletes the
 * entities the cache assist names and schedules a delayed upload when asked; one is obtained per
 * response and released after dispatch.
 */
package com.vivo.analytics.event.task;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.cache.CacheAssist;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.UploadResult;
import com.vivo.analytics.dispatch2.TaskScheduler;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImmResultHandleTask extends Task<UploadResult, List<Event>> {
    public ImmResultHandleTask(ObjectPool<Task<UploadResult, List<Event>>> pool) {
        super(pool, "v-imm-result", "ImmResultHandleTask");
    }

    @Override
    public List<Event> process(UploadResult result) {
        HttpResponse response = result.getResponse();
        List<Event> events = result.getEvents();
        List<EventEntity> entities = result.getEntities();
        String json = result.getJson();
        int type = scheduler.getEventType();
        // A null response produced no result, so the chain is interrupted and the events are
        // returned without any dispatch.
        if (response == null) {
            interrupt("response is null");
        } else {
            ImmResultCallback callback = ImmResultCallback.obtain(appId, scheduler);
            if (Logger.debugEnabled) {
                Logger.info(logTag, StringUtils.newBuilder("AppId:").append(appId).append(" response.result:").append(response.body).toString());
            }
            // A partial success is reported with code 400 in addition to the normal result
            // dispatched below, so one response can produce both messages.
            if (response.isPartialSuccess()) {
                dispatcher.dispatchResult(ReportMessage.obtain().withEvents(appId, events, 400, "needUpdateConfig!"));
            }
            int code = 200;
            String msg;
            if (response.isSuccess()) {
                // Interrupting here stops the later tasks in the chain, which the message names as
                // storage, because the events already reached the server.
                interrupt("upload successfully! interrupt storage");
                dataWarn.addSuccess(events.size(), 1).commit();
                // Data cost is recorded only when errorCode is neither 1 nor negative; e.g.
                // errorCode 0 or 2 adds the total bytes, while -1 adds nothing.
                if (!(response.errorCode == 1 || response.errorCode <= -1)) {
                    dataWarn.addDataCost(response.getTotalBytes(), 10).commit();
                }
                msg = buildResultMsg("upload successfully! ", type, json);
                scheduler.getCacheAssist().onSuccess(entities, callback, getLogPrefix());
            } else {
                // The server answered without a transport error but did not report success, giving
                // code 209. Otherwise the transport error code is offset by 200, e.g. error code 5
                // gives 205.
                if (response.hasNoError()) {
                    msg = buildResultMsg("server return exception! ", type, json);
                    code = 209;
                } else {
                    msg = buildResultMsg("has occurred a network exception! ", type, json);
                    code = response.error.getCode() + 200;
                }
                scheduler.getCacheAssist().onFailure(entities, callback, getLogPrefix());
                dispatcher.dispatchResult(ReportMessage.obtain().withMessage(appId, 213, "实时埋点上报失败"));
            }
            dispatcher.dispatchResult(ReportMessage.obtain().withEvents(appId, events, code, msg));
            // Returned to the pool only after both cache assist calls that take it have been made.
            callback.release();
        }
        return events;
    }

    /**
     * Returns the plain message unless verbose logging is on and data is non-empty. In that case
     * it wraps the message, event type and request JSON in one JSON object, and falls back to the
     * plain message if building it throws.
     */
    private String buildResultMsg(String msg, int eventType, String data) {
        if (!Logger.verboseEnabled || TextUtils.isEmpty(data)) {
            return msg;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("msg", msg);
            jsonObj.put("eventType", eventType);
            jsonObj.put("data", data);
            return jsonObj.toString();
        } catch (JSONException e) {
            if (Logger.debugEnabled) {
                Logger.error(logTag, getLogPrefix() + "buildMsgJson Exception:", e);
            } else {
                Logger.error(logTag, StringUtils.newBuilder("buildMsgJson Exception:").append(e.getMessage()).toString());
            }
            return msg;
        }
    }

    public static class ImmResultCallback extends ObjectPool.Poolable<ImmResultCallback> implements CacheAssist.Callback {
        public static final ObjectPool<ImmResultCallback> pool = new ObjectPool<>(2, "CacheAssistCallback", new ObjectPool.Factory<ImmResultCallback>() {
            @Override
            public ImmResultCallback create() {
                return new ImmResultCallback();
            }
        });
        public String appId;
        public TaskScheduler scheduler;

        /**
         * Takes a callback from the pool and binds it to the given app and scheduler; if the pool
         * returns null, null is returned unbound.
         */
        public static ImmResultCallback obtain(String appId, TaskScheduler scheduler) {
            ImmResultCallback cb = pool.acquire();
            if (cb != null) {
                cb.scheduler = scheduler;
                cb.appId = appId;
            }
            return cb;
        }

        @Override // com.vivo.analytics.internal.cache.CacheAssist.Callback
        public void onResult(boolean restore, List<EventEntity> events, String reason) {
            if (events != null) {
                this.scheduler.getEventAdapter().deleteEvents(this.appId, events, reason);
            }
            if (restore) {
                this.scheduler.scheduleUploadDelay("uploadDelaySchedule");
            }
        }

        @Override // com.vivo.analytics.core.utils.ObjectPool.Poolable
        public void reset() {
            this.scheduler = null;
            this.appId = null;
        }

        public void release() {
            pool.release(this);
        }
    }
}
