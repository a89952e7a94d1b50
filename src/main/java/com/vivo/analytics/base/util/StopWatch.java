/*
 * Times one step at a time with SystemClock.elapsedRealtime, which wall-clock changes do not
 * affect. stop() records the duration once per start().
 */
package com.vivo.analytics.base.util;

import android.os.SystemClock;

/**
 * Times one named step: start, stop, then read the elapsed milliseconds.
 */
public final class StopWatch {
    private String name = "";
    private long startTime;
    private long elapsed;

    public void start(String name) {
        this.name = name;
        this.startTime = SystemClock.elapsedRealtime();
        this.elapsed = 0;
    }

    public long stop() {
        // startTime 0 marks a stopped watch. A second stop, or a stop without start, returns the
        // last elapsed value (0 after reset) instead of measuring again.
        if (startTime > 0) {
            elapsed = SystemClock.elapsedRealtime() - startTime;
            startTime = 0;
        }
        return elapsed;
    }

    public void reset() {
        name = "";
        startTime = 0;
        elapsed = 0;
    }

    @Override
    public String toString() {
        return name + ": " + elapsed + " ms";
    }
}
