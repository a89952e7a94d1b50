/*
 * Counts started and resumed activities under the instance lock, then calls the listener outside
 * the lock. Call setListener before register so that no early callback is missed.
 */
package com.vivo.analytics.internal.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.vivo.analytics.internal.log.Logger;

/**
 * Follows the app's lifecycle from its activities: start when the first activity starts, pause
 * when no activity stays resumed, resume when one resumes again, stop when the last one stops
 * (the app went to the background).
 */
public final class AppLifecycle implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "AppLifecycle";

    public interface AppStateListener {
        void onAppStart();

        void onAppPause();

        void onAppResume();

        void onAppStop();
    }

    public AppStateListener listener;
    /**
     * Both counts are clamped at zero. If an activity started before register, its stop takes the
     * count from 0 to 0 and still reports onAppStop.
     */
    public int startedCount = 0;
    public int resumedCount = 0;
    /**
     * Set when the resumed count drops to zero, so onAppResume fires only after a pause. On launch
     * there is start but no resume. Switching from A to B gives pause (A, 1 to 0), then resume (B,
     * 0 to 1).
     */
    public boolean paused = false;

    public AppLifecycle setListener(AppStateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Listens on the application of context; without one nothing is followed and the app counts
     * as in the background.
     */
    public AppLifecycle register(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(this);
        } else if (Logger.DEBUG) {
            Logger.warn(TAG, "register failed, no application context");
        }
        return this;
    }

    /**
     * Foreground means at least one activity is started, even if none is resumed.
     */
    public synchronized boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean first;
        synchronized (this) {
            // The post-increment compares the old value, so only the 0 to 1 step counts as first.
            first = startedCount++ == 0;
        }
        if (first && listener != null) {
            listener.onAppStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        boolean resume;
        synchronized (this) {
            // Cleared on every resume, so a later resume with others still resumed reports
            // nothing.
            resume = resumedCount++ == 0 && paused;
            paused = false;
        }
        if (resume && listener != null) {
            listener.onAppResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean pause;
        synchronized (this) {
            resumedCount = Math.max(0, resumedCount - 1);
            pause = resumedCount == 0;
            paused = pause;
        }
        if (pause && listener != null) {
            listener.onAppPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        synchronized (this) {
            startedCount = Math.max(0, startedCount - 1);
            last = startedCount == 0;
        }
        if (last && listener != null) {
            listener.onAppStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
