package com.vivo.analytics.internal.task;

import com.vivo.analytics.async.Call;
import com.vivo.analytics.async.ResponseCallback;
import com.vivo.analytics.http.DefaultHttpService;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.internal.log.Logger;

/**
 * A task that builds one HttpRequest (createRequestSpec), sends it through the service and hands
 * the outcome to onResponse or onFailure. A synchronous request runs on the thread that runs the
 * task; otherwise the call is enqueued on the HTTP executor.
 */
public abstract class NetworkRequest extends BaseTask implements ResponseCallback<HttpResponse> {
    private static final String TAG = "NetworkRequest";

    public final DefaultHttpService service;
    public final boolean sync;
    public final boolean debug;

    public NetworkRequest(DefaultHttpService service, String name, boolean sync, boolean debug) {
        super(name);
        this.service = service;
        this.sync = sync;
        this.debug = debug;
    }

    public abstract HttpRequest createRequestSpec();

    /**
     * Connect and read timeout of the request, in milliseconds.
     */
    public abstract long getTimeout();

    @Override
    public void execute() {
        HttpRequest request = createRequestSpec();
        if (request == null) {
            onFailure(null, new IllegalStateException(name + ": no request"));
            return;
        }
        long timeout = getTimeout();
        if (timeout > 0) {
            request.connectTimeoutMs = timeout;
            request.readTimeoutMs = timeout;
        }
        Call<HttpResponse> call = service.sendRequest(request, debug);
        if (!sync) {
            call.enqueue(this);
            return;
        }
        HttpResponse response = call.execute();
        if (response != null && response.hasNoError()) {
            onResponse(call, response);
        } else {
            if (Logger.DEBUG) {
                Logger.debug(TAG, name + " failed: " + response);
            }
            onFailure(call, response != null ? response.getError() : null);
        }
    }
}
