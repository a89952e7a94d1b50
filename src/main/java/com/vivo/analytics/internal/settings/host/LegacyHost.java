package com.vivo.analytics.internal.settings.host;

/**
 * Hosts of the legacy domestic flavour, chosen per device form (tablet or phone). This project
 * knows no built-in host for either form: every host comes from the setting that HostStore reads,
 * and is empty until it is set.
 */
public class LegacyHost extends DomesticHost {
    public final boolean tablet;

    public LegacyHost(boolean tablet) {
        this.tablet = tablet;
    }
}
