/*
 * Keeps each option as a boxed field or a URL map, and each getter unboxes it with its own
 * default. The copy routine does all the filling: the constructor uses it to take a builder's
 * collected values, newBuilder uses it to pre-fill a builder, and merge uses it to take another
 * config's values. Each instance owns its four final URL maps and copy fills them with putAll. So
 * a built config, its builder and any merged config never share map objects, and later edits on
 * one never reach another. URL maps are keyed by device type, with the "" key as the fallback read
 * through url.
 */
package com.vivo.analytics.config;

import android.text.TextUtils;

import com.vivo.analytics.Keep;

import java.util.HashMap;
import java.util.Map;

/**
 * Reporting options of the SDK (GlobalConfig) or of one appId (AppIdConfig). Each option remembers
 * whether it was set: an unset option reads as its default, and merge copies only the options the
 * other config set.
 */
@Keep
public class Config {
    /**
     * Besides naming the deferring mode, this is the unset default read by isImdMergeReportEnable.
     * This class stores whatever int it is given, with no check against 0, 1 or 2.
     */
    public static final int IMD_MERGE_DEFAULT = 2;
    /**
     * This default is returned by getLowPowerThreshold while lowPowerThreshold is null.
     */
    public static final int DEFAULT_LOW_POWER_THRESHOLD = 5;

    /**
     * Options are boxed so that null can mean unset. Because copy skips nulls, a set option can be
     * changed by merge but never cleared back to unset.
     */
    Boolean reportEnable;
    Boolean reportEnableWhenNetworkUnavailable;
    Boolean reportEnableWhenSavePower;
    Boolean reportEnableWhenLowPower;
    Boolean reportEnableWhenBatteryCharging;
    Boolean reportEnableWhenNetWorkChange;
    Boolean reportEnableWhenScreenOff;
    Boolean batteryChargingReportOnlyWifi;
    Integer lowPowerThreshold;
    Boolean useSessionTickets;
    Boolean onlyWifiReport;
    Boolean idTransformEnable;
    Boolean sharedReport;
    Boolean externalIdentifierEnable;
    Integer h5IdentifiersMinVersion;
    Boolean defaultIdentifiersEnable;
    /**
     * Both identifier masks treat 0 as a real value distinct from unset. That is why
     * hasIdentifiers and hasOverseaIdentifiers test for null rather than for 0.
     */
    Integer identifiers;
    Integer overseaIdentifiers;
    Boolean encryptEnable;
    Integer imdMergeReportEnable;
    String customPackageName;
    /**
     * The maps are final, so copy must fill them with putAll instead of replacing them.
     */
    final Map<String, String> singleImdUrls = new HashMap<>();
    final Map<String, String> singleDelayUrls = new HashMap<>();
    final Map<String, String> traceImdUrls = new HashMap<>();
    final Map<String, String> traceDelayUrls = new HashMap<>();

    /**
     * The builder's values are copied, not referenced. Setter calls made on the same builder after
     * build therefore do not change a config already built.
     */
    public Config(BuilderImpl builder) {
        copy(builder.values, this);
    }

