/*
 * Wraps one HttpRequest in an HttpEngine and runs it either on the calling thread or on a shared
 * executor, turning an HttpException into an error HttpResponse. A call runs only once: execute
 * and enqueue flip the same executed flag, and any second attempt throws IllegalStateException.
 */
package com.vivo.analytics.http;

import app.util.text.StringUtils;

import com.vivo.analytics.async.Call;
import com.vivo.analytics.async.ResponseCallback;
import com.vivo.analytics.async.TaskExecutor;
import com.vivo.analytics.core.exception.HttpException;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.task.BaseTask;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class HttpCall implements Call<HttpResponse> {
    public static final String TAG = "HttpCall";
    /**
     * Shared by every HttpCall, so all enqueued requests run on this one TaskExecutor's executor.
     */
    public static final TaskExecutor EXECUTOR = new TaskExecutor("v-http-executor");

    /**
     * Built in the constructor from the request, service, SSL factory and verifier. Creating an
     * HttpCall does no network work until execute or enqueue is called.
     */
    public final HttpEngine engine;
    public HttpRequest request;
    public volatile AtomicBoolean executed = new AtomicBoolean(false);//request被执行后为true，不再复位。

    public HttpCall(HttpRequest request, HttpService service, SSLSocketFactory factory, HostnameVerifier verifier, boolean debug) {
        this.request = request;
        this.engine = new HttpEngine(request,service, factory, verifier, debug);
    }

    public static HttpEngine getEngine(HttpCall call) {
        return call.engine;
    }

    public HttpRequest getRequest() {
        return request;
    }
    @Override
    public HttpResponse execute() {
        // getAndSet checks and marks in one atomic step, so two threads racing to run the same
        // call cannot both get through.
        if (executed.getAndSet(true)) {
            throw new IllegalStateException("Already executed.");
        }

        HttpResponse response;
        try {
            response = engine.execute();
        } catch (HttpException he) {
            // The failure is not rethrown; the caller gets a response whose hasNoError() is false.
            response = HttpResponse.createError(he);

            if (Logger.DEBUG) {
                Logger.error(TAG, "http request failed!!!", he);
            } else {
                Logger.error(TAG, StringUtils.newBuilder("http request failed, exception: ")
                        .append(he.getMessage()).toString());
            }
        }

        return response;
    }

    @Override
    public void enqueue(final ResponseCallback<HttpResponse> callback) {
        if (executed.getAndSet(true)) {
            throw new IllegalStateException("Already executed.");
        }

        EXECUTOR.getExecutor().execute(new BaseTask("v-http-request") {
            @Override
            public void execute() {
                HttpResponse response;
                HttpException error = null;

                try {
                    response = HttpCall.getEngine(HttpCall.this).execute();
                } catch (HttpException he) {
                    error = he;
                    response = HttpResponse.createError(he);

                    if (Logger.DEBUG) {
                        Logger.error(TAG, "http request failed!!!", he);
                    } else {
                        Logger.error(TAG, StringUtils.newBuilder("http request failed, exception: ")
                                .append(he.getMessage()).toString());
                    }
                }

                if (error == null) {
                    callback.onResponse(HttpCall.this, response);
                } else {
                    callback.onFailure(HttpCall.this, error);
                }
            }
        });
    }

    /**
     * Cancellation has no effect here: this returns false and cancel has an empty body.
     */
    @Override
    @Deprecated
    public boolean isCanceled() {
        return false;
    }

    @Override
    @Deprecated
    public void cancel() {

    }

    @Override
    public boolean isExecuted() {
        return executed.get();
    }
}
