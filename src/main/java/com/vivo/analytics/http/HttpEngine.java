/*
 * execute reads the URL and the connection type once, runs send, and in its finally commits the
 * warn record if any step made one. send keeps a fixed order: network checks, compression,
 * encryption, URL building, connection setup, body write, status check, reply read and traffic
 * count. Each failure point fills the lazily made warn record before it throws, and the connection
 * is disconnected on every path.
 */
package com.vivo.analytics.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.analytics.core.exception.HttpException;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.dispatch2.TrafficStats;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn2.HttpWarnFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one HttpRequest: checks the network and its type, gzips and encrypts the body as the
 * request asks, posts it over HttpURLConnection and turns the reply into an HttpResponse. Every
 * failure leaves as the HttpException its factory names, and is noted in an HTTP warn record.
 */
public final class HttpEngine {
    public static final String TAG = "HttpEngine";

    public final HttpRequest request;
    public final HttpService service;
    /**
     * Either may be null; the HTTPS connection then keeps its own default socket factory or
     * hostname verifier.
     */
    public final SSLSocketFactory sslSocketFactory;
    public final HostnameVerifier hostnameVerifier;
    /**
     * Handed to HttpWarnFactory.create when a warn record is made.
     */
    public final boolean debug;

    public HttpEngine(HttpRequest request, HttpService service, SSLSocketFactory factory,
                      HostnameVerifier verifier, boolean debug) {
        this.request = request;
        this.service = service;
        this.sslSocketFactory = factory;
        this.hostnameVerifier = verifier;
        this.debug = debug;
    }

    /**
     * The warn record of this send, made when the first problem is noted; only a send with a
     * problem leaves a record.
     */
    private HttpWarnFactory.HttpWarn warn;

    private HttpWarnFactory.HttpWarn warn() {
        if (warn == null) {
            warn = HttpWarnFactory.create(request, debug);
        }
        return warn;
    }

    /**
     * The finally commits and clears the record whether send returned or threw, so a later execute
     * on this engine starts with no record.
     */
    public HttpResponse execute() throws HttpException {
        final String url = request.getUrl();
        final int netType = service.getNetworkType();
        try {
            return send(url, netType);
        } finally {
            if (warn != null) {
                warn.commit();
                warn = null;
            }
        }
    }

