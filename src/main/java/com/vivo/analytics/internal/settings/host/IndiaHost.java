package com.vivo.analytics.internal.settings.host;

import com.vivo.analytics.settings.HostName;

/**
 * Hosts of the India flavour. This project knows no built-in host: every host comes from the setting that
 * HostStore reads, and is empty until it is set.
 */
public class IndiaHost implements HostName {
    @Override
    public String queryHost() {
        return "";
    }

    @Override
    public String monitorHost() {
        return "";
    }

    @Override
    public String singleImdHost() {
        return "";
    }

    @Override
    public String singleDelayHost() {
        return "";
    }

    @Override
    public String traceImdHost() {
        return "";
    }

    @Override
    public String traceDelayHost() {
        return "";
    }
}
