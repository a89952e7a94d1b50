/*
 * Supplies report parameters of three kinds: device and app values fixed when ParamsHolder is
 * built, identifier values fetched again from IdentifierHelper on each getter call, and key-value
 * caches for app ids and user tags. ParamsHolder keeps one EntryNode per parameter. The identifier
 * getters write a fresh value into that shared node and return it. ParamsBuilderImpl copies
 * entries into maps or JSON and drops any with an empty key or value. Bit flags in a filter int
 * choose which identifiers getIdentifierParams gathers, following the key-to-bit table in
 * ParamsHolder.identifierTypes.
 */
package com.vivo.analytics.params;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.core.params.identifier.IdentifierHelper;
import com.vivo.analytics.core.utils.DeviceProperties;
import com.vivo.analytics.core.utils.DeviceStateUtils;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.core.utils.ScreenUtils;
import com.vivo.analytics.core.utils.SystemSettingUtils;
import com.vivo.analytics.core.utils.VersionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IdentifierRegistry over one ParamsHolder, one IdentifierHelper and one
 * ParamsBuilderImpl, all made in the constructor and held in final fields.
 */
public final class ParamsExtImpl implements IdentifierRegistry {

    public static final String TAG = "ParamsExtImpl";

    public final Context context;

    /**
     * Non-final so that applyGlobalConfig can replace it; getConfig returns whatever was set last.
     */
    public Config config;

    public final IdentifierHelper identifierHelper;

    public final AppIdentifierInfo appIdentifierInfo;

    public final ParamsHolder holder;

    public final ParamsBuilder builder;

    /**
     * The ParamsHolder constructor reads package, version, screen, device properties and system
     * settings at once, so building this object does that work on the calling thread.
     * timeoutSeconds is passed only to IdentifierHelper.
     */
    public ParamsExtImpl(final Context context, Config config, ProcessNameUtils processNameUtils, AppIdentifierInfo appIdentifierInfo, ExternalIdentifier externalIdentifier, int timeoutSeconds) {
        this.context = context;
        this.config = config;
        this.identifierHelper = new IdentifierHelper(context, config, processNameUtils, timeoutSeconds, externalIdentifier);
        this.holder = new ParamsHolder(context);
        this.builder = new ParamsBuilderImpl();
        this.appIdentifierInfo = appIdentifierInfo;
    }

