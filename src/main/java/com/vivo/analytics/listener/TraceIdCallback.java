package com.vivo.analytics.listener;

import com.vivo.analytics.Keep;

/**
 * Receives the current trace id of an appId (VivoTracker.requestCurrentTraceId); called on the
 * processor's worker thread.
 */
@Keep
public interface TraceIdCallback {
    void onTraceId(String traceId);
}
