package com.vivo.analytics.event;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.GlobalConfig;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.analytics.AnalyticsServer;
import standin.launcher.BusWidgetLauncherRun;

/**
 * Starts the analytics server stand-in and the SDK (main appId "0", identifiers 32) for the
 * pipeline tests, and reads the rows of the SDK's event tables.
 */
public final class PipelineRig {
    public static final String APP_ID = "0";

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }
    public AnalyticsServer server;
    /** What the server stand-in printed. */
    public final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();

    public static final File CONFIG = new File("stubs/data/analytics-config.json");

    /** A copy of the stand-in's config file with one conf value changed. */
    public static File configWith(String key, Object value) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(CONFIG.toPath()), "UTF-8"));
        config.getJSONObject("conf").put(key, value);
        File file = File.createTempFile("analytics-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.toString().getBytes("UTF-8"));
        return file;
    }

    public PipelineRig startServer() throws Exception {
        return startServer(CONFIG);
    }

    public PipelineRig startServer(File config) throws Exception {
        if (System.getProperty("pipeline.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            org.robolectric.shadows.ShadowLog.setLoggable("VivoData", android.util.Log.DEBUG);
        }
        server = AnalyticsServer.start(0, config, new PrintStream(serverOut, true)).pointSdkHere();
        return this;
    }

    /** The device is on Wi-Fi with internet access. */
    public PipelineRig wifi() {
        BusWidgetLauncherRun.wifi(app());
        return this;
    }

    public PipelineRig startSdk(boolean reportEnable) throws Exception {
        wifi();
        VivoTracker.init(app());
        VivoTracker.setAppIdConfig(new AppIdConfig.Builder().setIdentifiers(32).build());
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder().setReportEnable(reportEnable).build());
        settle(500);
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Lets time pass on the SDK's clock (its handler delays) and on the wall clock for its worker
     * threads, until done or the wall timeout.
     */
    public static void await(Callable<Boolean> done, int seconds) throws Exception {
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
    public static void settle(int millis) throws Exception {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Event rows (data type 1) stored for appId by the database of eventType. */
    public int storedEvents(int eventType, String appId) {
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

    /** The identifier keys of the first upload on the report path, as the server printed them. */
    public String identifierKeys(String report) {
        Matcher line = Pattern.compile(" " + report + " .* ids=(\\[[^\\]]*\\])").matcher(serverOut.toString());
        return line.find() ? line.group(1) : null;
    }

    public int received(String eventId) {
        int n = 0;
        for (AnalyticsServer.Received r : server.getReceived()) {
            if (eventId.equals(r.eventId)) {
                n++;
            }
        }
        return n;
    }
}
