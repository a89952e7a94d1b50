package com.vivo.analytics.internal.report.result;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.report.model.ReportMessage;

/**
 * Writes each result that reaches the callbacks to the debug log.
 */
public final class EventRecorder {
    private static final String TAG = "EventRecorder";

    public void record(ReportMessage result) {
        if (result != null && Logger.DEBUG) {
            Logger.debug(TAG, result.toString());
        }
    }
}
