package com.vivo.analytics.async;

/**
 * One request that runs at most once, either on the caller's thread (execute) or on a worker
 * thread with the result handed to a callback (enqueue).
 */
public interface Call<T> {
    T execute();

    void enqueue(ResponseCallback<T> callback);

    boolean isCanceled();

    void cancel();

    boolean isExecuted();
}
