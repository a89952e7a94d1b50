/*
 * Reads device identity and locale details from Android system properties through
 * SystemPropertiesReader. When a property is absent it falls back to Build fields, the Context
 * locale or fixed defaults. The static initializer computes the model, marketing name, build
 * version, raw region, overseas flag and manufacturer check once at class load, so those constants
 * are snapshots, while the getters re-read on every call. The region checks go through getRegion,
 * which uses the region property when set and otherwise the locale country of the given Context.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.util.text.StringUtils;

public class DeviceProperties {
    public static final String TAG = "PropUtls";

    /**
     * Passed as the default when reading the region property so that an absent property can be
     * told apart from any real region; getRegion compares REGION against it.
     */
    public static final String DEFAULT_MARKER = "#**#";

    public static class PropertyKeys {
        public static final String BBK_MODEL_KEY = "ro.product.model.bbk";
        public static final String PRODUCT_MODEL_KEY = "ro.vivo.product.model";

        public static final String PERSIST_BUILD_VERSION_KEY = "persist.vivo.build.version";
        public static final String BBK_BUILD_VERSION_KEY = "ro.build.version.bbk";
        public static final String PRODUCT_VERSION_KEY = "ro.vivo.product.version";

        public static final String INTERNET_NAME_KEY = "ro.vivo.internet.name";
        public static final String MARKET_NAME_KEY   = "ro.vivo.market.name";
        public static final String UNKNOWN_VALUE = "UNKNOWN";
    }

    public static final String MODEL;
    public static final String MARKETING_NAME;

    public static final String BUILD_VERSION;

    public static final String REGION;

    public static final boolean OVERSEAS;
    public static final boolean IS_VIVO;

    static {
        // Each value is read once here; REGION keeps the marker when the region property is unset.
        MODEL = getModel();

        MARKETING_NAME = getMarketingName();

        BUILD_VERSION = getBuildVersion();

        REGION = getCountryRegion(DEFAULT_MARKER);

        OVERSEAS = isOverseas();

        IS_VIVO = isVivoDevice();
    }

    /**
     * Tries the internet-name property, then the market-name property, then Build.MODEL; a
     * property counts as absent when it is empty or equals "unknown". A name taken from either
     * property gets the brand prefix unless it already contains the brand word in any letter case,
     * while Build.MODEL is used as it is.
     */
    public static String getMarketingName() {
        String defaultValue = "unknown";
        String marketingName = SystemPropertiesReader.getStringWithDefault(PropertyKeys.INTERNET_NAME_KEY, defaultValue);
        if (!TextUtils.isEmpty(marketingName) && !defaultValue.equals(marketingName)) {
            if (marketingName.toLowerCase().contains("vivo")) {
                return marketingName;
            }
            return StringUtils.concat("vivo ", marketingName);
        }

        marketingName = SystemPropertiesReader.getStringWithDefault(PropertyKeys.MARKET_NAME_KEY, defaultValue);
        if (defaultValue.equals(marketingName) || TextUtils.isEmpty(marketingName)) {
            marketingName = Build.MODEL;
        } else {
            if (!marketingName.toLowerCase().contains("vivo")) {
                marketingName = StringUtils.concat("vivo ", marketingName);
            }
        }

        // Only reached when Build.MODEL is empty or null, because prefixed names are never empty.
        if (TextUtils.isEmpty(marketingName)) {
            marketingName = PropertyKeys.UNKNOWN_VALUE;
        }

        return marketingName;
    }

    public static String getRegion(Context context) {
        // Example: with the region property unset, REGION is the marker and a null context gives
        // "N"; with it set to "IN", the context is ignored and "IN" is returned.
        return !DEFAULT_MARKER.equals(REGION) ? REGION : getLocaleCountry(context);
    }

    public static String getCountryRegion(String marker) {
        return SystemPropertiesReader.getStringWithDefault("ro.product.country.region", marker);
    }

    /**
     * The model is tried from the first key, then from the second with Build.MODEL as its default.
     * Spaces are stripped, so "X 60 Pro" becomes "X60Pro", and an empty result becomes "unknown".
     */
    public static String getModel() {
        String model = SystemPropertiesReader.getStringWithDefault(PropertyKeys.BBK_MODEL_KEY, "");
        if ("".equals(model)) {
            model = SystemPropertiesReader.getStringWithDefault(PropertyKeys.PRODUCT_MODEL_KEY, Build.MODEL);
        }
        model = "".equals(model) ? "unknown" : model.replace(" ", "");

        return model;
    }

    public static String getManufacturer() {
        return SystemPropertiesReader.getStringWithDefault("ro.product.manufacturer", "none");
    }

    public static String getLocaleCountry(Context context) {
        if (context != null) {
            return context.getResources().getConfiguration().locale.getCountry();
        } else {
            return "N";
        }
    }

    public static boolean isChinaRegion(Context context) {
        String region = getRegion(context);
        // "N" is what getLocaleCountry returns for a null context, so a device with no region
        // property that is checked without a Context counts as China.
        return "CN".equals(region) || "CN-ZH".equals(region) || "N".equals(region);
    }

    public static boolean isIndia(Context context) {
        String region = getRegion(context);
        return "IN".equals(region);
    }

    public static boolean isRussia(Context context) {
        String region = getRegion(context);
        return "RU".equals(region);
    }

    /**
     * Each of these returns "N" when its property is unset or cannot be read.
     */
    public static String getNetworkCountry() {
        return SystemPropertiesReader.getStringWithDefault("gsm.operator.iso-country", "N");
    }

    public static String getSimOperatorCountry() {
        return SystemPropertiesReader.getStringWithDefault("gsm.sim.operator.iso-country", "N");
    }

    public static String getCustomizationCode() {
        return SystemPropertiesReader.getStringWithDefault("persist.sys.vivo.product.cust", "N");
    }

    public static String getSerialNumber() {
        return SystemPropertiesReader.getStringWithDefault("ro.vendor.vivo.serialno", "");
    }

    /**
     * The first non-empty value of three version properties wins, in the order shown; the result
     * is "unknown" when all three are empty.
     */
    public static String getBuildVersion() {
        String buildVersion = SystemPropertiesReader.getStringWithDefault(PropertyKeys.PERSIST_BUILD_VERSION_KEY, "");
        if ("".equals(buildVersion)) {
            buildVersion = SystemPropertiesReader.getStringWithDefault(PropertyKeys.PRODUCT_VERSION_KEY, "");
        }

        if ("".equals(buildVersion)) {
            buildVersion = SystemPropertiesReader.getStringWithDefault(PropertyKeys.BBK_BUILD_VERSION_KEY, "");
        }

        if ("".equals(buildVersion)) {
            buildVersion = "unknown";
        }
        return buildVersion;
    }

    public static boolean isOverseas() {
        // Only the exact value "yes" counts; an absent property reads as "no".
        return SystemPropertiesReader.getStringWithDefault("ro.vivo.product.overseas", "no").equals("yes");
    }

    public static boolean isVisualTransmitEnabled() {
        return SystemPropertiesReader.getBoolean("prop.vivodata.visual", false);
    }

    public static boolean isVivoDevice() {
        // Case-sensitive exact match on the manufacturer property; an absent one reads as "none"
        // and gives false.
        return SystemPropertiesReader.getStringWithDefault("ro.product.manufacturer", "none").equals("vivo");
    }


}