    /**
     * Copies every option that source has set into target.
     */
    static void copy(Config source, Config target) {
        // With a null on either side copy does nothing. So merge(null) changes nothing, and new
        // BuilderImpl(null) yields an empty builder.
        if (source == null || target == null) {
            return;
        }
        // Each scalar is copied only when source has it set. For example, a source with only
        // reportEnable=false over a target with onlyWifiReport=true leaves the target with
        // reportEnable=false and onlyWifiReport=true.
        if (source.reportEnable != null) target.reportEnable = source.reportEnable;
        if (source.reportEnableWhenNetworkUnavailable != null) target.reportEnableWhenNetworkUnavailable = source.reportEnableWhenNetworkUnavailable;
        if (source.reportEnableWhenSavePower != null) target.reportEnableWhenSavePower = source.reportEnableWhenSavePower;
        if (source.reportEnableWhenLowPower != null) target.reportEnableWhenLowPower = source.reportEnableWhenLowPower;
        if (source.reportEnableWhenBatteryCharging != null) target.reportEnableWhenBatteryCharging = source.reportEnableWhenBatteryCharging;
        if (source.reportEnableWhenNetWorkChange != null) target.reportEnableWhenNetWorkChange = source.reportEnableWhenNetWorkChange;
        if (source.reportEnableWhenScreenOff != null) target.reportEnableWhenScreenOff = source.reportEnableWhenScreenOff;
        if (source.batteryChargingReportOnlyWifi != null) target.batteryChargingReportOnlyWifi = source.batteryChargingReportOnlyWifi;
        if (source.lowPowerThreshold != null) target.lowPowerThreshold = source.lowPowerThreshold;
        if (source.useSessionTickets != null) target.useSessionTickets = source.useSessionTickets;
        if (source.onlyWifiReport != null) target.onlyWifiReport = source.onlyWifiReport;
        if (source.idTransformEnable != null) target.idTransformEnable = source.idTransformEnable;
        if (source.sharedReport != null) target.sharedReport = source.sharedReport;
        if (source.externalIdentifierEnable != null) target.externalIdentifierEnable = source.externalIdentifierEnable;
        if (source.h5IdentifiersMinVersion != null) target.h5IdentifiersMinVersion = source.h5IdentifiersMinVersion;
        if (source.defaultIdentifiersEnable != null) target.defaultIdentifiersEnable = source.defaultIdentifiersEnable;
        if (source.identifiers != null) target.identifiers = source.identifiers;
        if (source.overseaIdentifiers != null) target.overseaIdentifiers = source.overseaIdentifiers;
        if (source.encryptEnable != null) target.encryptEnable = source.encryptEnable;
        if (source.imdMergeReportEnable != null) target.imdMergeReportEnable = source.imdMergeReportEnable;
        if (source.customPackageName != null) target.customPackageName = source.customPackageName;
        // Maps merge key by key: source entries overwrite target entries of the same device type,
        // and target-only keys stay. A null value put into source overwrites too, and url later
        // reads it as missing.
        target.singleImdUrls.putAll(source.singleImdUrls);
        target.singleDelayUrls.putAll(source.singleDelayUrls);
        target.traceImdUrls.putAll(source.traceImdUrls);
        target.traceDelayUrls.putAll(source.traceDelayUrls);
    }

    /**
     * Unboxing helpers that map an unset option to the default the caller passes.
     */
    private static boolean value(Boolean b, boolean def) {
        return b != null ? b : def;
    }

    private static int value(Integer i, int def) {
        return i != null ? i : def;
    }

    /**
     * The URL set for this device type, else the one set for every device type, else "".
     */
    private static String url(Map<String, String> urls, String deviceType) {
        // A null deviceType skips the device lookup and goes straight to the fallback key.
        String url = deviceType != null ? urls.get(deviceType) : null;
        // An empty string set for the device type falls through just like a missing entry. For
        // example, {"": "A", "phone": "B"} gives B for "phone" and A for "pad" or null; with no ""
        // key, "pad" gives "".
        if (TextUtils.isEmpty(url)) {
            url = urls.get("");
        }
        // The result is never null, so callers need no null check.
        return url != null ? url : "";
    }

    /**
     * The builder is pre-filled with copies of this config's set options, and editing it leaves
     * this instance untouched. AppIdConfig overrides this to return its own builder type.
     */
    public Builder newBuilder() {
        return new BuilderImpl(this);
    }

    /**
     * Takes over what other has set; options it left unset keep their value here.
     */
    public void merge(Config other) {
        // Merging a config into itself is skipped. Otherwise this config afterwards holds other's
        // set scalars, and its URL maps are combined with other's key by key.
        if (other != null && other != this) {
            copy(other, this);
        }
    }

    /**
     * Like the other report-when switches below, this reads as on until set to false.
     */
    public boolean isReportEnable() {
        return value(reportEnable, true);
    }

    public boolean isReportEnableWhenSavePower() {
        return value(reportEnableWhenSavePower, true);
    }

    public boolean isReportEnableWhenLowPower() {
        return value(reportEnableWhenLowPower, true);
    }

    public boolean isReportEnableWhenBatteryCharging() {
        return value(reportEnableWhenBatteryCharging, true);
    }

    public boolean isReportEnableWhenNetWorkChange() {
        return value(reportEnableWhenNetWorkChange, true);
    }

    public boolean isReportEnableWhenScreenOff() {
        return value(reportEnableWhenScreenOff, true);
    }

    /**
     * Unlike the report-when switches, this defaults to off.
     */
    public boolean isBatteryChargingReportOnlyWifi() {
        return value(batteryChargingReportOnlyWifi, false);
    }

    public int getLowPowerThreshold() {
        return value(lowPowerThreshold, DEFAULT_LOW_POWER_THRESHOLD);
    }

    public boolean isUseSessionTickets() {
        return value(useSessionTickets, true);
    }

    public boolean isOnlyWifiReport() {
        return value(onlyWifiReport, false);
    }

