/*
 * Bridges a page in the platform android.webkit.WebView to the command layer. It exposes itself as
 * reportCommand and serves as the callback for each command it creates. Call registerJsInterface
 * before anything else, since invokeLocal, processEvent and the debug toasts read the context of
 * the stored view. The page's invokeLocal calls go through CommandFactory with JSON parameters,
 * processEvent hands event data to JsEventProcessor, and the error callbacks log and may call a
 * page function.
 */
package com.vivo.analytics.web;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

public class WebJSManager implements JSInterface, BaseReportCommand.OnCommandExcuteCallback {
    public static final String JS_INTERFACE_NAME = "reportCommand";
    public static final String TAG = "WebJSManager";
    public WebView webView;

    /**
     * Any exception from removal is logged, not thrown, and the stored webView field stays set.
     */
    public void unregisterJsInterface(WebView webView) {
        if (webView != null) {
            try {
                webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "remove exception:", e);
                } else {
                    StringUtils.logException(e, StringUtils.newBuilder("remove exception: "), TAG);
                }
            }
        }
    }

    public void registerJsInterface(WebView webView) {
        this.webView = webView;
        if (this.webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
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
        CommandFactory.getInstance().createCommandAndExecute(this.webView.getContext(), funName, parameters, this);
    }

    @Override
    @JavascriptInterface
    public String processEvent(String data, int type, boolean compress, boolean encrypt, String tag) {
        return JsEventProcessor.processEvent(this.webView.getContext(), data, type, compress, encrypt, tag);
    }

    @Override
    public void catchErrorByLocal() {
        Logger.error(TAG, "catchErrorByLocal()");
        // Toasts show only when Logger.DEBUG is set, and they need a registered view because the
        // context comes from webView.
        if (Logger.DEBUG) {
            Toast.makeText(this.webView.getContext(), "catch error by local !!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void catchErrorByWeb(String jsFuncName) {
        Logger.error(TAG, "catchErrorByWeb");
        if (!TextUtils.isEmpty(jsFuncName) && this.webView != null) {
            this.webView.loadUrl("javascript:" + jsFuncName + "()");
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
