package com.vivo.analytics.internal.settings.host;

import com.vivo.analytics.settings.HostName;

/**
 * Hosts of the India flavour. This project knows no built-in host: every host comes from the setting that
 * HostStore reads, and is empty until it is set.
 */
public class IndiaHost implements HostName {
}
