/*
 * Base for commands called from a web page. parse turns a JSON string into a JSONObject, hands it
 * to the subclass's process, then posts doExecute to the main looper, so the work runs on the main
 * thread after parsing. getCommandFlags packs boolean identifier keys from that JSON into a
 * bitmask, and the callback carries errors back to the page host.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.vivo.analytics.Keep;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseReportCommand {
    public static final String ENCRYPT_KEY = "encrypt";
    public static final String TAG = "BaseReportCommand";
    public final Handler handler;
    public final OnCommandExcuteCallback callback;

    public BaseReportCommand(Context context, OnCommandExcuteCallback callback) {
        this(context, callback, false);
    }

    public BaseReportCommand(Context context, OnCommandExcuteCallback callback, boolean disablePostExec) {
        // The Handler is bound to the context's main looper, so doExecute runs there whatever
        // thread parse is called on.
        this.handler = new Handler(context.getMainLooper());
        this.callback = callback;
    }

    public abstract void doExecute();

    public abstract void process(JSONObject jsonObject);

    // Runs the command on the main thread.
    private void postExecute() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                BaseReportCommand.this.doExecute();
            }
        });
    }

    /**
     * An empty string skips process but still executes. A malformed string throws JSONException
     * before postExecute, so doExecute never runs for it.
     */
    public void parse(String jsonStr) throws JSONException {
        if (Logger.VERBOSE) {
            Logger.info(TAG, "parse: " + jsonStr);
        }
        if (TextUtils.isEmpty(jsonStr)) {
            postExecute();
            Logger.info(TAG, "doParse, parameters is null");
            return;
        }
        JSONObject jsonObj = new JSONObject(jsonStr);
        process(jsonObj);
        postExecute();
    }

    // Each identifier enabled in the JSON sets its own bit.
    public final int getCommandFlags(JSONObject jsonObj) {
        // Example: with imei and oaid true and every other key false or absent, the result is 1 |
        // 16 = 17. The first test can assign instead of OR because the value is still 0 at that
        // point.
        int commandFlags = 0;

        if (JsonUtils.getBoolean(jsonObj, "imei", false)) {
            commandFlags = 1;
        }
        if (JsonUtils.getBoolean(jsonObj, "e", false)) {
            commandFlags |= 2;
        }
        if (JsonUtils.getBoolean(jsonObj, "aaid", false)) {
            commandFlags |= 8;
        }
        if (JsonUtils.getBoolean(jsonObj, "oaid", false)) {
            commandFlags |= 16;
        }
        if (JsonUtils.getBoolean(jsonObj, "vaid", false)) {
            commandFlags |= 32;
        }
        if (JsonUtils.getBoolean(jsonObj, "udid", false)) {
            commandFlags |= 64;
        }
        if (JsonUtils.getBoolean(jsonObj, "gaid", false)) {
            commandFlags |= 128;
        }
        if (JsonUtils.getBoolean(jsonObj, "guid", false)) {
            commandFlags |= 256;
        }

        if (JsonUtils.getBoolean(jsonObj, "dsn", false)) {
            commandFlags |= 512;
        }
        return commandFlags;
    }

    @Keep
    public interface OnCommandExcuteCallback {
        void catchErrorByLocal();

        void catchErrorByWeb(String str);

        void showWebErrorMsg(String str);
    }
}
