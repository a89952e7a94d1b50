package com.vivo.analytics.settings;

import android.content.Context;

import com.vivo.analytics.config.Config;

/**
 * Takes the SDK-wide config each time the app sets it.
 */
public interface ConfigUpdater {
    void applyGlobalConfig(Context context, Config config);
}
