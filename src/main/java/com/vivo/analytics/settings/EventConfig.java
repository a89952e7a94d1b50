/*
 * Holds the delivery settings for one event ID. A Builder collects the values through chained
 * setters, and build() passes the builder to the constructor, which copies each field through the
 * builder's static getters. Callers then query the result: mainly shouldReport, which applies
 * reportType to a given Event, plus the flags for forbidding, flow-limit whitelisting, network
 * limiting and retry. The fields stay public and writable after construction, so later changes
 * bypass the builder.
 */
package com.vivo.analytics.settings;

import com.vivo.analytics.core.event.Event;

public class EventConfig {
    /**
     * Shared by reportType and netLimitType. -1 is the builder default: shouldReport treats it as
     * deferring to the event, while isNetLimitOn treats it as off.
     */
    public static final int TYPE_AUTO = -1;
    public static final int TYPE_FORCE = 1;
    public static final int TYPE_OFF = 0;
    public static final String TAG = "EventConfig";
    public static final String KEY_ID = "id";
    public static final String KEY_NET = "net";
    public static final String KEY_UP = "up";
    public static final String KEY_FORBID = "forbid";
    public static final String KEY_FLOW_LIMIT = "fl";
    public static final String KEY_RETRY = "rty";
    public static final String KEY_RANDOM = "random";
    /**
     * The field initialisers below are overwritten by the only constructor, so a built instance
     * starts with the builder's values.
     */
    public String eventId;
    public int netLimitType;
    public int reportType;
    public boolean forbid = false;
    public boolean flowLimitWhite = false;
    public int retrySwitch = Builder.DEFAULT_RETRY_SWITCH;
    public int retryCount = Builder.DEFAULT_RETRY_COUNT;

    /**
     * Starts with netLimitType and reportType at TYPE_AUTO, both booleans false and both retry
     * values 0, and eventId stays null unless set. Every setter returns this so calls can be
     * chained.
     */
    public static final class Builder {
        private static final int DEFAULT_RETRY_SWITCH = 0;
        private static final int DEFAULT_RETRY_COUNT = 0;
        public String eventId;
        public int netLimitType = -1;
        public int reportType = -1;
        public boolean forbid = false;
        public boolean flowLimitWhite = false;
        public int retrySwitch = DEFAULT_RETRY_SWITCH;
        public int retryCount = DEFAULT_RETRY_COUNT;

        /**
         * These static getters take the builder as an argument and are what the EventConfig
         * constructor reads from.
         */
        public static String getEventId(Builder builder) {
            return builder.eventId;
        }

        public static boolean getForbid(Builder builder) {
            return builder.forbid;
        }

        public static boolean getFlowLimitWhite(Builder builder) {
            return builder.flowLimitWhite;
        }

        public static int getNetLimitType(Builder builder) {
            return builder.netLimitType;
        }

        public static int getReportType(Builder builder) {
            return builder.reportType;
        }

        public static int getRetrySwitch(Builder builder) {
            return builder.retrySwitch;
        }

        public static int getRetryCount(Builder builder) {
            return builder.retryCount;
        }

        public Builder setRetryCount(int c) {
            retryCount = c;
            return this;
        }

        public Builder setEventId(String id) {
            eventId = id;
            return this;
        }

        public Builder setFlowLimitWhite(boolean white) {
            flowLimitWhite = white;
            return this;
        }

        /**
         * Each call creates a new EventConfig from the builder's current values. One builder can
         * therefore produce several configs, and later setter calls do not change configs already
         * built.
         */
        public EventConfig build() {
            return new EventConfig(this);
        }

        public Builder setNetLimitType(int type) {
            netLimitType = type;
            return this;
        }

        public Builder setForbid(boolean b) {
            forbid = b;
            return this;
        }

        public Builder setReportType(int type) {
            reportType = type;
            return this;
        }

        public Builder setRetrySwitch(int s) {
            retrySwitch = s;
            return this;
        }

    }


    /**
     * Copies field by field; a null builder throws NullPointerException at the first getter.
     */
    public EventConfig(Builder builder) {
        eventId = Builder.getEventId(builder);
        forbid = Builder.getForbid(builder);
        flowLimitWhite = Builder.getFlowLimitWhite(builder);
        netLimitType = Builder.getNetLimitType(builder);
        reportType = Builder.getReportType(builder);
        retrySwitch = Builder.getRetrySwitch(builder);
        retryCount = Builder.getRetryCount(builder);
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Example: reportType 1 reports every event and 0 reports none. For -1 the event's origin type
     * decides. Any other value falls into the else branch and reports nothing.
     */
    public boolean shouldReport(Event event) {
        if (reportType == TYPE_AUTO) {
            // auto report type: only events of origin type 11 are reported
            return event.getOriginType() == Event.ORIGIN_TYPE_DELAY;
        } else {
            return reportType == TYPE_FORCE;
        }
    }

    public String getEventId() {
        return eventId;
    }

    public int getNetLimitType() {
        return netLimitType;
    }

    public boolean isFlowLimitWhite() {
        return flowLimitWhite;
    }

    public boolean isForbid() {
        return forbid;
    }

    /**
     * 判断是否开启重试开关
     */
    public boolean isRetrySwitch() {
        // Only 1 counts as on; the default 0 and any other value mean retries are off.
        return retrySwitch == 1;
    }

    public boolean isNetLimitOn() {
        // Only TYPE_FORCE enables the limit, so the builder default TYPE_AUTO reads as off here.
        return netLimitType == TYPE_FORCE;
    }

    @Override
    public String toString() {
        // Produces text such as EventConfig:[eventId:x][reportType:-1][forbid:false]…; retryCount
        // is not included.
        StringBuilder sb = new StringBuilder("EventConfig:");
        sb.append("[").append("eventId:").append(eventId).append("]");
        sb.append("[").append("reportType:").append(reportType)
                .append("]").append("[").append("forbid:")
                .append(forbid).append("]").append("[")
                .append("flowLimitWhite:").append(flowLimitWhite)
                .append("]").append("[").append("netLimitType:")
                .append(netLimitType).append("]").append("[")
                .append("retrySwitch:").append(retrySwitch)
                .append("]");
        return sb.toString();
    }

}
