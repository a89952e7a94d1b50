package com.vivo.analytics.a.cache;

/**
 * The build flavour of the bundled SDK. This app bundles the domestic flavour: not overseas, not
 * the India product, so the advertising-id (GAID) lookup is off and the legacy hosts are used.
 */
public final class DebugConfig {
    public static final boolean OVERSEAS = false;
    public static final boolean INDIA_PRODUCT = false;
    /**
     * Whether a database upgrade also empties the event tables.
     */
    public static final boolean CLEAR_ON_UPGRADE = false;

    private DebugConfig() {
    }

    public static boolean isOverseas() {
        return OVERSEAS;
    }

    public static boolean isOversea() {
        return OVERSEAS;
    }

    public static boolean isIndiaProduct() {
        return INDIA_PRODUCT;
    }

    public static boolean isClearOnUpgrade() {
        return CLEAR_ON_UPGRADE;
    }

    /**
     * The overseas flavour looks up the advertising id (GAID).
     */
    public static boolean isEnabled() {
        return OVERSEAS;
    }
}
