package com.vivo.analytics.config;

import com.vivo.analytics.Keep;

/**
 * The device identifiers the SDK can report.
 */
@Keep
public interface Identifier {
    String getOAID();

    String getVAID();

    String getAAID();

    String getUDID();

    String getGUID();
}
