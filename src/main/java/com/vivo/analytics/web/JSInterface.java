package com.vivo.analytics.web;

import com.vivo.analytics.Keep;

/**
 * What a web page reaches through the "reportCommand" JavaScript object that WebJSManager and
 * V5WebJSManager register on a WebView.
 */
@Keep
public interface JSInterface {
    int getSdkVersion();

    /** Runs the command named funName (e.g. "reportSingleDelay") with its JSON parameters. */
    void invokeLocal(String funName, String parameters);

    /**
     * Fills the SDK's common params into the page's event JSON and returns it, compressed and
     * encrypted as asked, in Base64 (JsEventProcessor.processEvent).
     */
    String processEvent(String data, int type, boolean compress, boolean encrypt, String tag);
}
