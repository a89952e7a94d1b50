/*
 * Registers the JS interface on a WebView, takes the bridge object from the WebView's shadow and
 * calls processEvent with a page payload. The returned string is unwound here in reverse, Base64
 * decode, AES decrypt, gunzip and JSON parse, to check that the page's app_package survived, that
 * sdkversion was added and that the event list passed through.
 */
package com.vivo.analytics.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import com.vivo.analytics.TestDevice;
import com.vivo.security.VivoSecurityCipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

/**
 * The bridge's processEvent hands a page's event back with the SDK's common params filled in,
 * gzipped and encrypted as asked, in Base64; the page's own values win.
 */
@RunWith(RobolectricTestRunner.class)
public class JsEventProcessorTest {

    @Test
    public void pageEventComesBackWithCommonParamsCompressedAndEncrypted() throws Exception {
        final WebView webView = new WebView(TestDevice.startApp());
        new WebJSManager().registerJsInterface(webView);
        final JSInterface bridge = (JSInterface) shadowOf(webView)
                .getJavascriptInterface(WebJSManager.JS_INTERFACE_NAME);

        final String sent = "{\"common\":{\"app_package\":\"page.own\"},\"sen\":[{\"event_id\":\"h5|002\"}]}";
        // The page's common block has only app_package; anything else in the reply's common block
        // was filled in by the SDK.
        final String out = bridge.processEvent(sent, 102, true, true, "{\"pt_v\":1}");

        // Decryption comes before gunzip: the reply is undone in the reverse order of its
        // building, so the decrypted bytes are the gzip stream.
        final byte[] zipped = new VivoSecurityCipher(null).aesDecryptBinary(Base64.decode(out, Base64.DEFAULT));
        final JSONObject event;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            event = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        final JSONObject common = event.getJSONObject("common");
        // The page set app_package itself, so its own value "page.own" wins over the SDK's.
        assertEquals("page.own", common.getString("app_package"));
        assertEquals("3408", common.getString("sdkversion"));
        assertEquals("h5|002", event.getJSONArray("sen").getJSONObject(0).getString("event_id"));
    }
}
