/*
 * Configuration type built through a nested builder: GlobalConfig.Builder collects settings
 * through setters inherited from Config.BuilderImpl, build() hands the builder to the GlobalConfig
 * constructor, and newBuilder() goes the other way by seeding a fresh Builder from an existing
 * config. Each setter override only narrows the return type, so a chain such as new
 * Builder().setReportEnable(true).setLowPowerThreshold(20).build() stays typed as
 * GlobalConfig.Builder throughout and yields a GlobalConfig.
 */
package com.vivo.analytics.config;

import com.vivo.analytics.Keep;

@Keep
public final class GlobalConfig extends Config {

    public GlobalConfig(Builder builder) {
        super(builder);
    }

    /**
     * Starts a builder from this config so a caller can change a few settings and build a new
     * GlobalConfig; the existing object is handed to the base builder through
     * Builder(GlobalConfig), not modified here.
     */
    @Override
    public Builder newBuilder() {
       return new Builder(this);
    }

    @Keep
    public static final class Builder extends Config.BuilderImpl {
        public Builder() {}

        public Builder(GlobalConfig config) {
            super(config);
        }

        @Override
        public GlobalConfig build() {
            return new GlobalConfig(this);
        }

        /**
         * Every override below calls the base setter and casts its result back to Builder; the
         * cast succeeds only when the base setter returns a GlobalConfig.Builder, and it lets
         * chained calls keep reaching this class's build().
         */
        @Override
        public Builder setReportEnableWhenNetworkUnavailable(boolean value) {
            return (Builder)super.setReportEnableWhenNetworkUnavailable(value);
        }

        @Override
        public Builder setReportEnableWhenSavePower(boolean value) {
            return (Builder)super.setReportEnableWhenSavePower(value);
        }

        @Override
        public Builder setReportEnableWhenLowPower(boolean value) {
            return (Builder)super.setReportEnableWhenLowPower(value);
        }

        @Override
        public Builder setReportEnableWhenBatteryCharging(boolean value) {
            return (Builder)super.setReportEnableWhenBatteryCharging(value);
        }

        @Override
        public Builder setReportEnableWhenNetWorkChange(boolean value) {
            return (Builder)super.setReportEnableWhenNetWorkChange(value);
        }

        @Override
        public Builder setReportEnableWhenScreenOff(boolean value) {
            return (Builder)super.setReportEnableWhenScreenOff(value);
        }

        @Override
        public Builder setBatteryChargingReportOnlyWifi(boolean value) {
            return (Builder)super.setBatteryChargingReportOnlyWifi(value);
        }

        @Override
        public Builder setLowPowerThreshold(int value) {
            return (Builder)super.setLowPowerThreshold(value);
        }

        @Override
        public Builder setUseSessionTickets(boolean value) {
            return (Builder)super.setUseSessionTickets(value);
        }

        @Override
        public Builder setOnlyWifiReport(boolean value) {
            return (Builder)super.setOnlyWifiReport(value);
        }

        @Override
        public Builder setReportEnable(boolean value) {
            return (Builder)super.setReportEnable(value);
        }

        @Override
        public Builder setIdTransformEnable(boolean value) {
            return (Builder)super.setIdTransformEnable(value);
        }

        @Override
        public Builder setSharedReport(boolean value) {
            return (Builder)super.setSharedReport(value);
        }

        @Override
        public Builder setExternalIdentifierEnable(boolean value) {
            return (Builder)super.setExternalIdentifierEnable(value);
        }

        @Override
        public Builder setH5IdentifiersStandardByMainAppId(int value) {
            return (Builder)super.setH5IdentifiersStandardByMainAppId(value);
        }

        @Override
        public Builder setDefaultIdentifiersEnable(boolean value) {
            return (Builder)super.setDefaultIdentifiersEnable(value);
        }
    }
}
