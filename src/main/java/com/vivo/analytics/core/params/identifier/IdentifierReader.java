/*
 * Gates reads from an ExternalIdentifier: each getter returns the matching value only when
 * isUsable passes for the same arguments, and null otherwise.
 */
package com.vivo.analytics.core.params.identifier;

import com.vivo.analytics.config.Config;

/**
 * <p> description: imei、oaid 索取工具
 */

public class IdentifierReader {
    public static String getImei(ExternalIdentifier identifier, Config config, boolean allow) {
        return isUsable(identifier, config, allow) ? identifier.getImei() : null;
    }
    public static String getOaid(ExternalIdentifier identifier, Config config, boolean allow) {
        return isUsable(identifier, config, allow) ? identifier.getOAID() : null;
    }
    public static String getAaid(ExternalIdentifier identifier, Config config, boolean allow) {
        return isUsable(identifier, config, allow) ? identifier.getAAID() : null;
    }
    public static String getVaid(ExternalIdentifier identifier, Config config, boolean allow) {
        return isUsable(identifier, config, allow) ? identifier.getVAID() : null;
    }
    public static String getUdid(ExternalIdentifier identifier, Config config, boolean allow) {
        return isUsable(identifier, config, allow) ? identifier.getUDID() : null;
    }
    public static String getDeviceId(ExternalIdentifier identifier, Config config, boolean allow) {
        // Returns the value of getEmmc_id under the same gate.
        return isUsable(identifier, config, allow) ? identifier.getEmmc_id() : null;
    }
    public static String getGuid(ExternalIdentifier identifier, Config config, boolean allow) {
        return isUsable(identifier, config, allow) ? identifier.getGUID() : null;
    }
    /**
     * A null identifier or config, or a config with external identifiers disabled, gives false
     * before the type is read. Any identifier type other than 1 or 2, such as 0 or 3, fails
     * whatever allow is.
     */
    public static boolean isUsable(ExternalIdentifier identifier, Config config, boolean allow) {
        if (identifier == null || config == null || !config.isExternalIdentifierEnable()) {
            return false;
        }
        // 类型 2 始终可用；类型 1 仅在 allow 为 false 时可用
        return (identifier.getIdentifierType() == 2)
            || (identifier.getIdentifierType() == 1 && !allow);
    }
}
