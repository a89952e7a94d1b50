/*
 * Holds a trace event with a trace type, a trace id, a standard-mode flag and two pass-through
 * parameter maps, on top of the shared Event fields set with EVENT_TYPE_TRACE. The map setters
 * copy incoming maps into fresh HashMaps and the map getters hand back further copies, so neither
 * side can change the stored maps through a shared reference. Pierce parameters are accepted only
 * when the type is TYPE_JUMP. Both pierce setters log a debug warning once isProcessed() reports
 * true, since the event may already have been handled.
 */
package com.vivo.analytics.trace;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.Keep;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.event.Event;

import java.util.HashMap;
import java.util.Map;


@Keep
public final class TraceEvent extends Event {
    public static final int TYPE_COMMON = 1;
    public static final int TYPE_JUMP = 2;
    public static final int TYPE_UNKNOW = -1;
    public Map<String, String> commitPierceParams;
    public boolean isInterceptPierce;
    public boolean isStandardMode = false;

    public Map<String, String> pierceParams;
    public String traceId;
    /**
     * The constructor always overwrites this, so TYPE_UNKNOW only shows if a caller passes it.
     */
    public int mTraceType = TYPE_UNKNOW;

    public TraceEvent(String eventName, int traceType, Map<String, String> eventParams) {
        super(eventName, eventParams, EVENT_TYPE_TRACE);
        this.mTraceType = traceType;
    }

    /**
     * Returns a copy, or null when nothing was set or the last map set was null or empty.
     */
    public Map<String, String> getCommitPierceParams() {
        if (this.commitPierceParams == null) {
            return null;
        }
        return new HashMap(this.commitPierceParams);
    }

    @Deprecated
    public Map<String, String> getPierceParams() {
        if (this.pierceParams == null) {
            return null;
        }
        return new HashMap(this.pierceParams);
    }

    public String getTraceId() {
        return this.traceId;
    }

    public boolean isInterceptPierce() {
        return this.isInterceptPierce;
    }

    public boolean isJump() {
        return this.mTraceType == TYPE_JUMP;
    }

    public boolean isStandardMode() {
        return this.isStandardMode;
    }

    /**
     * Null or empty input clears the field to null rather than storing an empty map.
     */
    public void setCommitPierceParams(Map<String, String> commitPierceParams) {
        if (commitPierceParams == null || commitPierceParams.isEmpty()) {
            this.commitPierceParams = null;
        } else {
            this.commitPierceParams = new HashMap(commitPierceParams);
        }
        if (isProcessed() && Logger.DEBUG) {
            Logger.warn("VivoData.TraceEvent", "该参数已处理完，继续设置可能不会生效");
        }
    }

    public void setInterceptPierce(boolean interceptPierce) {
        this.isInterceptPierce = interceptPierce;
    }

    /**
     * Unlike setCommitPierceParams, null or empty input here keeps any earlier map. On a non-jump
     * event the call only logs a debug warning and stores nothing.
     */
    public void setPierceParams(Map<String, String> pierceParams) {
        if (this.mTraceType == TYPE_JUMP) {
            if (!(pierceParams == null || pierceParams.isEmpty())) {
                this.pierceParams = new HashMap(pierceParams);
            }
            if (isProcessed() && Logger.DEBUG) {
                Logger.warn("VivoData.TraceEvent", "该参数已处理完，继续设置可能不会生效");
            }
        } else if (Logger.DEBUG) {
            Logger.warn("VivoData.TraceEvent", "透传参数只能在跳转事件中使用");
        }
    }

    public void setStandardMode(boolean standardMode) {
        this.isStandardMode = standardMode;
    }

    /**
     * Null or empty ids are ignored, keeping the previous id.
     */
    public void setTraceId(String traceId) {
        if (!TextUtils.isEmpty(traceId)) {
            this.traceId = traceId;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = StringUtils.newBuilder("TraceEvent{");
        sb.append(super.toString()).append("[").append("traceId:").append(this.traceId);
        sb.append("]").append("[").append("traceType:");
        StringUtils.appendParts(sb, this.mTraceType, "]", "[", "standard:");
        sb.append(this.isStandardMode).append("]").append("[").append("pierceParams:");
        // Both maps print as "-" unless Logger.VERBOSE is on.
        return sb.append(Logger.VERBOSE ? this.pierceParams : "-").append("]").append("[").append("interceptPierce:").append(this.isInterceptPierce).append("]").append("[").append("commitPierceParams:").append(Logger.VERBOSE ? this.commitPierceParams : "-").append("]").append("}").toString();
    }
}
