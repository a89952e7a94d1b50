package com.vivo.analytics.settings;

/**
 * The built-in host of each endpoint for one SDK flavour. UrlProvider asks HostStore for the host
 * set under the endpoint's key and falls back to these. This project knows no built-in host: each
 * is empty unless a flavour names one.
 */
public interface HostName {
    default String queryHost() {
        return "";
    }

    default String monitorHost() {
        return "";
    }

    default String singleImdHost() {
        return "";
    }

    default String singleDelayHost() {
        return "";
    }

    default String traceImdHost() {
        return "";
    }

    default String traceDelayHost() {
        return "";
    }
}
