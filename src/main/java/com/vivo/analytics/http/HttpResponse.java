/*
 * Immutable result of one HTTP call: either a server reply with code, body, headers and byte
 * counts, or an error holding the HttpException. Success is read from the body, which
 * isEventSuccess parses as an integer bit mask in which bit 0 means success and bit 1 means
 * partial success.
 */
package com.vivo.analytics.http;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.core.exception.HttpException;
import com.vivo.analytics.internal.log.Logger;

import java.util.Map;

public final class HttpResponse {
    public static final String TAG = "Response";
    public static final int BIT_SUCCESS = 0;
    public static final int BIT_PARTIAL = 1;

    public final String body;
    public final int httpCode;
    public final Map<String, String> headers;
    public final HttpException error;
    public final int errorCode;
    public final int txBytes;
    public final int rxBytes;

    public HttpResponse(int httpCode, String body, Map<String, String> headers, int errorCode,
                         int txBytes, int rxBytes) {
        this.httpCode = httpCode;
        this.body = body;
        this.error = null;
        this.headers = headers;
        this.errorCode = errorCode;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
    }

    /**
     * Error responses carry httpCode -1, error code 5, no body or headers and zero byte counts.
     * hasNoError() is false for them, so both success checks return false.
     */
    public HttpResponse(HttpException e) {
        this.httpCode = -1;
        this.body = null;
        this.error = e;
        this.headers = null;
        this.errorCode = 5;
        this.txBytes = 0;
        this.rxBytes = 0;
    }

    public static HttpResponse create(int httpCode, String body, Map<String, String> headers, int errorCode,
                               int txBytes, int rxBytes) {
        return new HttpResponse(httpCode, body, headers, errorCode, txBytes, rxBytes);
    }

    public static HttpResponse createError(HttpException e) {
        return new HttpResponse(e);
    }

    public int getTotalBytes() {
        return txBytes + rxBytes;
    }

    /**
     * Tests the given bit of the parsed body. A body of "3" sets both bits, so isSuccess and
     * isPartialSuccess are both true, while "2" gives only partial success. An error response, an
     * empty body or a non-numeric body leaves code at 0, so every bit test is false.
     */
    public boolean isEventSuccess(int bit) {
        boolean res = false;

        // the body is a numeric bit mask of result flags
        int code = 0;
        if(hasNoError() && !TextUtils.isEmpty(body)) {
            try {
                code = Integer.parseInt(body);
            } catch( NumberFormatException e) {
                Logger.error(TAG, StringUtils.newBuilder("isEventSuccess Exception:").append(e.getMessage()).toString());
            }
        }
        if((code & (1 << bit)) != 0) {
            res = true;
        }
        return res;
    }

    public HttpException getError() {
        return error;
    }

    public boolean isSuccess() {
        return isEventSuccess(BIT_SUCCESS);
    }

    public boolean hasNoError() {
        return error == null;
    }

    public boolean isPartialSuccess() {
        return isEventSuccess(BIT_PARTIAL);
    }

    @Override
    public String toString() {
        StringBuilder builder = StringUtils.newBuilderOf("Http Response:", "[", "httpCode:");
        StringUtils.appendParts(builder, httpCode, "]", "[", "response:");
        builder.append(body).append("]").append("[").append("error:").append(error).append("]")
                .append("[").append("txBytes:");
        StringUtils.appendParts(builder, txBytes, "]", "[", "rxBytes:");
        builder.append(rxBytes).append("]");

        return builder.toString();
    }

}
