/*
 * Records one problem of an HTTP request and persists it as a JSON record through WarnPersistence.
 * The problem can be a bad response, a network error, a timeout, a size, a size change or a
 * program exception. create copies the request's monitor, appId, url and event count into a new
 * HttpWarnRecord, or returns the shared no-op when disabled. A caller sets the problem through one
 * setter and commits, and toJsonString writes the common fields plus those of the chosen type.
 * toEvents later merges stored records, up to 50 per event, into WarnEvents whose error_params is
 * the JSON array of those records.
 */
package com.vivo.analytics.warn2;

import android.text.TextUtils;
import android.util.Log;

import com.vivo.analytics.a.cache.StoredRecord;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.SecurityUtil;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn.Warn;
import com.vivo.analytics.warn.WarnEmitter;
import com.vivo.analytics.warn.WarnEvent;
import com.vivo.analytics.warn.WarnPersistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.text.StringUtils;

public class HttpWarnFactory {

    public static final HttpWarn EMPTY = new NoOpHttpWarn();

    public static HttpWarn create(HttpRequest request, boolean open) {
        if (!open) {
            return EMPTY;
        }

        // request.getMonitor() supplies the emitter this record reports through.
        return new HttpWarnRecord(request.getMonitor(),
                request.getAppId(),
                request.getUrl(),
                request.getEventCount());
    }

    @Deprecated
    public static HttpWarn createForEmitter(WarnEmitter emitter) {
        return new HttpWarnRecord(emitter);
    }

    public interface HttpWarn extends Warn {

        /**
         * 设置HTTP响应异常.
         */
        HttpWarn setResponse(int netType, int httpCode, String response);

        /**
         * 设置网络异常
         */
        HttpWarn setNetError(int netType, int httpCode, Throwable error, long beforeNetTime, long afterNetTime);

        /**
         * 设置网络超时
         */
        HttpWarn setTimeoutError(int netType, Throwable error, long beforeNetTime, long afterNetTime);

        /**
         * 设置元数据大小异常.
         */
        HttpWarn setSize(long size);

        /**
         * 设置元数据大小变化异常.
         */
        HttpWarn setSizeChange(long beforeSize, long afterSize);

        /**
         * 设置程序异常.
         */
        HttpWarn setException(Throwable throwable);

    }

    public static class NoOpHttpWarn implements HttpWarn {

        @Override
        public HttpWarn setResponse(int netType, int httpCode, String response) {
            return this;
        }

        @Override
        public HttpWarn setNetError(int netType, int httpCode, Throwable error, long beforeNetTime,long afterNetTime) {
            return this;
        }

        @Override
        public HttpWarn setTimeoutError(int netType, Throwable throwable, long beforeNetTime, long afterNetTime) {
            return this;
        }

        @Override
        public HttpWarn setSize(long size) {
            return this;
        }

        @Override
        public HttpWarn setSizeChange(long beforeSize, long afterSize) {
            return this;
        }

        @Override
        public HttpWarn setException(Throwable throwable) {
            return this;
        }

        @Override
        public List<Event> collectEvents(boolean clear) {
            return Collections.emptyList();
        }

        @Override
        public boolean commit() {
            return true;
        }
    }

    /**
     * Holds one HTTP problem per record. Every setter overwrites type, so only the last setter's
     * fields reach toJsonString.
     */
    public static class HttpWarnRecord extends WarnPersistence implements HttpWarn {

        public static final String TAG = "HttpWarn";

        public static final int TYPE_NONE = -1;
        public static final int TYPE_SIZE_CHANGE = 1;
        public static final int TYPE_EXCEPTION = 2;
        public static final int TYPE_SIZE = 3;
        public static final int TYPE_NET_ERROR = 4;
        public static final int TYPE_NET_TIMEOUT = 5;
        public static final int TYPE_RESPONSE = 6;

        /**
         * 异常记录类型.
         */
        public int type;

        /**
         * 元数据大小异常存储.
         */
        public long size;

        /**
         * 元数据大小前异常存储.
         */
        public long beforeSize;

