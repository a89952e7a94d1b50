package com.vivo.analytics.async;

/**
 * Result of an enqueued Call: onResponse with the answer, or onFailure with what went wrong.
 * onResponse returns whether the answer was usable.
 */
public interface ResponseCallback<T> {
    boolean onResponse(Call<T> call, T response);

    void onFailure(Call<T> call, Throwable t);
}
