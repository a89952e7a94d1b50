/*
 * Carries an error message from a JSON payload to the command callback: process stores the "msg"
 * value and doExecute later passes it to showWebErrorMsg, so process must run first.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.core.utils.JsonUtils;

import org.json.JSONObject;

public class WebErrorCommand extends BaseReportCommand {
    public static final String KEY_MSG = "msg";
    public String errorMessage;

    public WebErrorCommand(Context context, OnCommandExcuteCallback callback) {
        super(context, callback);
    }

    @Override
    public void process(JSONObject dataObject) {
        // Falls back to an empty string when the key is absent.
        this.errorMessage = JsonUtils.getString(dataObject, "msg", "");
    }

    @Override
    public void doExecute() {
        // With no callback the message is dropped without error.
        OnCommandExcuteCallback callback = this.callback;
        if (callback != null) {
            callback.showWebErrorMsg(this.errorMessage);
        }
    }
}
