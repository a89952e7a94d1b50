/*
 * Stand-in for com.vivo.v5.webkit.WebView, the WebView of a browser-kernel SDK that is not part of
 * this project (V5WebJSManager registers its JavaScript bridge on it). This plain stand-in is a
 * view that hosts a platform android.webkit.WebView and hands the calls V5WebJSManager makes to it.
 */
package com.vivo.v5.webkit;

import android.content.Context;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {
    private final android.webkit.WebView kernel;

    public WebView(Context context) {
        super(context);
        kernel = new android.webkit.WebView(context);
        addView(kernel);
    }

    public WebSettings getSettings() {
        return kernel.getSettings();
    }

    public void addJavascriptInterface(Object object, String name) {
        kernel.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        kernel.removeJavascriptInterface(name);
    }

    public void loadUrl(String url) {
        kernel.loadUrl(url);
    }
}
