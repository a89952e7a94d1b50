/*
 * Fans each result of one appId out to its registered callbacks. Sticky results are stored as
 * [code, msg, events, eventIds] arrays and replayed to each callback when it is added. Both lists
 * are copy-on-write, so a notify loop iterates a snapshot while other threads add or remove.
 */
package com.vivo.analytics.internal.report.result;

import com.vivo.analytics.Callback;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The callbacks of one appId. Sticky results (set-up failures) are kept, so that a callback
 * registered later still hears of them.
 */
public final class CallbackList {
    private static final String TAG = "CallbackList";

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final List<Object[]> stickyResults = new CopyOnWriteArrayList<>();

    public void add(Callback callback) {
        // Null and already-registered callbacks are ignored, so no callback is registered twice or
        // replayed twice.
        if (callback == null || callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
        // Replays in the order the sticky results arrived; the casts depend on the slot layout
        // written in notifyResult.
        for (Object[] result : stickyResults) {
            @SuppressWarnings("unchecked")
            List<Event> events = (List<Event>) result[2];
            notify(callback, (Integer) result[0], (String) result[1], events, (String) result[3]);
        }
    }

    public void remove(Callback callback) {
        callbacks.remove(callback);
    }

    public void notifyResult(ReportMessage result) {
        if (result == null) {
            return;
        }
        // The message is recycled after this call, so the events are copied.
        List<Event> events = new ArrayList<>(result.getEvents());
        // The ids are computed once, before the loop, while the message still holds its events.
        String eventIds = result.getEventIds();
        if (result.isSticky()) {
            stickyResults.add(new Object[]{result.getCode(), result.getMsg(), events, eventIds});
        }
        for (Callback callback : callbacks) {
            notify(callback, result.getCode(), result.getMsg(), events, eventIds);
        }
    }

    /**
     * A throwing callback is only logged, so the remaining callbacks still get the result.
     */
    private void notify(Callback callback, int code, String msg, List<Event> events, String eventIds) {
        try {
            callback.onRespond(code, msg, events, eventIds);
        } catch (Throwable t) {
            Logger.error(TAG, "callback onRespond failed", t);
        }
    }
}
