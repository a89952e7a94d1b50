/*
 * Mutable description of one HTTP request: URL, method, request type, headers, query parameters,
 * post form fields or a string body, timeouts, and flags for compression, encryption, SSL,
 * priority and network choice. Setters return this so that builders can chain them. addHeader,
 * addQueryParam and addPostForm drop any entry whose key or value is null or empty. getBodyBytes
 * prefers the string body and otherwise URL-encodes the post forms, and getEncodedQueryParams
 * encodes the query parameters the same way. Each instance takes a sequence number from a static
 * counter shared by all instances.
 */
package com.vivo.analytics.http;

import android.net.Uri;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.dispatch2.TrafficStats;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.warn.WarnEmitter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class HttpRequest {
    /**
     * Upload request types; DefaultHttpService.getUrl maps each one to a ReportConfig URL.
     */
    public static final int TYPE_TRACE = 101;
    public static final int TYPE_SINGLE = 102;
    public static final int TYPE_MONITOR = 103;
    public static final int TYPE_WARN = 104;
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Used by the config query request, which matches none of the upload types.
     */
    public static final int DEFAULT_REQUEST_TYPE = 1000000;
    public static final String TAG = "Request";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String CONTENT_TYPE_JSON = String.format("application/json; charset=%s", CHARSET_UTF8);
    public static final String CONTENT_TYPE_FORM = String.format("application/x-www-form-urlencoded; charset=%s", CHARSET_UTF8);
    public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    /**
     * Incremented once per constructor call, so sequences start at 1 and rise in creation order.
     */
    public static final AtomicInteger SEQUENCE_COUNTER = new AtomicInteger(0);

    public interface HttpMethod {
        int GET = 0;
        int POST = 1;
    }

    public final String url;
    public final ReportConfig config;
    public final TrafficStats trafficStats;
    public final WarnEmitter monitor;
    public final Integer sequence;
    public final int method;
    public final int requestType;

    public String appId = "";
    public int netType = 0;
    public Map<String, String> headers = new HashMap();
    public Map<String, String> queryParams = new HashMap<>();
    public Map<String, String> postForms = new HashMap<>();
    /**
     * DefaultHttpService sets 0 for immediate and 1 for delayed uploads.
     */
    public int priority;
    public int eventCount;
    public String body = "";
    public boolean forceNetwork;
    /**
     * By default requests allow 20000 ms to connect and 10000 ms to read.
     */
    public long connectTimeoutMs = TimeUnit.SECONDS.toMillis(20);
    public long readTimeoutMs = TimeUnit.SECONDS.toMillis(10);
    public boolean compressed = false;
    public boolean encrypted = false;
    public boolean sslEnabled = false;

    public HttpRequest(int method, String url, int requestType, ReportConfig config,
                TrafficStats trafficStats, WarnEmitter monitor) {
        this.method = method;
        this.url = url;
        this.requestType = requestType;
        this.config = config;
        this.trafficStats = trafficStats;
        this.monitor = monitor;
        this.sequence = SEQUENCE_COUNTER.incrementAndGet();
    }

    /**
     * Convenience constructor that fixes the method to POST.
     */
    public HttpRequest(String url, int requestType, ReportConfig config, TrafficStats trafficStats,
                WarnEmitter monitor) {
        this(HttpMethod.POST, url, requestType, config, trafficStats, monitor);
    }

    /**
     * Returns null when the query encodes to an empty string or the charset is unsupported, so a
     * forms-only request can end up with no body bytes.
     */
    private byte[] encodeParams(Map<String, String> source, String charset) {
        String urlEncoded = buildQuery(source, charset);

        if (Logger.VERBOSE) {
            Logger.debug(TAG, "post params: " + urlEncoded);
        }

        if (!TextUtils.isEmpty(urlEncoded)) {
            try {
                return urlEncoded.getBytes(charset);
            } catch (UnsupportedEncodingException uee) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "encodeParameters", uee);
                } else {
                    Logger.error(TAG, StringUtils.newBuilder("encodeParameters exception: ")
                            .append(uee.getMessage()).toString());
                }

                return null;
            }
        }

        return null;
    }

    /**
     * Uri.Builder percent-encodes each key and value and joins them as k=v pairs with "&". Entries
     * with a null key or value are skipped, so {"a":"1","b":null} encodes to "a=1".
     */
    private String buildQuery(Map<String, String> source, String charset) {
        Uri.Builder builder = new Uri.Builder();

        for (final Map.Entry<String, String> entry : source.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key != null && value != null) {
                builder.appendQueryParameter(key, value);
            }
        }

        return builder.build().getEncodedQuery();
    }

    private String getCharset() {
        return HttpRequest.CHARSET_UTF8;
    }

    public HttpRequest setNetType(int netType) {
        this.netType = netType;
        return this;
    }

    public HttpRequest setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Stores the body with its event count; DefaultHttpService passes the same count as the
     * reportCount query parameter.
     */
    public HttpRequest setBody(String body, int count) {
        this.body = body;
        this.eventCount = count;
        return this;
    }

    /**
     * A null or empty key or value is ignored, and a repeated key replaces the earlier value.
     */
    public HttpRequest addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            headers.put(key, value);
        }
        return this;
    }

    /**
     * Each entry goes through addPostForm, so null or empty values are filtered out here as well.
     */
    public HttpRequest addPostForms(Map<String, String> forms) {
        for (final Map.Entry<String, String> e : forms.entrySet()) {
            addPostForm(e.getKey(), e.getValue());
        }

        return this;
    }

    public HttpRequest setCompressed(boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public String getAppId() {
        return this.appId;
    }

    public HttpRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public HttpRequest addQueryParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            queryParams.put(key, value);
        }
        return this;
    }

    public HttpRequest addQueryParams(Map<String, String> params) {
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            addQueryParam(entry.getKey(), entry.getValue());
        }

        return this;
    }

    public HttpRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    /**
     * A non-empty body wins and is encoded as UTF-8, with the platform charset as fallback. With
     * no body the post forms are URL-encoded, and null is returned when there are no forms or
     * encodeParams yields null.
     */
    public byte[] getBodyBytes() {
        if (!TextUtils.isEmpty(body)) {
            try {
                return body.getBytes("UTF-8");
            } catch (Exception ex) {
                return body.getBytes(Charset.defaultCharset());
            }
        } else {
            return postForms != null && postForms.size() > 0 ? encodeParams(postForms, getCharset()) : null;
        }
    }

    public HttpRequest addPostForm(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            postForms.put(key, value);
        }
        return this;
    }

    public HttpRequest setForceNetwork(boolean forceNetwork) {
        this.forceNetwork = forceNetwork;
        return this;
    }

    /**
     * Falls back to form-urlencoded with the UTF-8 charset when no Content-Type header was added,
     * which fits a request that sends only post forms.
     */
    public String getContentType() {
        return headers.containsKey(HEADER_CONTENT_TYPE) ? headers.get(HEADER_CONTENT_TYPE) :
            StringUtils.newBuilder("application/x-www-form-urlencoded; charset=").append(getCharset()).toString();
    }

    public ReportConfig getConfig() {
        return config;
    }

    public HttpRequest setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;

        return this;
    }

    public long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    /**
     * Re-encodes the current map on each call, so parameters added later appear in the next
     * result.
     */
    public String getEncodedQueryParams() {
        return buildQuery(queryParams, getCharset());
    }

    public int getEventCount() {
        return eventCount;
    }

    public String getBodyString() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getMethod() {
        return method;
    }

    public int getNetType() {
        return netType;
    }

    public long getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getSequence() {
        return sequence;
    }

    public TrafficStats getTrafficStats() {
        return trafficStats;
    }

    public int getPriority() {
        return priority;
    }

    public String getUrl() {
        return url;
    }

    public WarnEmitter getMonitor() {
        return monitor;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isForceNetwork() {
        return forceNetwork;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    @Override
    public String toString() {
        // Field-by-field bracketed dump for logs, including headers, query parameters and post
        // forms but not the body.
        StringBuilder builder = StringUtils.newBuilderOf("Request:", "[", "sequence:");
        builder.append(sequence).append("]").append("[").append("appId:").append(appId).append("]")
                .append("[").append("method:");
        StringUtils.appendParts(builder, method, "]", "[", "url:");
        builder.append(url).append("]").append("[").append("requestType:");
        StringUtils.appendParts(builder, requestType, "]", "[", "netType:");
        StringUtils.appendParts(builder, netType, "]", "[", "compressed:");
        builder.append(compressed).append("]").append("[").append("encrypted:").append(encrypted)
                .append("]").append("[").append("eventCount:");
        StringUtils.appendParts(builder, eventCount, "]", "[", "headers:");
        builder.append(headers).append("]").append("[").append("queryParams:").append(queryParams)
                .append("]").append("[").append("postForms:").append(postForms).append("]").append("[")
                .append("connectTimeoutMs:").append(connectTimeoutMs).append("]").append("[")
                .append("readTimeoutMs:").append(readTimeoutMs).append("]");
        return builder.toString();
    }

}
