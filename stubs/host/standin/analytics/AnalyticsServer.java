/*
 * Stand-in for the analytics server that the app's analytics SDK (com.vivo.analytics) reports to.
 * An HTTPS server on loopback: POST /conf/query answers a config JSON built from the config file
 * it is given (stubs/data/analytics-config.json); POST /client/upload/<report path> decrypts the
 * body with the device cipher stand-in (com.vivo.security.VivoSecurityCipher), un-gzips it, records
 * and prints every event it carries, and answers the result bit mask the SDK reads: "1" success,
 * "3" success and fetch the config again (the request's confVer is not the current one), "0" when
 * the body carries no readable events. Each upload's line names the identifier keys of its common
 * block. Its key store is the file of the javax.net.ssl.trustStore
 * setting, the same one the SDK's JVM trusts.
 */
package standin.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vivo.security.VivoSecurityCipher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AnalyticsServer {
    public static final String TAG = "[analytics-stub] ";
    public static final String QUERY_PATH = "/conf/query";
    public static final String UPLOAD_PATH = "/client/upload/";
    /** The SDK's host settings, one per endpoint (read by HostStore). */
    public static final String[] HOST_KEYS = {
            "com.vivo.analytics_cfg_key", "com.vivo.analytics_onrt_key", "com.vivo.analytics_ort_key",
            "com.vivo.analytics_pnrt_key", "com.vivo.analytics_prt_key", "com.vivo.analytics_monitor_key"};

    /** The identifier keys an upload's common block may carry. */
    static final String[] IDENTIFIER_KEYS = {"imei", "e", "oaid", "vaid", "aaid", "udid", "gaid", "id_limited", "guid", "dsn"};

    /** One event of an upload. */
    public static final class Received {
        public final String report;
        public final String appId;
        public final String eventId;
        public final Map<String, String> params;

        Received(String report, String appId, String eventId, Map<String, String> params) {
            this.report = report;
            this.appId = appId;
            this.eventId = eventId;
            this.params = params;
        }

        @Override
        public String toString() {
            return report + " appId=" + appId + " event_id=" + eventId + " params=" + params;
        }
    }

    private final HttpsServer server;
    private final JSONObject config;
    private final PrintStream out;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final List<String> configQueries = new CopyOnWriteArrayList<>();

    private AnalyticsServer(HttpsServer server, JSONObject config, PrintStream out) {
        this.server = server;
        this.config = config;
        this.out = out;
    }

    /** Port 0 picks a free one. */
    public static AnalyticsServer start(int port, File configFile, PrintStream out) throws Exception {
        final JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()),
                StandardCharsets.UTF_8));
        final HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        final AnalyticsServer stub = new AnalyticsServer(https, config, out);
        https.createContext("/", stub::handle);
        https.start();
        out.println(TAG + "listening on https://localhost:" + stub.getPort());
        return stub;
    }

    private static SSLContext sslContext() throws Exception {
        final String path = System.getProperty("javax.net.ssl.trustStore");
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (path == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore is not set: no key store to serve with");
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port, the value of each of HOST_KEYS that points the SDK here. */
    public String getHost() {
        return "localhost:" + getPort();
    }

    /** Sets every one of HOST_KEYS to this server, as JVM system properties (read by HostStore). */
    public AnalyticsServer pointSdkHere() {
        for (String key : HOST_KEYS) {
            System.setProperty(key, getHost());
        }
        return this;
    }

    public void stop() {
        server.stop(0);
        out.println(TAG + "stopped");
    }

    public List<Received> getReceived() {
        return new ArrayList<>(received);
    }

    /** The appIds of the config queries, in arrival order. */
    public List<String> getConfigQueries() {
        return new ArrayList<>(configQueries);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            final byte[] body = readAll(exchange.getRequestBody());
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "";
            } else if (QUERY_PATH.equals(path)) {
                answer = answerConfig(query);
            } else if (path.startsWith(UPLOAD_PATH)) {
                answer = answerUpload(path.substring(UPLOAD_PATH.length()), query, body);
            } else {
                status = 404;
                answer = "";
            }
        } catch (Exception e) {
            out.println(TAG + "request failed: " + e);
            status = 500;
            answer = "";
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String appIdOf(Map<String, String> query) {
        final String appId = query.get("v_appId");
        return appId != null ? appId : query.get("appId");
    }

    /** stat "200" with the file's config for a named appId; forbid when the file lists it. */
    private String answerConfig(Map<String, String> query) throws Exception {
        final String appId = appIdOf(query);
        final JSONObject reply = new JSONObject();
        if (appId == null || appId.isEmpty()) {
            reply.put("stat", "400");
            out.println(TAG + "conf/query without appId -> stat 400");
            return reply.toString();
        }
        configQueries.add(appId);
        boolean forbid = false;
        final JSONArray forbidden = config.optJSONArray("forbidAppIds");
        for (int i = 0; forbidden != null && i < forbidden.length(); i++) {
            forbid |= appId.equals(forbidden.optString(i));
        }
        final JSONObject data = new JSONObject();
        data.put("confVer", config.optString("confVer", "0"));
        data.put("forbid", forbid);
        data.put("events", config.optJSONArray("events") != null ? config.optJSONArray("events") : new JSONArray());
        data.put("conf", config.optJSONObject("conf") != null ? config.optJSONObject("conf") : new JSONObject());
        reply.put("stat", "200");
        reply.put("data", data);
        out.println(TAG + "conf/query appId=" + appId + " -> confVer=" + data.get("confVer") + " forbid=" + forbid);
        return reply.toString();
    }

    private String answerUpload(String report, Map<String, String> query, byte[] body) {
        final String appId = appIdOf(query);
        final List<Received> events = new ArrayList<>();
        final List<String> identifierKeys = new ArrayList<>();
        try {
            final String json = new String(gunzip(isGzip(body) ? body : decrypt(body)), StandardCharsets.UTF_8);
            final Object root = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
            collect(report, appId, root, events);
            final JSONObject common = root instanceof JSONObject ? ((JSONObject) root).optJSONObject("common") : null;
            for (String key : IDENTIFIER_KEYS) {
                if (common != null && common.has(key)) {
                    identifierKeys.add(key);
                }
            }
        } catch (Exception e) {
            out.println(TAG + report + " appId=" + appId + ": unreadable body (" + body.length + " bytes): " + e);
        }
        if (events.isEmpty()) {
            out.println(TAG + report + " appId=" + appId + ": no events -> 0");
            return "0";
        }
        received.addAll(events);
        final boolean configChanged = !config.optString("confVer", "0").equals(query.get("confVer"));
        final String answer = configChanged ? "3" : "1";
        out.println(TAG + report + " appId=" + appId + " confVer=" + query.get("confVer")
                + " ids=" + identifierKeys + ": " + events.size() + " event(s) -> " + answer);
        for (Received event : events) {
            out.println(TAG + "  event_id=" + event.eventId + " params=" + event.params);
        }
        return answer;
    }

    /** Every object that carries an event_id, at any depth, is one event. */
    private static void collect(String report, String appId, Object node, List<Received> events) {
        if (node instanceof JSONArray) {
            final JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collect(report, appId, array.opt(i), events);
            }
        } else if (node instanceof JSONObject) {
            final JSONObject object = (JSONObject) node;
            if (object.has("event_id")) {
                final Map<String, String> params = new HashMap<>();
                final JSONObject paramsJson = object.optJSONObject("params");
                if (paramsJson != null) {
                    for (Iterator<String> it = paramsJson.keys(); it.hasNext(); ) {
                        final String key = it.next();
                        params.put(key, paramsJson.optString(key));
                    }
                }
                events.add(new Received(report, appId, object.optString("event_id"), params));
                return;
            }
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                collect(report, appId, object.opt(it.next()), events);
            }
        }
    }

    private static boolean isGzip(byte[] body) {
        return body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
    }

    private static byte[] decrypt(byte[] body) throws Exception {
        return new VivoSecurityCipher(null).aesDecryptBinary(body);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /**
     * Args: [port (default 8443)] [config file (default stubs/data/analytics-config.json)].
     * Prints what it receives on stdout until stopped.
     */
    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        final File configFile = new File(args.length > 1 ? args[1] : "stubs/data/analytics-config.json");
        final AnalyticsServer stub = start(port, configFile, System.out);
        final StringBuilder hosts = new StringBuilder();
        for (String key : HOST_KEYS) {
            hosts.append(" -D").append(key).append('=').append(stub.getHost());
        }
        System.out.println(TAG + "point the SDK here with:" + hosts);
        Thread.currentThread().join();
    }
}
