/*
 * Declares the read side of the SDK's parameter store: most getters return one parameter as a
 * ready key/value pair that can be added to a request by name. Beside these are bulk maps (common,
 * extra and identifier params) and the setup methods that feed the store.
 */
package com.vivo.analytics.params;

import android.content.Context;

import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.internal.AppIdentifierInfo;

import java.util.Map;

/**
 * The SDK's common parameters and device identifiers: each parameter as a key/value entry, the
 * parameter groups an upload carries, the identifiers selected by their bit flags, and the
 * per-appId values (app version, user tag).
 */
public interface IdentifierRegistry {
    Context getContext();

    Config getConfig();

    AppIdentifierInfo getAppIdentifierInfo();

    boolean refreshIdentifiers();

    /**
     * Takes the identifiers as an int, the form whose per-name values getIdentifierFlags returns.
     */
    boolean isIdentifierInvalid(int identifiers, boolean emptyAsFail);

    /**
     * Same signature as ConfigUpdater.applyGlobalConfig, so the registry takes the SDK-wide config
     * through the same call.
     */
    void applyGlobalConfig(Context context, Config config);

    void setExternalIdentifier(ExternalIdentifier externalIdentifier);

    /**
     * initAppId and setUserTag both take a key and a value and report success as a boolean;
     * getUserId reads back by the same kind of key.
     */
    boolean initAppId(String key, String value);

    boolean setUserTag(String key, String value);

    String getUserId(String key);

    Map.Entry<String, String> getParamEntry(final String key);

    /**
     * The entry and map forms take the same filter and IMEI choice: one yields a single pair, the
     * other a whole group with an extra encryptedImei choice.
     */
    Map.Entry<String, String> getIdentifierEntry(int filterIdentifier, boolean primaryImei);

    Map<String, String> getIdentifierParams(int filterIdentifier, boolean primaryImei, boolean encryptedImei);

    Map.Entry<String, String> getImKeyEntry(boolean primaryImei);

    /**
     * The builder callers use to put these entries into maps and JSON.
     */
    ParamsBuilder getParamsBuilder();

    /**
     * Bulk maps, in contrast to the single entries below, for adding a whole group at once.
     */
    Map<String, String> getExtraParams();

    Map<String, String> getCommonParams();

    Map.Entry<String, String> getAAID();

    Map.Entry<String, String> getOAID();

    Map.Entry<String, String> getVAID();

    Map.Entry<String, String> getDsn();

    /**
     * Maps each identifier's name to its int flag, the values the filter arguments above are built
     * from.
     */
    Map<String, Integer> getIdentifierFlags();

    Map.Entry<String, String> getGUID();

    Map.Entry<String, String> getGaid();

    Map.Entry<String, String> getUDID();

    Map.Entry<String, String> getEValue();

    Map.Entry<String, String> getIdLimited();

    Map.Entry<String, String> getDevType();

    /**
     * A plain long, unlike the surrounding entry getters, so it is a raw value rather than a ready
     * parameter.
     */
    long getCreateTime();

    Map.Entry<String, String> getAppPackage();

    Map.Entry<String, String> getAppVersionCode();

    Map.Entry<String, String> getElapsedTime();

    Map.Entry<String, String> getSdkVersion();

    Map.Entry<String, String> getDebugFlag();

    Map.Entry<String, String> getOsType();

    Map.Entry<String, String> getPixel();

    Map.Entry<String, String> getCm();

    Map.Entry<String, String> getAndroidVersion();

    Map.Entry<String, String> getModel();

    Map.Entry<String, String> getProduct();

    Map.Entry<String, String> getImeiPrimary();

    Map.Entry<String, String> getSysVersion();

    Map.Entry<String, String> getSn1();

    Map.Entry<String, String> getSt1();

    Map.Entry<String, String> getSn2();

    Map.Entry<String, String> getSt2();

    Map.Entry<String, String> getMs();

    Map.Entry<String, String> getImei();

    Map.Entry<String, String> getNetTypeParam();

    Map.Entry<String, String> getOsName();

    Map.Entry<String, String> getSelectedCountry();

    Map.Entry<String, String> getSimCardCountry();

    Map.Entry<String, String> getStationBasedCountry();
}