        /**
         * 元数据大小后异常存储.
         */
        public long afterSize;

        /**
         * 异常信息记录
         */
        public String exception;

        /**
         * HTTP响应异常信息记录
         */
        public String response;

        /**
         * HTTP响应状态码
         */
        public int httpCode;

        /**
         * 应用ID
         */
        public String requestAppId;

        /**
         * HTTP请求发送的url
         */
        public String url;

        /**
         * HTTP请求的事件数量
         */
        public int count;

        /**
         * HTTP请求时的网络类型
         */
        public int netType;

        /**
         * 请求时发送的加密算法版本号
         */
        public String securitySdk;

        /**
         * 请求网络的开始时间
         */
        public long startTime;
        /**
         * 请求网络耗时时间
         */
        public long useTime;

        /**
         * <p>异常时间,可能会在某个时间段连续发生.
         *
         * <p>这个时间用来标记当前这组异常参数产生的时间戳.
         */
        public long currentTime;

        /**
         * Sets no appId field, url, count, cipher version or timestamp. Its records therefore
         * carry count "0" and current "0", and because org.json removes a key put with null, they
         * have no appId, url or securitySdk keys.
         */
        public HttpWarnRecord(WarnEmitter emitter) {
            super(emitter, true, "0", "00009|065");
            type = TYPE_NONE;
            size = 0;
            beforeSize = 0;
            afterSize = 0;
            netType = -1;
            httpCode = 0;

            startTime = 0;
            useTime = 0;
            currentTime = 0;

        }

        /**
         * currentTime marks when this group of parameters was made. If reading the cipher version
         * throws, securitySdk becomes empty and the record is still built.
         */
        public HttpWarnRecord(WarnEmitter emitter, String appId, String url, int count) {
            super(emitter, true, appId, "00009|065");
            type = TYPE_NONE;
            size = 0;
            beforeSize = 0;
            afterSize = 0;
            netType = -1;
            httpCode = 0;

            startTime = 0;
            useTime = 0;
            currentTime = 0;

            requestAppId = appId;
            this.url = url;
            this.count = count;
            currentTime = System.currentTimeMillis();

            try {
                securitySdk = SecurityUtil.getCipherVersion();
            } catch (Throwable t) {
                securitySdk = "";
                Logger.error(TAG, "VivoSecurityCipher version is null!!");
            }
        }

        @Override
        public HttpWarn setResponse(int netType, int httpCode, String response) {
            this.type = TYPE_RESPONSE;
            this.netType = netType;
            // Null or empty bodies are kept as they are, and longer ones are cut to their first 30
            // characters, e.g. a 45-character body keeps 30. A null response later drops the
            // response key from the JSON.
            String response2 = TextUtils.isEmpty(response) || response.length() <= 30 ? response : response.substring(0, 30);
            this.httpCode = httpCode;
            this.response = response2;
            return this;
        }

        @Override
        public HttpWarn setNetError(int netType, int httpCode, Throwable error, long beforeNetTime, long afterNetTime) {
            this.type = TYPE_NET_ERROR;
            this.netType = netType;
            this.httpCode = httpCode;
            // Log.getStackTraceString gives an empty string for a null throwable and also when the
            // cause chain holds an UnknownHostException.
            this.exception = Log.getStackTraceString(error);
            this.startTime = beforeNetTime;
            this.useTime = afterNetTime;
            return this;
        }

        @Override
        public HttpWarn setTimeoutError(int netType, Throwable error, long beforeNetTime, long afterNetTime) {
            this.type = TYPE_NET_TIMEOUT;
            this.netType = netType;
            this.startTime = beforeNetTime;
            // Stored as given here; toJsonString reports it divided by 1000.
            this.useTime = afterNetTime;
            this.exception = Log.getStackTraceString(error);
            return this;
        }

        @Override
        public HttpWarn setSize(long size) {
            this.type = TYPE_SIZE;
            this.size = size;
            return this;
        }

        @Override
        public HttpWarn setSizeChange(long beforeSize, long afterSize) {
            this.type = TYPE_SIZE_CHANGE;
            this.beforeSize = beforeSize;
            this.afterSize = afterSize;
            return this;
        }

