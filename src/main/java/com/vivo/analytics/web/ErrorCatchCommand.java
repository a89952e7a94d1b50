/*
 * Records how a page wants errors caught, then acts on it. process reads the local flag and the
 * web function name from the event JSON, and doExecute later asks the callback to catch errors
 * either in the page or locally. process has to run before doExecute, or the default values pick
 * local catching.
 */
package com.vivo.analytics.web;

import android.content.Context;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.utils.JsonUtils;

import org.json.JSONObject;

/**
 *  异常捕获的命令实现
 */
public class ErrorCatchCommand extends BaseReportCommand {

    public static final String NOT_COMPATIBLE_COMMAND_NAME = "NotCompatiblityCommond";
    public static final String LOCAL_ERROR_CATCH_KEY = "localErrorCatch";
    public static final String WEB_ERROR_CATCH_KEY = "webErrorCatch";

    //是否进行本地异常捕获
    public boolean mCatchErrorByLocal = false;
    //由网页捕获异常时调用的JS函数
    public String mWebCatchErrorFunc = "";

    public ErrorCatchCommand(Context context, OnCommandExcuteCallback callback) {
        super(context, callback, true);
    }

    @Override
    public void doExecute() {
        if(callback != null){
            // Web catching needs the local flag off and a function name with non-blank text; for
            // example, a name of "  " trims to empty and falls through to local catching.
            if(!mCatchErrorByLocal && mWebCatchErrorFunc != null && mWebCatchErrorFunc.trim().length() > 0) {
                callback.catchErrorByWeb(mWebCatchErrorFunc);
            }else {
                callback.catchErrorByLocal();
            }
        }
    }

    @Override
    public void process(JSONObject eventData) {
        // When a key is absent, the field keeps its current value.
        if (eventData.has(LOCAL_ERROR_CATCH_KEY)) {
            mCatchErrorByLocal = JsonUtils.optBoolean(eventData, LOCAL_ERROR_CATCH_KEY, false);
        }
        if (eventData.has(WEB_ERROR_CATCH_KEY)) {
            mWebCatchErrorFunc = JsonUtils.optString(eventData, WEB_ERROR_CATCH_KEY, "");
        }

        if(Logger.DEBUG) Logger.info(NOT_COMPATIBLE_COMMAND_NAME, StringUtils.newBuilder("doParser() ,mCatchErrorByLocal: ").append(mCatchErrorByLocal).append(" mWebCatchErrorFunc: ").append(mWebCatchErrorFunc).toString());
    }
}
