/*
 * Forwards analytics data to a separate visual app through a content provider, when that app is
 * installed or a device property enables it. onCallback handles SDK results and onJSEvent handles
 * web events; both filter by target app id and post messages to TransmitHandler. On its background
 * thread, TransmitHandler queries the target app ids and inserts encrypted payloads. The common
 * data taken from a 1003 result is sent once per resume: onAppPause clears commonDataSent, and the
 * next event or id result sends it again ahead of its own payload. init must run first, since it
 * creates the handler and registers this object as the global callback.
 */
package com.vivo.analytics.callback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.analytics.VivoSDKTracker;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.CommonUtils;
import com.vivo.analytics.core.utils.DeviceProperties;
import com.vivo.analytics.core.utils.SecurityUtil;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.trace.TraceEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VisualTransmit implements GlobalCallback {
    private static final String VISUAL_APP_PACKAGE = "com.vivo.nebula.visual";
    private static final String VISUAL_APP_ID = "20000";
    private static final String TAG = "VisualTransmit";
    private static final int MSG_QUERY_APP_ID = 100;
    private static final int MSG_INSERT_ANDROID = 101;
    private static final int MSG_INSERT_H5 = 102;
    private static final int MSG_INSERT_COMMON = 103;
    /**
     * Static and volatile: the handler thread replaces the whole list after each query, and other
     * threads read the new reference. It stays empty until the first query completes.
     */
    private static volatile List<String> targetAppIds = new ArrayList<>();

    /**
     * Last identifier type value seen per app id, so onIdsChange reports true only when the value
     * differs.
     */
    private final Map<String, Integer> idChanges = new ConcurrentHashMap<>();
    private TransmitHandler transmitHandler;
    /**
     * Set only while empty, so the first 1003 message is kept for the life of the singleton and
     * later ones are ignored.
     */
    private String pendingCommonData = ""; // track latest common data
    private volatile boolean commonDataSent = false;
    /**
     * While false, onCallback drops every result; only init sets it.
     */
    private boolean enabled = false;

    private VisualTransmit() {
    }

    private boolean shouldEnable(Context context) {
        return VersionUtil.isAppInstalled(context, VISUAL_APP_PACKAGE) || DeviceProperties.isVisualTransmitEnabled();
    }

    private boolean isTargetAppId(String testAppId) {
        if (targetAppIds == null || targetAppIds.isEmpty()) {
            // The query is only posted and runs later on the handler thread, so this call still
            // checks the current empty list and returns false; events before the first query
            // finishes are dropped.
            queryAppId();
        }
        boolean is = (targetAppIds != null && targetAppIds.contains(testAppId));

        if (Logger.verboseEnabled && !is) {
            Logger.debug(TAG, new StringBuilder()
                    .append("isTargetAppId, targetAppIds:")
                    .append(targetAppIds)
                    .append(",appId:").append(testAppId)
                    .toString());
        }

        return is;
    }


    public static VisualTransmit getInstance() {
        return VisualTransmit.InstanceHolder.get();
    }

    private String buildEventJson(ReportResult rp) {
        String json = rp.getMsg();
        // Only the first event is used, so getEvents() must not be empty.
        Event event = rp.getEvents().get(0);
        try {
            // The message must be a JSON object; on a parse failure the raw message is returned
            // unchanged.
            JSONObject jsonObject = new JSONObject(json);
            if (rp.getEventType() == Event.EVENT_TYPE_TRACE) {
                TraceEvent trace = (TraceEvent) event;
                jsonObject.put("event_time", String.valueOf(event.getCreateTime()));
                jsonObject.put("isJump", trace.isJump());
                jsonObject.put("isIntercept", trace.isInterceptPierce());
            }
            jsonObject.put("eventType", event.getEventType());
            jsonObject.put("originType", event.getOriginType());
            json = jsonObject.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "parseToEventJson Exception:", e);
        }
        return json;
    }

    private void queryAppId() {
        if (transmitHandler != null) {
            transmitHandler.obtainMessage(MSG_QUERY_APP_ID).sendToTarget();
        }
    }

    // Sends the common data once per resume.
    private synchronized void sendCommonData() {
        // synchronized together with the flag check means concurrent callers post the common data
        // at most once until onAppPause clears the flag.
        if (!commonDataSent && !TextUtils.isEmpty(pendingCommonData)) {
            commonDataSent = true;
            transmitHandler.obtainMessage(MSG_INSERT_COMMON, pendingCommonData).sendToTarget();
        }
    }

    public void onAppPause() {
        Logger.debug(TAG, "onAppPause: ");
        commonDataSent = false;
    }

    public void init(Context context) {
        // The handler thread is created only when Logger.platformEnabled is also true; otherwise
        // no handler exists, and later onJSEvent calls only log an error.
        enabled = shouldEnable(context);
        if (Logger.platformEnabled && enabled) {
            // init
            HandlerThread transThread = new HandlerThread("Transmit");
            transThread.start();
            transmitHandler = new TransmitHandler(transThread.getLooper(), context);
            VivoSDKTracker.registerCallback(VISUAL_APP_ID, this);
            // Starts the first app-id query right after registration.
            onAppResume();
            Logger.debug(TAG, "init success");
        } else if (Logger.debugEnabled) {
            Logger.warn(TAG, "not init, check acme enable or VisualApp is installed");
        }
    }

    public void onJSEvent(String data) {
        if (transmitHandler != null) {
            // Common data is sent before the appId check, so it goes out even when this event is
            // then dropped or fails to parse.
            sendCommonData();
            try {
                JSONObject dataObject = new JSONObject(data);
                // Expects a JSON object whose "common" object holds "appId"; any other shape
                // throws, and the event is dropped with a log.
                JSONObject commObject = dataObject.getJSONObject("common");
                String appId = commObject.getString("appId");
                if (isTargetAppId(appId)) {
                    if (Logger.verboseEnabled) {
                        Logger.debug(TAG, "onJSEvent: " + data);
                    }
                    transmitHandler.obtainMessage(MSG_INSERT_H5, data).sendToTarget();
                }
            } catch (Exception e) {
                Logger.error(TAG, "onJSEvent parse failed1:", e);
            }

        } else {
            Logger.error(TAG, "error: js event before android SDK init!");
        }
    }

    public void onAppResume() {
        Logger.debug(TAG, "onAppResume: ");
        queryAppId();
    }

    @Override
    public void onCallback(ReportResult output) {
        if (!enabled) return;
        int resultCode = output.getCode();
        // Only 1002 results with their events and 1003 id data, as built by notifyIdentifiers, are
        // forwarded.
        if (resultCode == 1002
                || resultCode == 1003) {
            // Both codes are filtered by the app id that the result carries.
            if (!isTargetAppId(output.getAppId())) {
                return;
            }

            if (resultCode == 1002) {
                // Posting the common data first puts it ahead of the event in the handler's queue,
                // so the provider receives them in that order.
                sendCommonData();
                String data = buildEventJson(output);
                Message msg = transmitHandler.obtainMessage(MSG_INSERT_ANDROID, data);
                msg.sendToTarget();
            } else if (resultCode == 1003) {
                if (TextUtils.isEmpty(pendingCommonData)) {
                    pendingCommonData = output.getMsg();
                }
                sendCommonData();
            }
        }

    }

    @Override
    public void onRespond(int i, String s, List<Event> list, String s1) {
        //empty
    }

    @Override
    public boolean onIdsChange(String appId, int types) {
        boolean enable = false;
        Integer oldType = null;
        if (idChanges.containsKey(appId)) {
            oldType = idChanges.get(appId);
        }
        // The Integer is unboxed against the int, so values are compared, not references. Example:
        // the first call for an app with types 5 returns true and stores 5. A repeat with 5
        // returns false. A call with 6 returns true and stores 6.
        enable = oldType == null || oldType != types;
        if (enable) {
            idChanges.put(appId, types);
        }
        return enable;
    }

    /**
     * All provider I/O runs on the Transmit thread, away from the callers' threads, and messages
     * are handled one at a time in posting order.
     */
    public static class TransmitHandler extends Handler {

        private static final String ENCODED_QUERY_URI = "ADQAAAAATOesfwABJGpuaXNnbWFpbkBjb20udml2by5hbmFseXRpY3MuZXhhbXBsZQACBY5sWsBQT1iTbbJSECKPkonYZS3xn2KbdtOSHmPdJy1yZfF0Fh3xymk0C44yRxZoAmf9zszUC8i_BF5lSChK0Hs";
        private static final String ENCODED_INSERT_URI = "ADQAAAAATOesfwABJGpuaXNnbWFpbkBjb20udml2by5hbmFseXRpY3MuZXhhbXBsZQACBY5sWsBQT1iTbbJSECKPkonYZS3xn2KbdtOSHmPdJy1yah9kGfLb6na0Dj5FIC1Gd1eLm7s8LpWoWnys0aMLQLQ";
        private static final String KEY_H5 = "data_h5";
        private static final String KEY_ANDROID = "data_android";
        private static final String KEY_COMMON = "data_common";

        private final Context context;
        private Uri queryUri = null;
        private Uri insertUri = null;

        public TransmitHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
            try {
                // If decryption or parsing fails, the URIs stay null and the error is only logged.
                queryUri = Uri.parse(SecurityUtil.decryptString(context, ENCODED_QUERY_URI));
                insertUri = Uri.parse(SecurityUtil.decryptString(context,
                        ENCODED_INSERT_URI));
            } catch (Exception err) {
                Logger.error(TAG, new StringBuilder()
                        .append("init error:")
                        .append(err.toString()).toString());
            }
        }

        private void queryAppId() {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        queryUri,
                        null, null, null, null);
                String appIds = null;
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first column of the first row is read; an empty cursor passes null
                    // to CommonUtils.parseList.
                    appIds = cursor.getString(0);
                }

                // The list is replaced as a whole; if an exception is thrown, the previous list
                // stays.
                targetAppIds = CommonUtils.parseList(appIds);
            } catch (Exception err) {
                Logger.error(TAG, "queryAppId failed: " + err.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Stores the data encrypted and Base64 encoded under the given key.
        private void insertData(String key, String data) {
            if (Logger.verboseEnabled) {
                Logger.debug(TAG, "insertData: " + data);
            }
            try {
                byte[] enc = SecurityUtil.encryptBinary(context, data.getBytes("UTF-8"));
                // NO_WRAP keeps the Base64 text on one line with no newline characters.
                String val = Base64.encodeToString(enc, Base64.NO_WRAP);
                ContentValues values = new ContentValues();
                // Each insert carries a single key: data_android, data_h5 or data_common, chosen
                // by message type.
                values.put(key, val);
                context.getContentResolver().insert(insertUri, values);
            } catch (Exception err) {
                Logger.error(TAG, "insert error:", err);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            String data;
            // For the three insert types, obj is cast to String; unknown codes are ignored.
            switch (msg.what) {
                case MSG_INSERT_ANDROID:
                    data = (String) msg.obj;
                    insertData(KEY_ANDROID, data);
                    break;
                case MSG_QUERY_APP_ID:
                    queryAppId();
                    break;
                case MSG_INSERT_H5:
                    data = (String) msg.obj;
                    insertData(KEY_H5, data);
                    break;
                case MSG_INSERT_COMMON:
                    data = (String) msg.obj;
                    insertData(KEY_COMMON, data);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Class initialization runs once, so every caller of get() receives the same instance, created
     * on first use.
     */
    private static class InstanceHolder {
        private static final VisualTransmit INSTANCE = new VisualTransmit();

        private static VisualTransmit get() {
            return INSTANCE;
        }
    }
}