    public boolean getIdTransformEnable() {
        return value(idTransformEnable, false);
    }

    public boolean isSharedReport() {
        return value(sharedReport, false);
    }

    public boolean isExternalIdentifierEnable() {
        return value(externalIdentifierEnable, false);
    }

    /**
     * From this Android major version on, H5 events carry only the identifiers of the main appId;
     * unset, never.
     */
    public int getH5IdentifiersMinVersion() {
        return value(h5IdentifiersMinVersion, Integer.MAX_VALUE);
    }

    public boolean isDefaultIdentifiersEnable() {
        return value(defaultIdentifiersEnable, true);
    }

    /**
     * This tells unset apart from an explicit 0, which getIdentifiers cannot do because both read
     * as 0.
     */
    public boolean hasIdentifiers() {
        return identifiers != null;
    }

    /**
     * This reads 0 both when unset and when set to 0.
     */
    public int getIdentifiers() {
        return value(identifiers, 0);
    }

    public boolean hasOverseaIdentifiers() {
        return overseaIdentifiers != null;
    }

    public int getOverseaIdentifiers() {
        return value(overseaIdentifiers, 0);
    }

    public boolean isEncryptEnable() {
        return value(encryptEnable, false);
    }

    /**
     * 1 merges immediate events, 0 does not, 2 (the default) leaves it to the server config.
     */
    public int isImdMergeReportEnable() {
        // Despite the is prefix, this returns the int mode, not a boolean.
        return value(imdMergeReportEnable, IMD_MERGE_DEFAULT);
    }

    public String getCustomPackageName() {
        // Unset reads as "" rather than null.
        return customPackageName != null ? customPackageName : "";
    }

    /**
     * All four URL getters resolve through url, trying the device type first and then the "" key.
     */
    public String getSingleImdUrl(String deviceType) {
        return url(singleImdUrls, deviceType);
    }

    public String getSingleDelayUrl(String deviceType) {
        return url(singleDelayUrls, deviceType);
    }

    public String getTraceImdUrl(String deviceType) {
        return url(traceImdUrls, deviceType);
    }

    public String getTraceDelayUrl(String deviceType) {
        return url(traceDelayUrls, deviceType);
    }

    /**
     * The switches only, for non-debug logs.
     */
    public String simpleInfo() {
        // This is built from the getters, so unset options print their defaults and cannot be told
        // apart from explicit values.
        return "{reportEnable:" + isReportEnable()
                + ", onlyWifi:" + isOnlyWifiReport()
                + ", identifiers:" + getIdentifiers()
                + ", encrypt:" + isEncryptEnable()
                + ", imdMerge:" + isImdMergeReportEnable() + "}";
    }

    @Override
    public String toString() {
        // This prints the raw fields, so unset options show as null. getClass names the runtime
        // class, for example AppIdConfig when called on one.
        return getClass().getSimpleName() + "{reportEnable=" + reportEnable
                + ", whenNetworkUnavailable=" + reportEnableWhenNetworkUnavailable
                + ", whenSavePower=" + reportEnableWhenSavePower
                + ", whenLowPower=" + reportEnableWhenLowPower
                + ", whenBatteryCharging=" + reportEnableWhenBatteryCharging
                + ", whenNetWorkChange=" + reportEnableWhenNetWorkChange
                + ", whenScreenOff=" + reportEnableWhenScreenOff
                + ", chargingOnlyWifi=" + batteryChargingReportOnlyWifi
                + ", lowPowerThreshold=" + lowPowerThreshold
                + ", sessionTickets=" + useSessionTickets
                + ", onlyWifi=" + onlyWifiReport
                + ", idTransform=" + idTransformEnable
                + ", shared=" + sharedReport
                + ", externalIdentifier=" + externalIdentifierEnable
                + ", h5MinVersion=" + h5IdentifiersMinVersion
                + ", defaultIdentifiers=" + defaultIdentifiersEnable
                + ", identifiers=" + identifiers
                + ", overseaIdentifiers=" + overseaIdentifiers
                + ", encrypt=" + encryptEnable
                + ", imdMerge=" + imdMergeReportEnable
                + ", customPackageName=" + customPackageName
                + ", singleImd=" + singleImdUrls
                + ", singleDelay=" + singleDelayUrls
                + ", traceImd=" + traceImdUrls
                + ", traceDelay=" + traceDelayUrls + "}";
    }

    /**
     * The options every config builder offers.
     */
    @Keep
    public interface Builder {
        /**
         * Through this interface, build returns the runtime builder's config type:
         * AppIdConfig.Builder narrows it to AppIdConfig.
         */
        Config build();

