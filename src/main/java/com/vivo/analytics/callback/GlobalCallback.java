package com.vivo.analytics.callback;

import com.vivo.analytics.Callback;
import com.vivo.analytics.Keep;

/**
 * The one global callback: it sees every appId's results (onCallback) and decides whether an
 * appId's identifier types changed enough to be sent the identifiers (onIdsChange).
 */
@Keep
public interface GlobalCallback extends Callback {
    void onCallback(ReportResult output);

    boolean onIdsChange(String appId, int types);
}