    /**
     * True if any bit of requestCode is set in flags. For flags 33 (32 + 1), requestCode 32 and
     * requestCode 1 both give true, while requestCode 8 gives false.
     */
    private boolean hasFlag(int flags, int requestCode) {
        return (flags & requestCode) != 0;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public Config getConfig() {
        return this.config;
    }

    @Override
    public AppIdentifierInfo getAppIdentifierInfo() {
        return appIdentifierInfo;
    }

    @Override
    public boolean refreshIdentifiers() {
        // The result is whatever refreshPrimaryImei reports. The imeiPrimary node is not touched
        // here; it gets a fresh value on the next getImeiPrimary call.
        return identifierHelper.refreshPrimaryImei();
    }

    @Override
    public boolean isIdentifierInvalid(int identifiers, boolean emptyAsFail) {
        // udid, e, userid and dsn do not take part in the interception
        identifiers &= ~0x40;
        identifiers &= ~2;
        identifiers &= ~4;
        identifiers &= ~0x200;
        // Example: identifiers 0x243 (imei 1, e 2, udid 0x40, dsn 0x200) is cut to 1 by the masks
        // above, so only the imei bit reaches intercept.
        boolean result = identifierHelper.intercept(identifiers);
        // Only a true result is logged, and only when Logger.isDebug is set. The flags logged are
        // the masked value, not the caller's.
        if (result) {
            if (Logger.isDebug) {
                Logger.debug(TAG, "intercept() result: " + true
                        + ", identifiers: " + identifiers);
            }
        }
        return result;
    }

    @Override
    public void applyGlobalConfig(Context context, Config config) {
        // Keeps this object's config and the helper's config pointing to the same new Config.
        this.config = config;
        identifierHelper.setConfig(config);
    }

    @Override
    public void setExternalIdentifier(ExternalIdentifier externalIdentifier) {
        this.identifierHelper.setExternalIdentifier(externalIdentifier);
    }

    @Override
    public boolean initAppId(String key, String value) {
        // Stores the pair in primaryCache. An empty key is ignored, and an empty or null value is
        // stored as "". The false result comes from putPrimaryValue, which returns false in every
        // case.
        return holder.putPrimaryValue(key, value);
    }

    @Override
    public boolean setUserTag(String key, String value) {
        // Same as initAppId but writes to secondaryCache, which getUserId reads back; this also
        // returns false in every case.
        return holder.putSecondaryValue(key, value);
    }

    @Override
    public String getUserId(String key) {
        // Returns "" rather than null for an empty key or for one never set.
        return holder.getSecondaryValue(key);
    }

    @Override
    public Map.Entry<String, String> getParamEntry(final String key) {
        // The entry's key is taken from the appVersionName node, so it is app_version_name
        // whatever key is passed. Only the value depends on key: it comes from primaryCache, or ""
        // when missing. Example: after initAppId("appId", "123"), key "appId" gives
        // (app_version_name, "123").
        EntryNode entryNode = ParamsHolder.getAppVersionName(holder);
        return new EntryNode(EntryNode.keyOf(entryNode), holder.getPrimaryValue(key));
    }

    @Override
    public Map.Entry<String, String> getIdentifierEntry(int filterIdentifier, boolean primaryImei) {
        // queryIdentifier turns the filter into the flag bits to fetch. A result of 0 means
        // nothing to fetch and leads to null.
        int identifier = identifierHelper.queryIdentifier(filterIdentifier, primaryImei);
        if (identifier != 0) {
            // Called with primaryImei false and no encrypted fallback, so an imei bit here yields
            // the plain getImei value.
            Map<String, String> ids = getIdentifierParams(identifier, false, false);
            // Empty values are dropped by addEntry, so a set bit can still give an empty map and a
            // null result. When several entries come back, as when the gaid bit adds id_limited
            // too, the one returned is the first in HashMap iteration order.
            if (ids.size() > 0) {
                return ids.entrySet().iterator().next();
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getIdentifierParams(int filterIdentifier, boolean primaryImei, boolean encryptedImei) {
        // Bits follow ParamsHolder.identifierTypes: 1 imei, 2 e, 8 aaid, 16 oaid, 32 vaid, 64
        // udid, 128 gaid, 256 guid, 512 dsn. Bit 4 (userid) has no branch here. Example: filter 33
        // with primaryImei true gives vaid plus imei from getPrimaryImei, each only if non-empty.
        final Map<String, String> result = new HashMap<>(8);
        final ParamsBuilder builder = getParamsBuilder();
        if (hasFlag(filterIdentifier, 8)) {
            builder.addEntry(result, getAAID());
        }

        if (hasFlag(filterIdentifier, 16)) {
            builder.addEntry(result, getOAID());
        }

        if (hasFlag(filterIdentifier, 32)) {
            builder.addEntry(result, getVAID());
        }

        if (hasFlag(filterIdentifier, 64)) {
            builder.addEntry(result, getUDID());
        }

        if (hasFlag(filterIdentifier, 128)) {
            // gaid is added through addParam, and id_limited only when the gaid value is
            // non-empty, so id_limited never appears alone.
            Map.Entry<String, String> gaid = getGaid();
            if (!TextUtils.isEmpty(gaid.getValue())) {
                builder.addParam(result, gaid.getKey(), gaid.getValue());
                builder.addEntry(result, getIdLimited());
            }
        }

        if (hasFlag(filterIdentifier, 256)) {
            builder.addEntry(result, getGUID());
        }

        if (hasFlag(filterIdentifier, 2)) {
            builder.addEntry(result, getEValue());
        }
        // All three imei nodes share the key imei, so this if/else lets at most one of them into
        // the map. Bit 1 set gives the primary or plain value; otherwise encryptedImei true gives
        // the fallback id from getImKeyEntry.
        if (hasFlag(filterIdentifier, 1)) {
            builder.addEntry(result, primaryImei ? getImeiPrimary() : getImei());
        } else if (encryptedImei) {
            builder.addEntry(result, getImKeyEntry(primaryImei));
        }
        if (hasFlag(filterIdentifier, 512)) {
            builder.addEntry(result, getDsn());
        }
        if (Logger.isVerbose) {
            Logger.verbose(TAG, "getIdentifierParams: " + filterIdentifier + ", result: " + result);
        }
        return result;
    }

    @Override
    public Map.Entry<String, String> getImKeyEntry(boolean primaryImei) {
        // Uses its own node under the key imei, separate from imeiPrimary and imeiCopy, filled
        // from getFallbackId on every call.
        ParamsHolder.getImeiEncrypted(holder).setValue(identifierHelper.getFallbackId(primaryImei));
        return ParamsHolder.getImeiEncrypted(holder);
    }

    @Override
    public ParamsBuilder getParamsBuilder() {
        // The same ParamsBuilderImpl is returned on every call; that class declares no fields.
        return builder;
    }

    @Override
    public Map<String, String> getExtraParams() {
        // Four values set at holder construction. Any that are null or empty are left out, so the
        // map can have fewer than four keys.
        final Map<String, String> result = new HashMap<>(4);
        getParamsBuilder().addEntry(result, getOsName()).addEntry(result, getSelectedCountry())
                .addEntry(result, getSimCardCountry()).addEntry(result, getStationBasedCountry());
        return result;
    }

    @Override
    public Map<String, String> getCommonParams() {
        // Eighteen entries from the holder, none fetched again here. elapsedTime holds the
        // SystemClock reading stored in the holder constructor and is not updated by this class.
        // debug was set to null when Logger.isDebug was off at construction, so it is left out.
        // product and sysversion are also left out when their properties were empty.
        final Map<String, String> result = new HashMap<>(32);
        this.getParamsBuilder()
                .addEntry(result, getAppPackage())
                .addEntry(result, getAppVersionCode())
                .addEntry(result, getElapsedTime())
                .addEntry(result, getSdkVersion())
                .addEntry(result, getDebugFlag())
                .addEntry(result, getOsType())
                .addEntry(result, getPixel())
                .addEntry(result, getCm())
                .addEntry(result, getAndroidVersion())
                .addEntry(result, getModel())
                .addEntry(result, getProduct())
                .addEntry(result, getSysVersion())
                .addEntry(result, getSn1())
                .addEntry(result, getSt1())
                .addEntry(result, getSn2())
                .addEntry(result, getSt2())
                .addEntry(result, getMs())
                .addEntry(result, getDevType());
        return result;
    }

    @Override
    public Map.Entry<String, String> getAAID() {
        // Each identifier getter follows this pattern: fetch a fresh value from identifierHelper,
        // write it into the holder's shared node, and return that node. Because the node is
        // shared, a caller holding the entry sees later writes made through any other call.
        ParamsHolder.getAaid(holder).setValue(identifierHelper.getAAID());
        return ParamsHolder.getAaid(holder);
    }

    @Override
    public Map.Entry<String, String> getOAID() {
        ParamsHolder.getOaid(holder).setValue(identifierHelper.getOAID());
        return ParamsHolder.getOaid(holder);
    }

    @Override
    public Map.Entry<String, String> getVAID() {
        ParamsHolder.getVaid(holder).setValue(identifierHelper.getVAID());
        return ParamsHolder.getVaid(holder);
    }

    @Override
    public Map.Entry<String, String> getDsn() {
        // Filled from getSerialNumber on every call.
        ParamsHolder.getDsn(holder).setValue(identifierHelper.getSerialNumber());
        return ParamsHolder.getDsn(holder);
    }

    @Override
    public Map<String, Integer> getIdentifierFlags() {
        return ParamsHolder.getIdentifierTypes(holder);
    }

    @Override
    public Map.Entry<String, String> getGUID() {
        ParamsHolder.getGuid(holder).setValue(identifierHelper.getGUID());
        return ParamsHolder.getGuid(holder);
    }

    @Override
    public Map.Entry<String, String> getGaid() {
        // Filled from getGaid on every call.
        ParamsHolder.getGaid(holder).setValue(identifierHelper.getGaid());
        return ParamsHolder.getGaid(holder);
    }

    @Override
    public Map.Entry<String, String> getUDID() {
        ParamsHolder.getUdid(holder).setValue(identifierHelper.getUDID());
        return ParamsHolder.getUdid(holder);
    }

    @Override
    public Map.Entry<String, String> getEValue() {
        // Output under the key e; the value is whatever IdentifierHelper.getDeviceId returns.
        ParamsHolder.getEValue(holder).setValue(identifierHelper.getDeviceId());
        return ParamsHolder.getEValue(holder);
    }

    @Override
    public Map.Entry<String, String> getIdLimited() {
        boolean limited = identifierHelper.isGaidLimited();
        // Stored as the text "true" or "false", taken from isGaidLimited().
        ParamsHolder.getIdLimited(holder).setValue(limited ? "true" : "false");
        return ParamsHolder.getIdLimited(holder);
    }

    @Override
    public Map.Entry<String, String> getDevType() {
        // Unlike the identifier getters, this and the following device and app getters return
        // nodes filled once in the ParamsHolder constructor; this class never fetches them again.
        return ParamsHolder.getDevType(holder);
    }

    @Override
    public long getCreateTime() {
        // Wall-clock milliseconds from System.currentTimeMillis, taken when the holder was built.
        return ParamsHolder.getCreateTime(holder);
    }

    @Override
    public Map.Entry<String, String> getAppPackage() {
        return ParamsHolder.getAppPackage(holder);
    }

    @Override
    public Map.Entry<String, String> getAppVersionCode() {
        return ParamsHolder.getAppVersionCode(holder);
    }

    @Override
    public Map.Entry<String, String> getElapsedTime() {
        return ParamsHolder.getElapsedTime(holder);
    }

    @Override
    public Map.Entry<String, String> getSdkVersion() {
        return ParamsHolder.getSdkVersion(holder);
    }

    @Override
    public Map.Entry<String, String> getDebugFlag() {
        return ParamsHolder.getDebugFlag(holder);
    }

    @Override
    public Map.Entry<String, String> getOsType() {
        return ParamsHolder.getOsType(holder);
    }

    @Override
    public Map.Entry<String, String> getPixel() {
        return ParamsHolder.getPixel(holder);
    }

    @Override
    public Map.Entry<String, String> getCm() {
        return ParamsHolder.getCm(holder);
    }

    @Override
    public Map.Entry<String, String> getAndroidVersion() {
        return ParamsHolder.getAndroidVersion(holder);
    }

    @Override
    public Map.Entry<String, String> getModel() {
        return ParamsHolder.getModel(holder);
    }

    @Override
    public Map.Entry<String, String> getProduct() {
        return ParamsHolder.getProduct(holder);
    }

    @Override
    public Map.Entry<String, String> getImeiPrimary() {
        // imeiPrimary and imeiCopy are distinct nodes with the same key, so getImeiPrimary and
        // getImei never overwrite each other's value.
        ParamsHolder.getImeiPrimary(holder).setValue(identifierHelper.getPrimaryImei());
        return ParamsHolder.getImeiPrimary(holder);
    }

    @Override
    public Map.Entry<String, String> getSysVersion() {
        return ParamsHolder.getSysVersion(holder);
    }

    @Override
    public Map.Entry<String, String> getSn1() {
        return ParamsHolder.getSn1(holder);
    }

    @Override
    public Map.Entry<String, String> getSt1() {
        return ParamsHolder.getSt1(holder);
    }

    @Override
    public Map.Entry<String, String> getSn2() {
        return ParamsHolder.getSn2(holder);
    }

    @Override
    public Map.Entry<String, String> getSt2() {
        return ParamsHolder.getSt2(holder);
    }

    @Override
    public Map.Entry<String, String> getMs() {
        return ParamsHolder.getMs(holder);
    }

    @Override
    public Map.Entry<String, String> getImei() {
        ParamsHolder.getImeiCopy(holder).setValue(identifierHelper.getImei());
        return ParamsHolder.getImeiCopy(holder);
    }

    /**
     * The current connection type under the "nt" key, read when asked.
     */
    @Override
    public Map.Entry<String, String> getNetTypeParam() {
        // A new EntryNode on each call rather than a holder node, so it is not shared with other
        // callers. String.valueOf turns the network type into text.
        return new EntryNode(LogKeys.NT, String.valueOf(NetworkUtils.getCurrentNetType()));
    }

    @Override
    public Map.Entry<String, String> getOsName() {
        return ParamsHolder.getOsName(holder);
    }

    @Override
    public Map.Entry<String, String> getSelectedCountry() {
        return ParamsHolder.getSelectedCountry(holder);
    }

    @Override
    public Map.Entry<String, String> getSimCardCountry() {
        return ParamsHolder.getSimCardCountry(holder);
    }

    @Override
    public Map.Entry<String, String> getStationBasedCountry() {
        return ParamsHolder.getStationBasedCountry(holder);
    }

    /**
     * Map.Entry whose key is fixed at construction and whose value can be replaced. The value is
     * volatile, so a write on one thread is visible to later reads on others. ParamsHolder keeps
     * one per parameter and hands out the same instance again and again.
     */
    public static class EntryNode implements Map.Entry<String, String> {
        public final String key;
        public volatile String value;

        public EntryNode(final String key, final String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Static read of the key, used by getParamEntry to label its result.
         */
        public static String keyOf(EntryNode node) {
            return node.key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * Returns the previous value, as Map.Entry.setValue requires. A null value is accepted,
         * and ParamsBuilderImpl then treats the parameter as absent.
         */
        @Override
        public String setValue(String value) {
            String old = this.value;
            this.value = value;
            return old;
        }

        public static boolean equalsSafe(final Object o1, Object o2) {
            // Objects.equals treats two nulls as equal and never calls equals on a null.
            return Objects.equals(o1, o2);
        }

        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            // Equal to any Map.Entry, not only an EntryNode, when both key and value match. For
            // example, EntryNode("imei", null) equals any other entry with key imei and a null
            // value.
            if (o instanceof Map.Entry<?, ?>) {
                final Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                return equalsSafe(this.key, e.getKey()) && equalsSafe(this.value, e.getValue());
            }

            return false;
        }

        @Override
        public String toString() {
            // Gives text such as Node{key:vaid, value:null}.
            return new StringBuilder().append("Node{key:").append(this.key).append(", value:")
                    .append(this.value).append("}").toString();
        }
    }

    /**
     * Holds one EntryNode per report parameter, plus two string caches and the identifier flag
     * table. Identifier nodes start null and are filled by the ParamsExtImpl getters. The other
     * nodes are filled once in the constructor from the context, build properties and system
     * settings.
     */
    public final static class ParamsHolder {
        public final EntryNode imeiPrimary;
        public final EntryNode imeiCopy;
        public final EntryNode imeiEncrypted;
        public final EntryNode eValue;
        public final EntryNode oaid;
        public final EntryNode vaid;
        public final EntryNode aaid;
        public final EntryNode udid;
        public final EntryNode guid;
        public final EntryNode gaid;
        public final EntryNode idLimited;
        public final EntryNode dsn;
        public final EntryNode devType;
        public final EntryNode appPackage;
        public final EntryNode appVersionCode;
        public final EntryNode appVersionName;
        public final EntryNode elapsedTime;
        public final EntryNode sdkVersion;
        public final EntryNode debugFlag;
        /**
         * The only primitive field. The constructor sets it to 0 and then to the current time.
         */
        public long createTime;
        public final EntryNode osType;
        public final EntryNode pixel;
        public final EntryNode cm;
        public final EntryNode androidVersion;
        public final EntryNode model;
        public final EntryNode product;
        public final EntryNode sysVersion;
        public final EntryNode sn1;
        public final EntryNode st1;
        public final EntryNode sn2;
        public final EntryNode st2;
        public final EntryNode ms;
        /**
         * Both caches are ConcurrentHashMaps, which reject null values, so the put methods store
         * "" in place of null.
         */
        public final Map<String, String> primaryCache;
        public final Map<String, String> secondaryCache;
        /**
         * Maps each identifier key to the bit that getIdentifierParams and isIdentifierInvalid
         * test for it. getIdentifierFlags returns this HashMap itself.
         */
        public final Map<String, Integer> identifierTypes;

        public final EntryNode osName;
        public final EntryNode selectedCountry;
        public final EntryNode simCardCountry;
        public final EntryNode stationBasedCountry;

        public ParamsHolder(final Context context) {
            // The three imei nodes share ParamKeys.IMEI as their key but are filled from different
            // sources: primary, plain and encrypted fallback.
            this.imeiPrimary = new EntryNode(ParamKeys.IMEI, null);
            this.imeiCopy = new EntryNode(ParamKeys.IMEI, null);
            this.imeiEncrypted = new EntryNode(ParamKeys.IMEI, null);
            this.eValue = new EntryNode(ParamKeys.E_VALUE, null);
            this.oaid = new EntryNode(ParamKeys.OAID, null);
            this.vaid = new EntryNode(ParamKeys.VAID, null);
            this.aaid = new EntryNode(ParamKeys.AAID, null);
            this.udid = new EntryNode(ParamKeys.UDID, null);
            this.guid = new EntryNode(ParamKeys.GUID, null);
            this.gaid = new EntryNode(ParamKeys.GAID, null);
            this.idLimited = new EntryNode(ParamKeys.ID_LIMITED, null);
            this.dsn = new EntryNode(ParamKeys.DSN, null);
            this.devType = new EntryNode(ParamKeys.DEV_TYPE, null);
            this.appPackage = new EntryNode(ParamKeys.APP_PACKAGE, null);
            this.appVersionCode = new EntryNode(ParamKeys.APP_VERSION_CODE, null);
            this.appVersionName = new EntryNode(ParamKeys.APP_VERSION_NAME, null);
            this.elapsedTime = new EntryNode(ParamKeys.ELAPSED_TIME, null);
            this.sdkVersion = new EntryNode(ParamKeys.SDK_VERSION, null);
            this.debugFlag = new EntryNode(ParamKeys.DEBUG, null);
            this.createTime = 0;
            this.osType = new EntryNode(ParamKeys.OS_TYPE, null);
            this.pixel = new EntryNode(ParamKeys.PIXEL, null);
            this.cm = new EntryNode(ParamKeys.CM, null);
            this.androidVersion = new EntryNode(ParamKeys.ANDROID_VERSION, null);
            this.model = new EntryNode(ParamKeys.MODEL, null);
            this.product = new EntryNode(ParamKeys.PRODUCT, null);
            this.sysVersion = new EntryNode(ParamKeys.SYS_VERSION, null);
            this.sn1 = new EntryNode(ParamKeys.SN1, null);
            this.st1 = new EntryNode(ParamKeys.ST1, null);
            this.sn2 = new EntryNode(ParamKeys.SN2, null);
            this.st2 = new EntryNode(ParamKeys.ST2, null);
            this.ms = new EntryNode(ParamKeys.MS, null);
            this.primaryCache = new ConcurrentHashMap<>(2);
            this.secondaryCache = new ConcurrentHashMap<>(2);
            this.identifierTypes = new HashMap<>(8);
            this.identifierTypes.put(ParamKeys.IMEI, 1);
            this.identifierTypes.put(ParamKeys.DSN, 512);
            this.identifierTypes.put(ParamKeys.E_VALUE, 2);
            this.identifierTypes.put(ParamKeys.OAID, 16);
            this.identifierTypes.put(ParamKeys.VAID, 32);
            this.identifierTypes.put(ParamKeys.AAID, 8);
            this.identifierTypes.put(ParamKeys.UDID, 64);
            this.identifierTypes.put(ParamKeys.GUID, 256);
            this.identifierTypes.put(ParamKeys.GAID, 128);
            // userid is the one key here taken from LogKeys rather than ParamKeys; its bit is 4.
            this.identifierTypes.put(LogKeys.USER_ID, 4);

            this.osName = new EntryNode(ParamKeys.OS_NAME, null);
            this.selectedCountry = new EntryNode(ParamKeys.SELECTED_COUNTRY, null);
            this.simCardCountry = new EntryNode(ParamKeys.SIM_CARD_COUNTRY, null);
            this.stationBasedCountry = new EntryNode(ParamKeys.STATION_BASED_COUNTRY, null);

            // Overwrites the 0 set above; createTime and elapsedTime are both read during this
            // constructor.
            this.createTime = System.currentTimeMillis();
            this.appPackage.setValue(context.getPackageName());
            this.appVersionCode.setValue(VersionUtil.getVersionCode(context));
            this.elapsedTime.setValue(String.valueOf(SystemClock.elapsedRealtime()));
            // A fixed build number, stored as text.
            this.sdkVersion.setValue(String.valueOf(3408));
            // A null value keeps debug out of every map built with addEntry, so the key appears
            // only when Logger.isDebug was on at this point.
            this.debugFlag.setValue(Logger.isDebug ? "true" : null);
            // StringBuilder turns the tier level into its text form.
            this.osType.setValue(new StringBuilder().append(DeviceUtil.getTierLevel()).toString());
            this.pixel.setValue(ScreenUtils.getScreenResolution(context));
            this.cm.setValue(DeviceProperties.getRegion(context));
            this.androidVersion.setValue(new StringBuilder().append(Build.VERSION.RELEASE).toString());
            // StringBuilder.append turns a null MARKETING_NAME into the text "null", so model is
            // never null.
            this.model.setValue(new StringBuilder().append(DeviceProperties.MARKETING_NAME).toString());

            // product and sysVersion are set only from non-empty properties. Otherwise they stay
            // null and addEntry skips them.
            if (!TextUtils.isEmpty(DeviceProperties.MODEL)) {
                this.product.setValue(DeviceProperties.MODEL);
            }

            if (!TextUtils.isEmpty(DeviceProperties.BUILD_VERSION)) {
                this.sysVersion.setValue(DeviceProperties.BUILD_VERSION);
            }
            ContentResolver resolver = context.getContentResolver();
            // st1 and st2 are treated as elapsedRealtime stamps, and a non-zero one becomes the
            // time passed since then. Example: stored 5000 with the clock now at 12000 gives 7000.
            // A zero reading stays 0.
            long st1Time = SystemSettingUtils.getLong(resolver, ParamKeys.ST1);
            if (st1Time != 0) {
                st1Time = SystemClock.elapsedRealtime() - st1Time;
            }
            String sn1 = SystemSettingUtils.getString(resolver, ParamKeys.SN1, null);
            long st2Time = SystemSettingUtils.getLong(resolver, ParamKeys.ST2);
            if (st2Time != 0) {
                st2Time = SystemClock.elapsedRealtime() - st2Time;
            }
            String sn2 = SystemSettingUtils.getString(resolver, ParamKeys.SN2, null);
            // The st/sn pair is set only when the sn value is present and is not the text null in
            // any letter case, so a time is never reported without its name.
            if (!isEmptyOrNull(sn1)) {
                this.st1.setValue(String.valueOf(st1Time));
                this.sn1.setValue(String.valueOf(sn1));
            }

            if (!isEmptyOrNull(sn2)) {
                this.st2.setValue(String.valueOf(st2Time));
                this.sn2.setValue(String.valueOf(sn2));
            }
            // Concatenating with "" turns a null result into the text "null", so ms is filled even
            // then.
            this.ms.setValue(SystemSettingUtils.getStringOrNull(resolver, ParamKeys.MS) + "");

            this.osName.setValue(DeviceStateUtils.getOsName());
            this.selectedCountry.setValue(DeviceProperties.getCustomizationCode());
            this.simCardCountry.setValue(DeviceProperties.getSimOperatorCountry());
            this.stationBasedCountry.setValue(DeviceProperties.getNetworkCountry());
            this.devType.setValue(DeviceUtil.getDeviceType());
        }

        /**
         * These static accessors return the live node, not a copy. A setValue through any of them
         * changes what every later caller reads.
         */
        public static EntryNode getMs(final ParamsHolder holder) {
            return holder.ms;
        }

        public static EntryNode getOsName(final ParamsHolder holder) {
            return holder.osName;
        }

        public static EntryNode getSelectedCountry(final ParamsHolder holder) {
            return holder.selectedCountry;
        }

        public static EntryNode getSimCardCountry(final ParamsHolder holder) {
            return holder.simCardCountry;
        }

        public static EntryNode getStationBasedCountry(final ParamsHolder holder) {
            return holder.stationBasedCountry;
        }

        public static EntryNode getImeiCopy(final ParamsHolder holder) {
            return holder.imeiCopy;
        }

        public static EntryNode getImeiEncrypted(final ParamsHolder holder) {
            return holder.imeiEncrypted;
        }

        public static EntryNode getGaid(final ParamsHolder holder) {
            return holder.gaid;
        }

        public static EntryNode getIdLimited(final ParamsHolder holder) {
            return holder.idLimited;
        }

        public static EntryNode getOaid(final ParamsHolder holder) {
            return holder.oaid;
        }

        public static EntryNode getVaid(final ParamsHolder holder) {
            return holder.vaid;
        }

        public static EntryNode getAaid(final ParamsHolder holder) {
            return holder.aaid;
        }

        public static EntryNode getUdid(final ParamsHolder holder) {
            return holder.udid;
        }

        public static EntryNode getGuid(final ParamsHolder holder) {
            return holder.guid;
        }

        public static EntryNode getEValue(final ParamsHolder holder) {
            return holder.eValue;
        }

        public static EntryNode getDsn(final ParamsHolder holder) {
            return holder.dsn;
        }

        public static EntryNode getDevType(final ParamsHolder holder) {
            return holder.devType;
        }

        public static EntryNode getAppPackage(final ParamsHolder holder) {
            return holder.appPackage;
        }

        public static EntryNode getAppVersionCode(final ParamsHolder holder) {
            return holder.appVersionCode;
        }

        public static EntryNode getAppVersionName(final ParamsHolder holder) {
            return holder.appVersionName;
        }

        /**
         * Returns the live HashMap, so a change made by one caller is seen by every later reader.
         */
        public static Map<String, Integer> getIdentifierTypes(final ParamsHolder holder) {
            return holder.identifierTypes;
        }

        public static EntryNode getElapsedTime(final ParamsHolder holder) {
            return holder.elapsedTime;
        }

        public static EntryNode getSdkVersion(final ParamsHolder holder) {
            return holder.sdkVersion;
        }

        public static EntryNode getDebugFlag(final ParamsHolder holder) {
            return holder.debugFlag;
        }

        public static long getCreateTime(final ParamsHolder holder) {
            return holder.createTime;
        }

        public static EntryNode getOsType(final ParamsHolder holder) {
            return holder.osType;
        }

        public static EntryNode getPixel(final ParamsHolder holder) {
            return holder.pixel;
        }

        public static EntryNode getCm(final ParamsHolder holder) {
            return holder.cm;
        }

        public static EntryNode getAndroidVersion(final ParamsHolder holder) {
            return holder.androidVersion;
        }

        public static EntryNode getModel(final ParamsHolder holder) {
            return holder.model;
        }

        public static EntryNode getProduct(final ParamsHolder holder) {
            return holder.product;
        }

        public static EntryNode getImeiPrimary(final ParamsHolder holder) {
            return holder.imeiPrimary;
        }

        public static EntryNode getSysVersion(final ParamsHolder holder) {
            return holder.sysVersion;
        }

        public static EntryNode getSn1(final ParamsHolder holder) {
            return holder.sn1;
        }

        public static EntryNode getSt1(final ParamsHolder holder) {
            return holder.st1;
        }

        public static EntryNode getSn2(final ParamsHolder holder) {
            return holder.sn2;
        }

        public static EntryNode getSt2(final ParamsHolder holder) {
            return holder.st2;
        }

        /**
         * True for null, "" and any letter case of "null", such as "NULL". The constructor applies
         * it to the sn1 and sn2 settings.
         */
        public boolean isEmptyOrNull(String sn) {
            return TextUtils.isEmpty(sn) || "null".equalsIgnoreCase(sn);
        }

        public String getPrimaryValue(final String key) {
            // Never returns null: an empty or missing key gives "", and stored values are never
            // null.
            if (!TextUtils.isEmpty(key) && primaryCache.containsKey(key)) {
                return primaryCache.get(key);
            }
            return "";
        }

        public boolean putPrimaryValue(final String key, final String value) {
            if (!TextUtils.isEmpty(key)) {
                // An empty key is ignored, and a null or empty value is stored as "". The method
                // returns false whether or not it stored anything.
                this.primaryCache.put(key, TextUtils.isEmpty(value) ? "" : value);
            }
            return false;
        }

        public String getSecondaryValue(final String key) {
            // Same rules as getPrimaryValue, applied to secondaryCache.
            if (!TextUtils.isEmpty(key) && secondaryCache.containsKey(key)) {
                return secondaryCache.get(key);
            }
            return "";
        }

        public boolean putSecondaryValue(final String key, final String value) {
            if (!TextUtils.isEmpty(key)) {
                // Same as putPrimaryValue but on secondaryCache; it also returns false in every
                // case.
                this.secondaryCache.put(key, TextUtils.isEmpty(value) ? "" : value);
            }
            return false;
        }
    }

    /**
     * ParamsBuilderImpl has no state, and every method returns this builder so calls can chain.
     * Map methods skip a null map, an empty key or an empty value; JSON methods skip a null
     * object, an empty key or a null value.
     */
    public static class ParamsBuilderImpl implements ParamsBuilder {

        public ParamsBuilderImpl() {

        }

        @Override
        public ParamsBuilder addParam(Map<String, String> params, String key, String value) {
            return addPrefixedParam(params, key, value, "");
        }

        @Override
        public ParamsBuilder addPrefixedParam(Map<String, String> params, String key, String value, String prefix) {
            if (params != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                // The prefix is joined onto the front of the key. For example, prefix "a_", key
                // "pn" and value "x" store a_pn=x.
                params.put(prefix + key, value);
            }
            return ParamsBuilderImpl.this;
        }

        @Override
        public ParamsBuilder addEntry(final Map<String, String> params, final Map.Entry<String, String> entry) {
            return addPrefixedEntry(params, entry, "");
        }

        @Override
        public ParamsBuilder addPrefixedEntry(final Map<String, String> params, final Map.Entry<String, String> entry, final String prefix) {
            if (params != null && entry != null) {
                // An entry with a null or empty value, such as a holder node never filled, is
                // dropped here by addPrefixedParam.
                addPrefixedParam(params, entry.getKey(), entry.getValue(), prefix);
            }
            return ParamsBuilderImpl.this;
        }

        @Override
        public ParamsBuilder addAll(Map<String, String> cache, final Map<String, String> params) {
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    addParam(cache, entry.getKey(), entry.getValue());
                }
            }
            return ParamsBuilderImpl.this;
        }

        @Override
        public JSONObject toJson(Map<String, String> params) {
            // A null map gives null, not an empty object.
            if (params == null) {
                return null;
            }
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry entry : params.entrySet()) {
                try {
                    // A null value is written as the text none, so unlike the add methods this
                    // keeps every entry, including empty and null values. Other values are written
                    // through String.valueOf.
                    Object value = entry.getValue() == null ? "none" : String.valueOf(entry.getValue());
                    jsonObject.put(String.valueOf(entry.getKey()), value);
                } catch (JSONException e) {
                    if (Logger.isDebug) {
                        Logger.error(TAG, "toJson key: " + entry, e);
                    } else {
                        Logger.error(TAG, "toJson key: " + e.getMessage());
                    }
                }
            }
            return jsonObject;
        }

        @Override
        public ParamsBuilder putJsonString(JSONObject params, final String key, final String value) {
            // Only a non-empty value is written; an empty or null value leaves the key out.
            if (!TextUtils.isEmpty(value)) {
                putJsonValue(params, key, value);
            }
            return ParamsBuilderImpl.this;
        }

        @Override
        public ParamsBuilder putJsonLong(JSONObject params, final String key, final long value) {
            // Long and int values are boxed and so are never null. They are written whenever the
            // object and key pass putJsonValue's checks.
            return putJsonValue(params, key, value);
        }

        @Override
        public ParamsBuilder putJsonInt(JSONObject params, final String key, final int value) {
            return putJsonValue(params, key, value);
        }

        @Override
        public ParamsBuilder putJsonEntry(JSONObject params, final Map.Entry<String, String> entry) {
            if (entry != null) {
                // Goes through putJsonString, so an entry with an empty value is skipped.
                putJsonString(params, entry.getKey(), entry.getValue());
            }
            return ParamsBuilderImpl.this;
        }

        @Override
        public ParamsBuilder putJsonObject(JSONObject container, final String key, final JSONObject params) {
            // putJsonValue skips a null params object rather than storing JSON null.
            return putJsonValue(container, key, params);
        }

        @Override
        public ParamsBuilder putJsonAll(JSONObject params, final Map<String, String> source) {
            // Each entry follows putJsonEntry's rules; a null or empty source does nothing.
            if (source != null && !source.isEmpty()) {
                for (final Map.Entry<String, String> entry : source.entrySet()) {
                    putJsonEntry(params, entry);
                }
            }
            return ParamsBuilderImpl.this;
        }

        private ParamsBuilder putJsonValue(final JSONObject params, final String key, final Object value) {
            // Errors never escape: a JSONException is logged and the builder is still returned, so
            // chained calls go on.
            if (params != null && !TextUtils.isEmpty(key) && value != null) {
                try {
                    params.put(key, value);
                } catch (final JSONException e) {
                    if (Logger.isDebug) {
                        Logger.error(TAG, "append json exception!", e);
                    } else {
                        Logger.error(TAG, new StringBuilder().append("append json exception! ").append(e.getMessage()).toString());
                    }
                }
            }
            return ParamsBuilderImpl.this;
        }
    }
}
