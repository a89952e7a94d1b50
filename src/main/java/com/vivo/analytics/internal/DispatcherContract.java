package com.vivo.analytics.internal;

import android.content.Context;

import com.vivo.analytics.Callback;
import com.vivo.analytics.Interceptor;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;

import java.util.List;

/**
 * The operations behind the facade's message types. The facade never calls them directly: it posts
 * a DispatchMessage, and the dispatcher's handler thread calls the matching method.
 */
public final class DispatcherContract {

    private DispatcherContract() {
    }

    public static abstract class BaseDispatcher {

        /** type 5; appId "@none@" takes the manifest's appId as the main appId */
        public abstract void init(Context context, String appId, String version);

        /** type 1 */
        public abstract void registerCallback(String appId, Callback callback);

        /** type 16 */
        public abstract void unregisterCallback(String appId, Callback callback);

        /** type 2 */
        public abstract void setGlobalConfig(Config config);

        /** type 3 */
        public abstract void setConfig(String appId, Config config);

        /** type 4 */
        public abstract void setExternalIdentifier(ExternalIdentifier identifier);

        /** type 6 */
        public abstract void onEvent(String appId, List<Event> events);

        /** type 7 with event type -1 */
        public abstract void manualReport(String appId);

        /** type 17 */
        public abstract void flush(String appId);

        /** type 10 */
        public abstract void refreshId(String appId);

        /** type 11 */
        public abstract void setUserTag(String appId, String tag);

        /** type 12 */
        public abstract void requestCurrentTraceId(String appId, TraceIdCallback callback);

        /** type 9 */
        public abstract void requestCurrentPierceParams(String appId, PierceParamsCallback callback);

        /** type 13 */
        public abstract void cacheTraceEvent(String appId, String traceId, String source);

        /** type 14 */
        public abstract void popTraceEvent(String appId, String traceId);

        /** type 19 */
        public abstract void addInterceptor(String appId, Interceptor interceptor);

        /** type 20 */
        public abstract void removeInterceptor(String appId, Interceptor interceptor);
    }
}
