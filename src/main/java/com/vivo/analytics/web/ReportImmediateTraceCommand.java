package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.VivoTracker;

/**
 *   立即上报透传数据的命令实现: as ReportTraceCommand, but the event is sent at once.
 */
public class ReportImmediateTraceCommand extends ReportTraceCommand {

    public ReportImmediateTraceCommand(Context context, OnCommandExcuteCallback callback) {
        super(context, callback);
    }

    @Override
    public void doExecute() {
        VivoTracker.onImmediateEvent(traceEvent);
    }
}
