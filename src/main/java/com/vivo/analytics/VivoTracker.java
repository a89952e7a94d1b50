package com.vivo.analytics;

import android.content.Context;

import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.GlobalConfig;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.dispatch.DispatchMessage;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's front door. Every call only posts a DispatchMessage and returns; the Dispatcher's
 * handler thread does the work in posting order, so calls made right after init() see it done.
 * Calls without an appId act on the main appId, the one the manifest names ("@none@").
 */
@Keep
public final class VivoTracker {
    public static final String TAG = "VivoTracker";
    public static final String MAIN_APP_ID = "@none@";

    private VivoTracker() {
    }

    private static DispatchMessage obtain(int type) {
        return DispatchMessage.obtain(type).setAppId(MAIN_APP_ID);
    }

    private static void send(DispatchMessage msg) {
        msg.send(EventCenter.getInstance().getHandler());
    }

    /** Type 5: the main appId comes from the manifest and the version from the package. */
    public static void init(Context context) {
        send(obtain(5).setContext(context).setExplicitAppId(false));
    }

    /** Type 2; repeated calls merge into the config set before. */
    public static void setGlobalConfig(GlobalConfig config) {
        send(obtain(2).setConfig(config));
    }

    /** Type 3 for the main appId. */
    public static void setAppIdConfig(AppIdConfig config) {
        send(obtain(3).setConfig(config));
    }

    /** Type 4. */
    public static void setExternalIdentifier(ExternalIdentifier identifier) {
        send(obtain(4).setExternalIdentifier(identifier));
    }

    /** Type 6: the event is stored and sent with the next batch. */
    public static void onDelayEvent(Event event) {
        onEvent(event, Event.ORIGIN_TYPE_DELAY);
    }

    /** Type 6: the event is sent at once, and stored for a retry if that fails. */
    public static void onImmediateEvent(Event event) {
        onEvent(event, Event.ORIGIN_TYPE_IMMEDIATE);
    }

    private static void onEvent(Event event, int originType) {
        if (event == null) {
            Logger.error(TAG, "onEvent: null event ignored");
            return;
        }
        final List<Event> events = new ArrayList<>(1);
        events.add(event);
        EventCenter.getInstance().dispatchEvents(MAIN_APP_ID, events, originType);
    }

    /** Type 7: uploads the stored events of every event type. */
    public static void manualReport() {
        send(obtain(7).setEventType(-1));
    }

    /** Type 17: moves events held in memory into the database. */
    public static void flush() {
        send(obtain(17));
    }

    /** Type 9. */
    public static void requestCurrentPierceParams(PierceParamsCallback callback) {
        send(obtain(9).setPierceParamsCallback(callback));
    }

    /** Type 10. */
    public static void refreshId() {
        send(obtain(10));
    }

    /** Type 11. */
    public static void setUserTag(String tag) {
        send(obtain(11).setUserTag(tag));
    }

    /** Type 12. */
    public static void requestCurrentTraceId(TraceIdCallback callback) {
        send(obtain(12).setTraceIdCallback(callback));
    }

    /** Type 13. */
    public static void cacheTraceEvent(String traceId, String source) {
        send(obtain(13).setTraceId(traceId).setSource(source));
    }

    /** Type 14. */
    public static void popTraceEvent(String traceId) {
        send(obtain(14).setTraceId(traceId));
    }

    /** Type 19. */
    public static void addInterceptor(Interceptor interceptor) {
        send(obtain(19).setInterceptor(interceptor));
    }

    /** Type 20. */
    public static void removeInterceptor(Interceptor interceptor) {
        send(obtain(20).setInterceptor(interceptor));
    }
}
