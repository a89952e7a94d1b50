/*
 * Exposes itself to page scripts as reportCommand in the WebView class imported from outside
 * android.webkit, and acts as the callback for the commands it starts. registerJsInterface must
 * run first, because it stores the view whose context invokeLocal, processEvent and the debug
 * toasts use. invokeLocal sends the function name and JSON parameters to CommandFactory, and
 * processEvent forwards raw event data to JsEventProcessor. The error callbacks log and, when
 * given a function name, call back into the page.
 */
package com.vivo.analytics.web;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.v5.webkit.WebView;

public class V5WebJSManager implements JSInterface, BaseReportCommand.OnCommandExcuteCallback {
    public static final String JS_INTERFACE_NAME = "reportCommand";
    public static final String TAG = "V5WebJSManager";
    public WebView webView;

    /**
     * Only removes the bridge; the stored webView field is kept.
     */
    public void unregisterJsInterface(WebView v5WebView) {
        if (v5WebView != null) {
            try {
                v5WebView.removeJavascriptInterface(JS_INTERFACE_NAME);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "remove exception: ", e);
                } else {
                    StringUtils.logException(e, StringUtils.newBuilder("remove exception: "), TAG);
                }
            }
        }
    }

    public void registerJsInterface(WebView v5WebView) {
        this.webView = v5WebView;
        if (this.webView != null) {
            // JavaScript must be on for the page to reach the bridge object added next.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
        }
    }

    @Override
    @JavascriptInterface
    public int getSdkVersion() {
        return 3408;
    }

    @Override
    @JavascriptInterface
    public void invokeLocal(String funName, String parameters) {
        if (Logger.DEBUG) {
            Logger.debug(TAG, "invokeLocal() enter,---funName: " + funName);
        }
        // The created command is not kept, and this method returns nothing to the page.
        CommandFactory.getInstance().createCommandAndExecute(this.webView.getContext(), funName, parameters, this);
    }

    @Override
    @JavascriptInterface
    public String processEvent(String data, int type, boolean compress,
                               boolean encrypt, String tag) {
        return JsEventProcessor.processEvent(this.webView.getContext(), data, type, compress,
                encrypt, tag);
    }

    @Override
    public void catchErrorByLocal() {
        Logger.error(TAG, "catchErrorByLocal()");
        if (Logger.DEBUG) {
            Toast.makeText(this.webView.getContext(), "catch error by local !!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void catchErrorByWeb(String jsFuncName) {
        Logger.error(TAG, "catchErrorByWeb");
        if (!TextUtils.isEmpty(jsFuncName) && this.webView != null) {
            // Example: "onFail" loads "javascript:onFail()", which runs that page function with no
            // arguments.
            this.webView.loadUrl(StringUtils.concatThree("javascript:", jsFuncName, "()"));
        }
    }

    @Override
    public void showWebErrorMsg(String msg) {
        Logger.error(TAG, "showWebErrorMsg");
        if (Logger.DEBUG) {
            Toast.makeText(this.webView.getContext(), "catch error by web!!" + msg, Toast.LENGTH_SHORT).show();
        }
    }
}
