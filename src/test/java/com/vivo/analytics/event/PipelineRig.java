package com.vivo.analytics.event;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.GlobalConfig;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubhost.analytics.AnalyticsServer;

/**
 * Starts the analytics server stand-in and the SDK (main appId "0", identifiers 32) for the
 * pipeline tests, and reads the rows of the SDK's event tables.
 */
final class PipelineRig {
    static final String APP_ID = "0";

    Application app() {
        return RuntimeEnvironment.getApplication();
    }
    AnalyticsServer server;

    PipelineRig startServer() throws Exception {
        if (System.getProperty("pipeline.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            org.robolectric.shadows.ShadowLog.setLoggable("VivoData", android.util.Log.DEBUG);
        }
        server = AnalyticsServer.start(0, new File("stubs/data/analytics-config.json"), System.out);
        for (String key : AnalyticsServer.HOST_KEYS) {
            System.setProperty(key, server.getHost());
        }
        return this;
    }

    PipelineRig startSdk(boolean reportEnable) throws Exception {
        VivoTracker.init(app());
        VivoTracker.setAppIdConfig(new AppIdConfig.Builder().setIdentifiers(32).build());
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder().setReportEnable(reportEnable).build());
        // the config fetch from the stand-in ends the start
        await(() -> !server.getConfigQueries().isEmpty(), 20);
        return this;
    }

    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Lets time pass on the SDK's clock (its handler delays) and on the wall clock for its worker
     * threads, until done or the wall timeout.
     */
    static void await(Callable<Boolean> done, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!done.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Lets the SDK run for a while without waiting for anything in particular. */
    static void settle(int millis) throws Exception {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Event rows (data type 1) stored for appId by the database of eventType. */
    int storedEvents(int eventType, String appId) {
        File file = app().getDatabasePath("analytics_events_" + eventType + ".db");
        if (!file.exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{"event_" + appId})) {
            if (!c.moveToFirst() || c.getInt(0) == 0) {
                return 0;
            }
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM event_" + appId + " WHERE data_type = 1", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            db.close();
        }
    }

    int received(String eventId) {
        int n = 0;
        for (AnalyticsServer.Received r : server.getReceived()) {
            if (eventId.equals(r.eventId)) {
                n++;
            }
        }
        return n;
    }
}
