/*
 * Coordinates warning storage and upload for one process. WarnHandler runs on the given looper and
 * handles two jobs: recording an app id that has warnings (MSG_ADD, saved in WarnValue) and
 * uploading (MSG_UPLOAD). The WarnEmitter is built on that same looper, so emitter writes and
 * uploads run in order on one thread. An upload runs at most once per WarnValue interval. It
 * collects stored init and data warnings for each recorded app id, plus config and HTTP warnings,
 * deletes them from storage as it reads them, dispatches them in one batch and resets the
 * interval.
 */
package com.vivo.analytics.warn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.a.cache.WarnDatabase;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.internal.handler.BaseHandler;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn2.ConfigWarnFactory;
import com.vivo.analytics.warn2.DataWarnFactory;
import com.vivo.analytics.warn2.DataWarnFactory.DataWarn;
import com.vivo.analytics.warn2.HttpWarnFactory;
import com.vivo.analytics.warn2.InitWarnFactory;
import com.vivo.analytics.warn2.InitWarnFactory.InitWarn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WarnWorker {

    public static final String TAG = "WarnWorker";

    public static final int MSG_INIT = 0;
    public static final int MSG_ADD = 1;
    public static final int MSG_UPLOAD = 2;

    /**
     * Warnings are cached by appId, and by appId then event type, so each is created once and
     * reused across uploads.
     */
    public Map<String, InitWarn> initWarns = new ConcurrentHashMap<String, InitWarn>(4);
    public Map<String, Map<Integer, DataWarn>> dataWarns = new ConcurrentHashMap<String, Map<Integer, DataWarn>>(4);

    public final ProcessNameUtils processNameUtils;

    public final WarnEmitter emitter;

    public final WarnValue warnValue;

    /**
     * Set after the first upload attempt whether or not canUpload allowed it; after that,
     * scheduleUpload posts only immediate requests.
     */
    public boolean hasUploaded = false;

    public Context context;

    /**
     * Wall-clock time of the last event-center flush; it starts at 0, so the first scheduleUpload
     * flushes.
     */
    public long lastFlushTime;

    public final Handler handler;

    /**
     * The handler is created first because getLooper reads it to build the emitter; WarnValue is
     * loaded last, on the calling thread.
     */
    public WarnWorker(final Context context, final WarnDatabase database, Looper lp, ProcessNameUtils processNameUtils) {
        this.context = context;
        // warn msg handler thread
        this.handler = new WarnHandler(lp);

        this.processNameUtils = processNameUtils;

        // db emitter init
        this.emitter = new WarnEmitter(database, getLooper());
        if (Logger.enabled) { Logger.info(TAG, StringUtils.newBuilder("warn db emitter init: ").append(emitter != null).toString());}

        this.warnValue = WarnValue.create(this.context, this.processNameUtils);
    }

    public WarnEmitter getEmitter() {
        return emitter;
    }

    public Looper getLooper(){
        return handler.getLooper();
    }

    public DataWarn getNoOpDataWarn() {
        return DataWarnFactory.getNoOp();
    }

    /**
     * With create false this returns the shared no-op. Otherwise it returns the cached warning for
     * appId and eventType, creating and caching it on first use.
     */
    public DataWarn getDataWarn(Context context, String appId, int eventType, boolean create) {
        DataWarn warn;
        if (!create) {
            warn = DataWarnFactory.getNoOp();
        } else {
            Map<Integer, DataWarn> typedWarns = dataWarns.get(appId);
            if (typedWarns == null) {
                typedWarns = new ConcurrentHashMap<Integer, DataWarn>(4);
                dataWarns.put(appId, typedWarns);
            }
            warn = typedWarns.get(eventType);
            if (warn == null) {
                warn = DataWarnFactory.create(context, processNameUtils, appId, eventType, handler);
                typedWarns.put(eventType, warn);
            }
        }

        return warn;
    }

    /**
     * Cached by appId only, so version matters only when the warning is first created; later calls
     * with another version get the cached one.
     */
    public InitWarn getInitWarn(Context context, String appId, String version, boolean create) {
        InitWarn warn;
        if (!create) {
            warn = InitWarnFactory.getNoOp();
        } else {
            warn = initWarns.get(appId);
            if (warn == null) {
                warn = InitWarnFactory.create(context, processNameUtils, appId, version);
                initWarns.put(appId, warn);
            }
        }
        return warn;
    }


    /**
     * WarnHandler adds the id to WarnValue and commits it on its own thread.
     */
    public void postWarnAdd(String appId) {
        WarnMessage.obtain(MSG_ADD).withAppId(appId).sendTo(handler);
    }

    public class WarnHandler extends BaseHandler<WarnMessage> {
        @Override
        public String getThreadName() {
            return "WarnHandler";
        }

        @Override
        public boolean isSynchronous() {
            return false;
        }

        public WarnHandler(Looper looper) {
            super(looper);
        }

        @Override
        public boolean handleMessage(int what, WarnMessage obj) {
            boolean res = true;
            switch (what) {
                case MSG_ADD:
                    getWarnValue(WarnWorker.this).addAppId(obj.getAppId()).commit();
                    break;
                case MSG_UPLOAD:
                    triggerUpload(WarnWorker.this);
                    break;
                default:
                    res = false;
                    break;
            }
            return res;
        }
    }

    /**
     * A disabled config stops everything, including the flush. The event-center flush runs at most
     * once per five minutes of wall-clock time: calls at 0 and 3 minutes flush once, and a call at
     * 6 minutes flushes again. An upload already in the queue is not queued twice.
     */
    public void scheduleUpload(boolean immediate, ReportConfig config) {
        if (null != config && config.isReportDisabled()) { return; }

        long now = System.currentTimeMillis();

        if (now - lastFlushTime > TimeUnit.MINUTES.toMillis(5)) {
            lastFlushTime = now;
            EventCenter.getInstance().flush("65");
        }

        if (!immediate && hasUploaded) {
            return;
        }

        if (!handler.hasMessages(MSG_UPLOAD)) {
            handler.sendEmptyMessage(MSG_UPLOAD);
        }

    }


    public static void triggerUpload(WarnWorker arg) {
        arg.uploadWarnEvents();
    }

    /**
     * Runs on the handler thread. collectEvents(true) deletes stored records as it reads them, so the
     * collected events are only in this list until dispatched.
     */
    private void uploadWarnEvents() {
        // A refused upload still sets hasUploaded, and on the very first call canUpload starts the
        // 24-hour interval.
        boolean isReport = warnValue.canUpload();
        if (Logger.enabled) { StringUtils.logConcatBoolean("upload warn event. canUpload: ", isReport, TAG); }
        if (isReport) {

            // The app ids recorded through postWarnAdd since the last reset.
            final List<String> keys = warnValue.getAppIds();

            // Each app id is queried for these three event types.
            final int[] scenes = {Event.EVENT_TYPE_TRACE, Event.EVENT_TYPE_SINGLE, Event.EVENT_TYPE_MONITOR};

            List<Event> events = new ArrayList<Event>(16);
            for (String key : keys) {
                // An empty version keeps the stored one.
                events.addAll(
                        getInitWarn(context, key, "", true)
                                .collectEvents(true));

                for (int scene : scenes) {
                    events.addAll(
                            getDataWarn(context, key, scene, true)
                                    .collectEvents(true));
                }
            }

            events.addAll(
                    ConfigWarnFactory.create(emitter).collectEvents(true));

            events.addAll(
                    HttpWarnFactory.createForEmitter(emitter).collectEvents(true));

            if (Logger.enabled) Logger.info(TAG, StringUtils.newBuilder("WarnEvent upload, size: ").append(events.size()).toString());
            if (events.size() > 0) {
                EventCenter.getInstance().dispatchAll(
                        "65", events);
            }
            // Runs after dispatch and even when no events were found, so each allowed upload
            // starts a new interval with an empty id set.
            warnValue.resetUploadTime(true).commit();
        }
        hasUploaded = true;
    }


    /**
     * Plain carrier: obtain makes a new object each time, and sendTo stores it as msg.obj so
     * WarnHandler receives it typed.
     */
    public static class WarnMessage {
        public String appId;
        public int what;

        public WarnMessage(int what) {
            this.what = what;
        }

        public static WarnMessage obtain(int what) {
            return new WarnMessage(what);
        }

        public WarnMessage withAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public String getAppId() { return appId;}

        public void sendTo(Handler handler) {
            Message msg = handler.obtainMessage(what);
            msg.obj = this;
            msg.sendToTarget();
        }

    }

    public static WarnValue getWarnValue(WarnWorker arg) {
        return arg.warnValue;
    }

}
