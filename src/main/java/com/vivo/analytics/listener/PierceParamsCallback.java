package com.vivo.analytics.listener;

import com.vivo.analytics.Keep;

import java.util.Map;

/**
 * Receives the pierce params committed for an appId (VivoTracker.requestCurrentPierceParams);
 * called on the processor's worker thread.
 */
@Keep
public interface PierceParamsCallback {
    void onPierceParams(Map<String, String> params);
}