    private HttpResponse send(String url, int netType) throws HttpException {
        if (!service.isNetworkAvailable()) {
            throw HttpException.noNetwork(url);
        }
        // A forced request skips only the type check; with no network at all it has already failed
        // above.
        if (!request.isForceNetwork() && !service.isNetworkAllowed(request.getNetType(), netType)) {
            throw HttpException.noMatchNetType(url);
        }

        byte[] body = request.getBodyBytes();
        // Measured before compression and encryption, so it is the size the caller gave.
        int plainSize = body != null ? body.length : 0;
        if (body != null && request.isCompressed()) {
            try {
                body = service.compress(body);
            } catch (Throwable t) {
                warn().setException(t);
                throw HttpException.compressBodyFailed(url, t);
            }
            // A compressor that returns null fails the send with no cause.
            if (body == null) {
                throw HttpException.compressBodyFailed(url, null);
            }
        }
        if (body != null && request.isEncrypted()) {
            int before = body.length;
            byte[] encrypted;
            try {
                encrypted = service.encrypt(body);
            } catch (Throwable t) {
                warn().setException(t);
                throw HttpException.encryptBodyFailed(url, t);
            }
            // A null result counts as length 0. For example, 100 bytes in with 0 or 96 bytes out
            // fails, while 112 bytes out passes.
            int after = encrypted != null ? encrypted.length : 0;
            // AES output is never shorter than its input.
            if (after < before || after == 0) {
                warn().setSizeChange(before, after);
                throw HttpException.encryptBodyLengthFailed(url, before, after);
            }
            body = encrypted;
        }
        // An empty or absent body is noted with size 0, so such a send leaves a warn record even
        // when it succeeds.
        if (plainSize == 0) {
            warn().setSize(plainSize);
        }

        String query = request.getEncodedQueryParams();
        // The query joins with & when the URL already has a ?: "/p?a=1" plus "b=2" gives
        // "/p?a=1&b=2".
        String fullUrl = TextUtils.isEmpty(query) ? url : url + (url.contains("?") ? "&" : "?") + query;
        if (Logger.DEBUG) {
            Logger.debug(TAG, "send " + request + ", body bytes: " + (body != null ? body.length : 0));
        }

        // Start of the elapsed time reported in failures; it leaves out the checks and body work
        // above.
        long start = SystemClock.elapsedRealtime();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                if (sslSocketFactory != null) {
                    https.setSSLSocketFactory(sslSocketFactory);
                }
                if (hostnameVerifier != null) {
                    https.setHostnameVerifier(hostnameVerifier);
                }
            }
            connection.setConnectTimeout((int) request.getConnectTimeoutMs());
            connection.setReadTimeout((int) request.getReadTimeoutMs());
            connection.setUseCaches(false);
            // Every method other than GET is sent as POST.
            connection.setRequestMethod(request.getMethod() == HttpRequest.HttpMethod.GET ? "GET" : "POST");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the custom headers, so it replaces any Content-Type they carried.
            connection.setRequestProperty(HttpRequest.HEADER_CONTENT_TYPE, request.getContentType());
            int txBytes = 0;
            // Only a POST writes its body; a GET sends none and reports 0 bytes sent. Fixed-length
            // mode streams the body with its known length instead of buffering it.
            if (request.getMethod() == HttpRequest.HttpMethod.POST && body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                    out.flush();
                } finally {
                    out.close();
                }
                txBytes = body.length;
            }
            int httpCode = connection.getResponseCode();
            // Any code but 200 fails, other 2xx codes included. The HttpException thrown here
            // passes through its own catch below unchanged.
            if (httpCode != HttpURLConnection.HTTP_OK) {
                warn().setResponse(netType, httpCode, null);
                throw HttpException.errorHttpCode(url, httpCode, SystemClock.elapsedRealtime() - start, null);
            }
            byte[] reply = readAll(connection.getInputStream());
            String text = new String(reply, HttpRequest.CHARSET_UTF8);
            Map<String, String> headers = new HashMap<>();
            // The status line comes under a null key and is skipped; of a repeated header only the
            // first value is kept.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            HttpResponse response = HttpResponse.create(httpCode, text, headers, 0, txBytes, reply.length);
            // Traffic is counted only for a successful reply.
            recordTraffic(netType, response);
            if (Logger.DEBUG) {
                Logger.debug(TAG, response.toString());
            }
            return response;
        } catch (SocketTimeoutException e) {
            long end = SystemClock.elapsedRealtime();
            warn().setTimeoutError(netType, e, start, end);
            throw HttpException.requestHttpFailed(url, end - start, e);
        } catch (IOException e) {
            long end = SystemClock.elapsedRealtime();
            warn().setNetError(netType, -1, e, start, end);
            throw HttpException.requestHttpFailed(url, end - start, e);
        } catch (HttpException e) {
            throw e;
        } catch (Throwable t) {
            warn().setException(t);
            throw HttpException.requestHttpThrowError(url, SystemClock.elapsedRealtime() - start, t);
        } finally {
            // Disconnect runs on success and on each failure path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Traffic over a connection other than wifi counts against the config's flow limits: priority
     * 0 (immediate) as type 1, priority 1 (delay) as type 0.
     */
    private void recordTraffic(int netType, HttpResponse response) {
        // Nothing is counted without stats or a config.
        TrafficStats stats = request.getTrafficStats();
        if (stats != null && netType != NetworkUtils.NET_WIFI && request.getConfig() != null) {
            stats.addTraffic(request.getPriority() == 0 ? 1 : 0, request.getEventCount(),
                    response.getTotalBytes(), request.getConfig());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop; the stream is closed in
            // finally even when a read fails.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
