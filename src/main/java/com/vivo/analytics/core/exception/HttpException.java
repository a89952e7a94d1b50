/*
 * Checked exception for a failed HTTP request that carries a numeric code and the request URL
 * beside its message. The static factories are the usual way to build one. Each picks one of the
 * EXCEPTION_* codes and formats a message with the default locale that includes the URL, so
 * callers can branch on getCode() instead of parsing text. Factories for data-processing and
 * transport failures keep the original Throwable as the cause.
 */
package com.vivo.analytics.core.exception;

import com.vivo.analytics.Keep;

import java.util.Locale;

@Keep
public class HttpException extends Exception {

    //网络环境不满足错误
    public static final int EXCEPTION_NET_UNAVAILABLE = 1;
    public static final int EXCEPTION_NET_NO_MATCH = 2;
    //数据处理异常错误
    public static final int EXCEPTION_COMPRESS = 3;
    public static final int EXCEPTION_ENCRYPT = 4;
    public static final int EXCEPTION_ENCRYPT_LENGTH = 5;
    //网络响应错误
    public static final int EXCEPTION_HTTP_CODE = 6;
    public static final int EXCEPTION_HTTP_IO_EXCEPTION = 7;
    public static final int EXCEPTION_HTTP_ERROR = 8;

    /**
     * Holds the exceptionType given to the constructor. The factories only ever pass values 1 to
     * 8, but the public constructors accept any int.
     */
    public final int code;
    public final String url;

    public HttpException(int exceptionType, String url, String errMsg) {
        this(exceptionType, url, errMsg, null);
    }

    /**
     * Message and cause go straight to Exception, so getCause() returns t, or null when built
     * through the three-argument form.
     */
    public HttpException(int exceptionType, String url, String errMsg, Throwable t) {
        super(errMsg, t);
        this.code = exceptionType;
        this.url = url;
    }

    /**
     * 网络不可用
     */
    public static HttpException noNetwork(String url) {
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, network is unavailable!!! url: %s", url);
        return new HttpException(EXCEPTION_NET_UNAVAILABLE, url, errMsg);
    }

    /**
     * 网络环境不匹配
     */
    public static HttpException noMatchNetType(String url) {
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, network is available, but not is wifi!! url: %s", url);
        return new HttpException(EXCEPTION_NET_NO_MATCH, url, errMsg);
    }

    /**
     * 加密异常
     */
    public static HttpException encryptBodyFailed(String url, Throwable t) {
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, encrypt exception!! url: %s", url);
        return new HttpException(EXCEPTION_ENCRYPT, url, errMsg, t);
    }

    /**
     * 压缩异常
     */
    public static HttpException compressBodyFailed(String url, Throwable t) {
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, zip compress exception!! url: %s", url);
        return new HttpException(EXCEPTION_COMPRESS, url, errMsg, t);
    }

    /**
     * 加密前后长度异常
     */
    public static HttpException encryptBodyLengthFailed(String url, int bflen, int afLen) {
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, before length: %d, after length: %d, url: %s. ", bflen, afLen, url);
        // No cause is kept here. Both lengths are reported as passed: 100 and 0 give "before
        // length: 100, after length: 0".
        return new HttpException(EXCEPTION_ENCRYPT_LENGTH, url, errMsg);
    }

    /**
     * Error异常
     */
    public static HttpException requestHttpThrowError(String url, long useTime, Throwable t) {
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, has a Error, useTime: %d ms, url: %s", useTime, url);
        // Uses code 8 whatever t is. The choice between this and requestHttpFailed is made by the
        // caller, not by inspecting t.
        return new HttpException(EXCEPTION_HTTP_ERROR, url, errMsg, t);
    }

    /**
     * http异常
     */
    public static HttpException requestHttpFailed(String url, long useTime, Throwable t) {
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, has a IOException, useTime: %d ms, url: %s", useTime, url);
        return new HttpException(EXCEPTION_HTTP_IO_EXCEPTION, url, errMsg, t);
    }

    /**
     * 错误httpCode
     */
    public static HttpException errorHttpCode(String url, int httpCode, long useTime, Throwable t) {
        // Example: httpCode 500, useTime 120 and url u give "http request failed, httpCode: 500,
        // useTime: 120 ms, url: u" with code 6. Under some default locales, %d prints local
        // digits.
        String errMsg = String.format(Locale.getDefault(),
                "http request failed, httpCode: %d, useTime: %d ms, url: %s", httpCode, useTime, url);
        return new HttpException(EXCEPTION_HTTP_CODE, url, errMsg, t);
    }

    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }
}
