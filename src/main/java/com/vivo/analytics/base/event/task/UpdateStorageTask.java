/*
 * Writes the outcome of a delay upload back to the event store. A segment marked for deletion has
 * its reported events deleted, and any other segment is restored. Then the scheduler's count of
 * delay sends in flight drops by one.
 */
package com.vivo.analytics.base.event.task;

import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.utils.ObjectPool;

public class UpdateStorageTask extends Task<EventSegment,Object> {
    /**
     * One shared object is returned for every input, null included, so the next task always
     * receives a non-null value.
     */
    public static final Object RESULT = new Object();

    public UpdateStorageTask(ObjectPool<Task<EventSegment,Object>> pool) {
        super(pool,"v-update","UpdateStorageTask");
    }

    @Override
    public Object process(EventSegment params) {
        String tag = getLogPrefix();
        if(Logger.DEBUG){
            Logger.debug(logTag,tag+"apply:"+(params != null ? params.segmentId : "@null"));
        }
        if(params != null){
            boolean delete = false;
            int rows;
            String msg;
            if (params.isDelete()) {
                delete = true;
                rows = scheduler.getEventAdapter().deleteReportedEvents(appId,params, tag);
                msg = "delete";
            } else {
                rows = scheduler.getEventAdapter().restoreSegment(appId,params);
                msg = "update";
            }

            // A positive row count counts as success, and only deletions add that count to the
            // data warning. For zero rows only a debug warning is logged. The in-flight counter is
            // decremented in both cases, but not for null input.
            if (rows > 0) {
                if (delete) {
                    dataWarn.addDeleteDelay(rows).commit();
                }
            } else {
                if (Logger.DEBUG) {
                    Logger.warn(logTag, tag + msg + " data failed!! ");
                }
            }
            int newValue = scheduler.getDelaySendingCount().decrementAndGet();
            if (Logger.DEBUG) {
                Logger.info(logTag,tag + "delay upload finished ,Decrement one sending delay , current : " + newValue);
            }
        }
        return RESULT;
    }
}
