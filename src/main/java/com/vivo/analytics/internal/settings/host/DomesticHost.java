package com.vivo.analytics.internal.settings.host;

import com.vivo.analytics.settings.HostName;

/**
 * Hosts of the domestic flavour (also used by overseas builds on Russian devices). This project knows no built-in host: every host comes from the setting that
 * HostStore reads, and is empty until it is set.
 */
public class DomesticHost implements HostName {
}