        Builder setReportEnableWhenNetworkUnavailable(boolean value);

        Builder setReportEnableWhenSavePower(boolean value);

        Builder setReportEnableWhenLowPower(boolean value);

        Builder setReportEnableWhenBatteryCharging(boolean value);

        Builder setReportEnableWhenNetWorkChange(boolean value);

        Builder setReportEnableWhenScreenOff(boolean value);

        Builder setBatteryChargingReportOnlyWifi(boolean value);

        Builder setLowPowerThreshold(int value);

        Builder setUseSessionTickets(boolean value);

        Builder setOnlyWifiReport(boolean value);

        Builder setReportEnable(boolean value);

        Builder setIdTransformEnable(boolean value);

        Builder setSharedReport(boolean value);

        Builder setExternalIdentifierEnable(boolean value);

        /**
         * This writes h5IdentifiersMinVersion, the field that getH5IdentifiersMinVersion reads,
         * even though the two names differ.
         */
        Builder setH5IdentifiersStandardByMainAppId(int value);

        Builder setDefaultIdentifiersEnable(boolean value);
    }

    /**
     * These setters return BuilderImpl. In AppIdConfig.Builder, an inherited setter therefore ends
     * the chain's access to subclass setters such as setIdentifiers, so those must come first in a
     * chain.
     */
    @Keep
    public static class BuilderImpl implements Builder {
        /**
         * The options set so far; build() copies them into the new config.
         */
        final Config values;

        /**
         * The builder starts from an empty Config with every option unset.
         */
        public BuilderImpl() {
            values = new Config();
        }

        public BuilderImpl(Config config) {
            // Delegating to the empty constructor first creates values before copy fills it.
            this();
            copy(config, values);
        }

        @Override
        public Config build() {
            // Each call copies values into a new config, so one builder can produce several
            // independent configs.
            return new Config(this);
        }

        @Override
        public BuilderImpl setReportEnableWhenNetworkUnavailable(boolean value) {
            values.reportEnableWhenNetworkUnavailable = value;
            return this;
        }

        @Override
        public BuilderImpl setReportEnableWhenSavePower(boolean value) {
            values.reportEnableWhenSavePower = value;
            return this;
        }

        @Override
        public BuilderImpl setReportEnableWhenLowPower(boolean value) {
            values.reportEnableWhenLowPower = value;
            return this;
        }

        @Override
        public BuilderImpl setReportEnableWhenBatteryCharging(boolean value) {
            values.reportEnableWhenBatteryCharging = value;
            return this;
        }

        @Override
        public BuilderImpl setReportEnableWhenNetWorkChange(boolean value) {
            values.reportEnableWhenNetWorkChange = value;
            return this;
        }

        @Override
        public BuilderImpl setReportEnableWhenScreenOff(boolean value) {
            values.reportEnableWhenScreenOff = value;
            return this;
        }

        @Override
        public BuilderImpl setBatteryChargingReportOnlyWifi(boolean value) {
            values.batteryChargingReportOnlyWifi = value;
            return this;
        }

        @Override
        public BuilderImpl setLowPowerThreshold(int value) {
            // The value is stored as given; no range check is made here.
            values.lowPowerThreshold = value;
            return this;
        }

        @Override
        public BuilderImpl setUseSessionTickets(boolean value) {
            values.useSessionTickets = value;
            return this;
        }

        @Override
        public BuilderImpl setOnlyWifiReport(boolean value) {
            values.onlyWifiReport = value;
            return this;
        }

        @Override
        public BuilderImpl setReportEnable(boolean value) {
            values.reportEnable = value;
            return this;
        }

        @Override
        public BuilderImpl setIdTransformEnable(boolean value) {
            values.idTransformEnable = value;
            return this;
        }

        @Override
        public BuilderImpl setSharedReport(boolean value) {
            values.sharedReport = value;
            return this;
        }

        @Override
        public BuilderImpl setExternalIdentifierEnable(boolean value) {
            values.externalIdentifierEnable = value;
            return this;
        }

        @Override
        public BuilderImpl setH5IdentifiersStandardByMainAppId(int value) {
            values.h5IdentifiersMinVersion = value;
            return this;
        }

        @Override
        public BuilderImpl setDefaultIdentifiersEnable(boolean value) {
            values.defaultIdentifiersEnable = value;
            return this;
        }
    }

    /**
     * The empty value store of a builder.
     */
    Config() {
    }
}
