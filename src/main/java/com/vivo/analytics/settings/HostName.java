package com.vivo.analytics.settings;

/**
 * The built-in host of each endpoint for one SDK flavour. UrlProvider asks HostStore for the host
 * set under the endpoint's key and falls back to these.
 */
public interface HostName {
    String queryHost();

    String monitorHost();

    String singleImdHost();

    String singleDelayHost();

    String traceImdHost();

    String traceDelayHost();
}
