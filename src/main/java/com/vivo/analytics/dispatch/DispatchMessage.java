/*
 * Carries the arguments of one Dispatcher request in a mutable object taken from the shared POOL.
 * A caller calls obtain with a type, fills only the fields that type reads through the chained
 * setters, and ends with send or sendDelayed. recycle returns the object to the pool. reset
 * restores every field to the value a new instance starts with: eventType -1, everything else
 * zero, false or null.
 */
package com.vivo.analytics.dispatch;

import android.content.Context;
import android.os.Handler;

import com.vivo.analytics.Callback;
import com.vivo.analytics.Interceptor;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;

import java.util.List;

/**
 * One request to the Dispatcher: the type goes into Message.what and the message itself into
 * Message.obj. The Dispatcher's handler recycles it after handling, so it is reused by a later
 * obtain() and must not be touched after send().
 */
public final class DispatchMessage extends ObjectPool.Poolable<DispatchMessage> {
    public static final String TAG = "DispatchMessage";

    /**
     * Static and shared by every caller of obtain. The factory builds plain new instances whose
     * fields already hold the values reset restores.
     */
    public static final ObjectPool<DispatchMessage> POOL
            = new ObjectPool<>(8, TAG, new ObjectPool.Factory<DispatchMessage>() {
        @Override
        public DispatchMessage create() {
            return new DispatchMessage();
        }
    });

    public int type;
    public String appId;
    public Context context;
    public String version;
    public boolean explicitAppId;
    public Object extra;
    public Config config;
    public Callback callback;
    public ExternalIdentifier externalIdentifier;
    public List<Event> events;
    public int requestId;
    /**
     * Starts at -1, not 0, and reset restores -1 as well.
     */
    public int eventType = -1;
    public int reportType;
    public PierceParamsCallback pierceParamsCallback;
    public TraceIdCallback traceIdCallback;
    public String userTag;
    public String traceId;
    public String source;
    public Interceptor interceptor;
    public int level;

    /**
     * Only type is set here. Every other field keeps its reset value, so a caller sets just what
     * its message type needs. For example, EventCenter.flush obtains type 17 and sets only appId.
     */
    public static DispatchMessage obtain(int type) {
        DispatchMessage msg = POOL.acquire();
        msg.type = type;
        return msg;
    }

    /**
     * level goes straight to POOL.trim, while clearPool empties the pool. Both act on the static
     * pool shared by every sender.
     */
    public static void trimPool(int level) {
        POOL.trim(level);
    }

    public static void clearPool() {
        POOL.clear();
    }

    /**
     * A message the handler refuses (its looper has quit) goes straight back to the pool.
     */
    public boolean send(Handler handler) {
        return sendDelayed(handler, 0);
    }

    /**
     * On a false return the message is already back in the pool. A caller that wants to retry must
     * obtain a new message rather than resend this one.
     */
    public boolean sendDelayed(Handler handler, long delayMillis) {
        // The message goes in as obj and the type as what. Handler.obtainMessage takes the
        // wrapping android Message from the platform's own message pool.
        final boolean sent = handler.sendMessageDelayed(handler.obtainMessage(type, this), delayMillis);
        if (!sent) {
            recycle();
        }
        return sent;
    }

    /**
     * After this call, a later obtain may hand the same object to another caller, so no reference
     * to it should be kept.
     */
    public void recycle() {
        POOL.release(this);
    }

    @Override
    public void reset() {
        // This list must stay in step with the fields above. A field that is added but not cleared
        // here would carry one request's value into the next request that reuses the object.
        type = 0;
        appId = null;
        context = null;
        version = null;
        explicitAppId = false;
        extra = null;
        config = null;
        callback = null;
        externalIdentifier = null;
        events = null;
        requestId = 0;
        eventType = -1;
        reportType = 0;
        pierceParamsCallback = null;
        traceIdCallback = null;
        userTag = null;
        traceId = null;
        source = null;
        interceptor = null;
        level = 0;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Each setter returns this, so a request is built in one chain ending in send, as EventCenter
     * does.
     */
    public DispatchMessage setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public DispatchMessage setContext(Context context) {
        this.context = context;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public DispatchMessage setVersion(String version) {
        this.version = version;
        return this;
    }

    public boolean isExplicitAppId() {
        return explicitAppId;
    }

    public DispatchMessage setExplicitAppId(boolean explicitAppId) {
        this.explicitAppId = explicitAppId;
        return this;
    }

    public Object getExtra() {
        return extra;
    }

    public Config getConfig() {
        return config;
    }

    public DispatchMessage setConfig(Config config) {
        this.config = config;
        return this;
    }

    public Callback getCallback() {
        return callback;
    }

    public DispatchMessage setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public ExternalIdentifier getExternalIdentifier() {
        return externalIdentifier;
    }

    public DispatchMessage setExternalIdentifier(ExternalIdentifier externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
        return this;
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * The list is stored by reference, not copied. EventCenter hands over a list it does not touch
     * afterwards.
     */
    public DispatchMessage setEvents(List<Event> events) {
        this.events = events;
        return this;
    }

    /** The origin type given to each event of a type 6 message (Event.ORIGIN_TYPE_*). */
    public int getRequestId() {
        return requestId;
    }

    public DispatchMessage setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * EventCenter.dispatchManualReport passes -1 with type 7 to cover every event type of the
     * appId.
     */
    public DispatchMessage setEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public int getReportType() {
        return reportType;
    }

    public DispatchMessage setReportType(int reportType) {
        this.reportType = reportType;
        return this;
    }

    public PierceParamsCallback getPierceParamsCallback() {
        return pierceParamsCallback;
    }

    public DispatchMessage setPierceParamsCallback(PierceParamsCallback callback) {
        this.pierceParamsCallback = callback;
        return this;
    }

    public TraceIdCallback getTraceIdCallback() {
        return traceIdCallback;
    }

    public DispatchMessage setTraceIdCallback(TraceIdCallback callback) {
        this.traceIdCallback = callback;
        return this;
    }

    public String getUserTag() {
        return userTag;
    }

    public DispatchMessage setUserTag(String userTag) {
        this.userTag = userTag;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public DispatchMessage setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getSource() {
        return source;
    }

    public DispatchMessage setSource(String source) {
        this.source = source;
        return this;
    }

    public Interceptor getInterceptor() {
        return interceptor;
    }

    public DispatchMessage setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public int getLevel() {
        return level;
    }

    public DispatchMessage setLevel(int level) {
        this.level = level;
        return this;
    }
}