        @Override
        public HttpWarn setException(Throwable throwable) {
            this.type = TYPE_EXCEPTION;
            this.exception = Log.getStackTraceString(throwable);
            return this;
        }

        /**
         * error_count is the array length, e.g. 50 for a full batch.
         */
        public static WarnEvent buildEvent(JSONArray array) {
            final Map<String, String> params = new HashMap<>(2);
            params.put("error_params", array.toString());
            params.put("error_count", String.valueOf(array.length()));
            return WarnEvent.create("00009|065", params);
        }

        @Override
        public List<Event> toEvents(List<StoredRecord> records) {
            final int size = records.size();

            final List<Event> warnEvents = new ArrayList<>(size % 50 + 1);
            JSONArray array = null;
            // 每50条记录合并为一个事件
            for (int i = 0; i < size; i++) {
                // A new array starts at indices 0, 50, 100 and so on, and the previous array is
                // emitted first, so 120 records give batches of 50, 50 and 20. A record that fails
                // to parse is logged and left out, so a batch can hold fewer than 50.
                if (i % 50 == 0) {
                    if (array != null) {
                        warnEvents.add(buildEvent(array));
                    }
                    array = new JSONArray();
                }
                try {
                    array.put(new JSONObject(records.get(i).getContent()));
                } catch (Exception e) {
                    if (Logger.debugEnabled) {
                        Logger.errorWithCause(TAG, "toWarnEvent exception", e);
                    } else {
                        StringUtils.logExceptionTo(e, StringUtils.newBuilder("toWarnEvent exception: "), TAG);
                    }
                }
            }
            // Emits the last batch unless it is empty, so no records give an empty list.
            if (array != null && array.length() > 0) {
                warnEvents.add(buildEvent(array));
            }

            return warnEvents;
        }

        @Override
        public String toJsonString() {
            final JSONObject json = new JSONObject();
            try {
                json.put("appId", requestAppId);
                // All values are written as strings, and these six common fields are written for
                // every type.
                json.put("type", String.valueOf(type));
                json.put("url", url);
                json.put("count", String.valueOf(count));
                json.put("current", String.valueOf(currentTime));
                json.put("securitySdk", securitySdk);
                // Only the type set by the last setter picks the extra fields; TYPE_NONE, kept
                // when no setter was called, adds none.
                switch (type) {
                    case TYPE_SIZE_CHANGE:
                        json.put("beforeSize", String.valueOf(beforeSize));
                        json.put("afterSize", String.valueOf(afterSize));
                        break;
                    case TYPE_EXCEPTION:
                        json.put("exception", exception);
                        break;
                    case TYPE_SIZE:
                        json.put("size", String.valueOf(size));
                        break;
                    case TYPE_NET_ERROR:
                        json.put("netType", String.valueOf(netType));
                        json.put("httpCode", String.valueOf(httpCode));
                        json.put("exception", String.valueOf(exception));
                        json.put("startTime", String.valueOf(startTime));
                        //耗时记录ms
                        json.put("useTime", String.valueOf(useTime));
                        break;
                    case TYPE_NET_TIMEOUT:
                        json.put("netType", String.valueOf(netType));
                        json.put("exception", String.valueOf(exception));
                        json.put("startTime", String.valueOf(startTime));
                        //耗时记录s
                        json.put("useTime", String.valueOf(useTime / 1000));
                        break;
                    case TYPE_RESPONSE:
                        json.put("netType", String.valueOf(netType));
                        json.put("httpCode", String.valueOf(httpCode));
                        json.put("response", response);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                if (Logger.debugEnabled) {
                    Logger.errorWithCause(TAG, "toJsonString Exception", e);
                } else {
                    StringUtils.logExceptionTo(e, StringUtils.newBuilder("toJsonString Exception:"), TAG);
                }
            }
            return json.toString();
        }

        /**
         * Null for records built with the emitter-only constructor.
         */
        public String getAppId() {
            return requestAppId;
        }
    }
}
