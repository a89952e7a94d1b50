package com.vivo.analytics.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vivo.analytics.TestDevice;
import com.vivo.analytics.converter.Converter;
import com.vivo.analytics.converter.ConverterFactory;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.exception.HttpException;
import com.vivo.analytics.dispatch.Dispatcher;
import com.vivo.analytics.dispatch.EventCenter;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.identifier.IdentifierManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.analytics.AnalyticsServer;

/**
 * An immediate upload built by the SDK's converter and sent through HttpEngine: the body carries
 * the common block with the identifier the AppIdConfig asks for, the server stand-in decrypts and
 * reads the event, and the SDK reads the server's bit mask; with the server gone the send fails as
 * an I/O error.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineUploadTest {
    private AnalyticsServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void uploadReachesTheServerAndItsAnswerIsRead() throws Exception {
        server = AnalyticsServer.start(0, new File("stubs/data/analytics-config.json"), System.out).pointSdkHere();
        // the app's start leaves reporting off: the SDK sends nothing of its own, so the server
        // sees only this upload
        Application app = TestDevice.startApp();
        // identifier lookups are at least 5 s apart on the device clock, which starts near 0 here
        TestDevice.run(700);
        Dispatcher dispatcher = EventCenter.getInstance().dispatcher;
        ReportConfig config = awaitConfig(dispatcher, "0");

        Map<String, String> params = new HashMap<>();
        params.put("card", "swipe");
        SingleEvent event = new SingleEvent("upload|001", String.valueOf(System.currentTimeMillis()), "0", params);
        List<Event> events = new ArrayList<>();
        events.add(event);
        Converter converter = ConverterFactory.create(1, Event.EVENT_TYPE_SINGLE);
        JSONObject body = converter.getEventsJson(events, Collections.<EventEntity>emptyList(),
                dispatcher.getIdentifierRegistry(), config);
        assertNotNull(body);
        JSONObject common = body.getJSONObject("common");
        assertEquals("0", common.getString("appId"));
        assertEquals(IdentifierManager.getVAID(app), common.getString("vaid"));

        DefaultHttpService service = dispatcher.getHttpService();
        HttpRequest request = service.buildRequest(body.toString(), 1, HttpRequest.TYPE_SINGLE, true,
                null, dispatcher, config, null);
        HttpResponse response = service.sendRequest(request, false).execute();

        List<AnalyticsServer.Received> received = server.getReceived();
        assertEquals(1, received.size());
        assertEquals("reportSingleImd", received.get(0).report);
        assertEquals("0", received.get(0).appId);
        assertEquals("upload|001", received.get(0).eventId);
        assertEquals("swipe", received.get(0).params.get("card"));
        // no config fetched yet (reporting off), so the server also asks for a new config: "3"
        assertEquals("3", response.body);
        assertTrue(response.isSuccess());
        assertTrue(response.isPartialSuccess());

        server.stop();
        server = null;
        HttpRequest again = service.buildRequest(body.toString(), 1, HttpRequest.TYPE_SINGLE, true,
                null, dispatcher, config, null);
        HttpResponse failed = service.sendRequest(again, false).execute();
        assertFalse(failed.hasNoError());
        assertFalse(failed.isSuccess());
        assertEquals(HttpException.EXCEPTION_HTTP_IO_EXCEPTION, failed.getError().getCode());
    }

    private static ReportConfig awaitConfig(Dispatcher dispatcher, String appId) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            ReportConfig config = dispatcher.configImpls.get(appId);
            if (config != null) {
                return config;
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        throw new AssertionError("no config for appId " + appId);
    }
}
