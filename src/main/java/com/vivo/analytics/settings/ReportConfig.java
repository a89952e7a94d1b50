/*
 * Holds one appId's reporting settings and answers the upload code's questions about them: when to
 * send, over which network, how much, to which URL, and which identifiers to attach. The
 * constructor must call loadAll before parsing eventsJson and paramForbid, because both values are
 * read right after it. Setters return this so calls can be chained. Most getters do not return raw
 * fields: they clamp out-of-range values to defaults, or fall back from the server-set fields to
 * appConfig and then to sdkConfig. Per-event settings live in a map keyed by event id, and the
 * sampling decision is cached in splResult.
 */
package com.vivo.analytics.settings;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.core.utils.DeviceStateUtils;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.core.utils.JsonUtils;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.core.utils.SampleUtils;
import com.vivo.analytics.core.utils.TimeUtils;
import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.DebugConfig;
import com.vivo.analytics.a.cache.PreferenceCache;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn2.ConfigWarnFactory;
import com.vivo.analytics.params.IdentifierRegistry;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConfigUpdater through applyGlobalConfig, which only swaps sdkConfig; the ConfigKey
 * names on the fields below are the keys handed to the PreferenceCache base.
 */
@DbTable("vivo-data-config")
public final class ReportConfig extends PreferenceCache implements ConfigUpdater {
    public static final int DELAY_NET_ALL = 0;
    public static final int DELAY_NET_WIFI = 1;
    /**
     * Matches the default of imdMergeMode; isImdMergeEnabled treats 2 on either side as deferring
     * to the other side.
     */
    public static final int IMD_MERGE_DEFAULT = 2;
    /**
     * Same -1/0/1 values that netType and delayNetType hold; applyToReport flags any other value.
     */
    public static final int MODE_DEFAULT = -1;
    public static final int MODE_DISABLED = 0;
    public static final int MODE_ENABLED = 1;
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final String TAG = "ConfigImpl";
    /**
     * Supplies the owner identifiers used for sampling and the looper handed to LogIdManager.
     */
    public final AppIdentifierInfo appIdentifierInfo;
    /**
     * Null until the first non-null setConfig; every getter that reads it checks for null first.
     */
    public Config appConfig;

    @ConfigKey("events")
    public String eventsJson;
    /**
     * Never null after construction, because every assignment comes from parseEventConfigs, which
     * always returns a map; setEvents swaps in a new map rather than editing this one.
     */
    public Map<String, EventConfig> eventConfigs;
    public final IdentifierRegistry identifierRegistry;
    /**
     * Left null for appId "65", which is why nextLogId and onAutoReported check it first.
     */
    public LogIdManager logIdManager;
    /**
     * Replaced outright by applyGlobalConfig.
     */
    public Config sdkConfig;
    public final UrlProvider urlProvider;

    @ConfigKey("retry")
    public int retry;

    @ConfigKey("rtyTimes")
    public int retryTimes;

    @ConfigKey("forbid")
    public boolean forbidden = false;

    @ConfigKey("imdMerge")
    public int imdMergeMode = 2;

    /**
     * getDelayMillis reads a negative value as 3 minutes, while zero passes through as 0 ms;
     * applyToReport flags zero and below.
     */
    @ConfigKey("delay")
    public long delayMinutes = 3L;

    /**
     * Clamped to 0..30 minutes by getDefaultRandomDelay.
     */
    @ConfigKey("delayRandom")
    public long delayRandomMinutes = 0L;

    /**
     * Read as 100 by getUploadSize when outside 1..100.
     */
    @ConfigKey("upSize")
    public int uploadSize = 100;

    /**
     * Read as 3000 by getMaxEventCount when outside 1000..10000.
     */
    @ConfigKey("maxSize")
    public int maxCacheSize = 3000;

    /**
     * Used by getImdNetType only when it is 0 or 1 and lastUpdateTime is positive; otherwise the
     * Config objects decide.
     */
    @ConfigKey("netType")
    public int netType = -1;

    @ConfigKey("delayNetType")
    public int delayNetType = -1;

    @ConfigKey("singleImdUrl")
    public String singleImdUrl = "";

    @ConfigKey("singleDelayUrl")
    public String singleDelayUrl = "";

    @ConfigKey("traceImdUrl")
    public String traceImdUrl = "";

    @ConfigKey("traceDelayUrl")
    public String traceDelayUrl = "";
    /**
     * Passed to urlProvider by getQueryUrl.
     */
    public String encryptedPolicy = "";
    /**
     * Passed to urlProvider by getMonitorUrl; set through setPolicyKey.
     */
    public String policyKey = "";

    /**
     * A positive value marks a cached server config; it gates the raw net types and is the base
     * time for isConfigExpired and isUpdateTooFrequent.
     */
    @ConfigKey("last-update-time")
    public long lastUpdateTime = 0L;

    /**
     * getRefreshMillis never uses less than 60 minutes, whatever is stored.
     */
    @ConfigKey("refresh")
    public long refreshMinutes = ConfigDefaults.DEFAULT_REFRESH_INTERVAL;

    @ConfigKey("confVer")
    public String confVer = "0";

    /**
     * The four limits below are off when zero or negative; the flow limits are stored in bytes by
     * their setters.
     */
    @ConfigKey("immediate-limit-count")
    public int imdLimitCount = -1;

    @ConfigKey("immediate-limit-flow")
    public long imdLimitFlow = -1L;

    @ConfigKey("delay-limit-count")
    public int delayLimitCount = -1;

    @ConfigKey("delay-limit-flow")
    public long delayLimitFlow = -1L;

    /**
     * Sampling is decided only when this is not -1; otherwise isSplEnabled returns false.
     */
    @ConfigKey("spl")
    public int spl = -1;
    // Cached sampling result: -1 not computed yet, 1 sampled, 0 not sampled
    public int splResult = -1;

    @ConfigKey("session-tickets")
    public boolean sessionTickets = true;
    /**
     * Values under three days are replaced by the default in getEventExpireTime and flagged by
     * applyToReport.
     */
    public long dataExpirationMillis = ConfigDefaults.DEFAULT_DATA_EXPIRATION;
    public String appId = "";

    @ConfigKey("param-forbid")
    public String paramForbid;
    /**
     * Bits cleared from getIdentifiers, rebuilt from paramForbid by the constructor and by
     * setParamForbid.
     */
    public int identifierMask = 0;

    @ConfigKey("rtyCount")
    public int rtyCount = 10;

    /**
     * Given to NetworkUtils.isSwitchOn by isNetTypeBlocked and isNetTypeRestricted.
     */
    @ConfigKey("noNetReport")
    public int noNetReport = -1;

    @ConfigKey("logIdSwitch")
    public int logIdSwitch = 0;
    /**
     * Minimum gap between updates checked by isUpdateTooFrequent; nothing in this class changes
     * it.
     */
    public long updateIntervalMillis = TimeUnit.MINUTES.toMillis(3L);

    /**
     * By the time the body runs, the field initializers have already run, so values assigned by
     * loadAll are not overwritten by the defaults above. identifierRegistry is set before
     * parseIdentifierMask, which depends on it.
     */
    public ReportConfig(Context context, String appId, UrlProvider urlProvider, Config config, ProcessNameUtils processNameUtils, IdentifierRegistry identifierRegistry, AppIdentifierInfo appIdentifierInfo) {
        super(context, "", appId);
        this.identifierRegistry = identifierRegistry;
        loadAll(true);
        this.appId = appId;
        this.urlProvider = urlProvider;
        this.eventConfigs = parseEventConfigs(this.eventsJson, false);
        this.identifierMask = parseIdentifierMask(this.paramForbid);
        this.sdkConfig = config;
        this.appIdentifierInfo = appIdentifierInfo;
        // For this appId no LogIdManager is built, so nextLogId returns null and onAutoReported
        // does nothing.
        if ("65".equals(appId)) {
            return;
        }
        this.logIdManager = new LogIdManager(context, processNameUtils.getProcessSuffix(), appId, this.appIdentifierInfo.getExtraWorkLooper());
    }

    /**
     * Parses a JSON array of event objects into a map keyed by each object's "id". Null or empty
     * input gives an empty map. If parsing throws, the entries added before the failure stay in
     * the returned map. Duplicate ids keep the later entry.
     */
    private Map<String, EventConfig> parseEventConfigs(String json, boolean printResult) {
        Map<String, EventConfig> concurrentHashMap = new ConcurrentHashMap<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                int length = jsonArray.length();
                StringBuilder builder = new StringBuilder("getConfigOfEvent");
                for (int i = 0; i < length; i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    EventConfig config = new EventConfig.Builder().setEventId(JsonUtils.optString(object, "id", "")).setNetLimitType(JsonUtils.optInt(object, "net", -1)).setReportType(JsonUtils.optInt(object, "up", -1)).setForbid(JsonUtils.optBoolean(object, "forbid", false)).setFlowLimitWhite(JsonUtils.optBoolean(object, "fl", false)).setRetrySwitch(JsonUtils.optInt(object, "rty", 0)).setRetryCount(JsonUtils.optInt(object, "random", 0)).build();
                    concurrentHashMap.put(config.getEventId(), config);
                    builder.append("\n").append(config);
                }
                // printResult is true only from setEvents, so the parse done at construction is
                // not logged.
                if (printResult && length > 0 && Logger.DEBUG) {
                    Logger.debug(TAG, builder.toString());
                }
            } catch (JSONException e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "parseEventConfig exception: ", e);
                } else {
                    Logger.error(TAG, new StringBuilder("parseEventConfig exception: ").append(e.getMessage()).toString());
                }
            }
        }
        return concurrentHashMap;
    }

    /**
     * A non-positive lastTime always counts as exceeded. The absolute difference means a clock
     * moved back by more than the interval also counts. Example: interval 3600000, last update 30
     * minutes ago, difference 1800000, result false.
     */
    private boolean isIntervalExceeded(long lastTime, long interval, String reason) {
        boolean exceeded = lastTime <= 0;
        if (exceeded) {
            if (Logger.DEBUG) {
                Logger.verbose(TAG, "isCurrTimeExceedInterval:true, " + reason + ", update time <= 0!!!");
            }
            return exceeded;
        }
        long currentTimeMillis = System.currentTimeMillis();
        long difference = Math.abs(currentTimeMillis - lastTime);
        boolean result = difference >= interval;
        if (Logger.DEBUG) {
            String lastTimeText = TimeUtils.formatMillis(lastTime);
            String currentTimeText = TimeUtils.formatMillis(currentTimeMillis);
            Logger.verbose(TAG, "isCurrTimeExceedInterval:" + result + ", " + reason + ", difference:" + (difference / 1000) + "s, last time: " + lastTimeText + ", current: " + currentTimeText);
        }
        return result;
    }

    /**
     * Splits on commas and ORs together the registry flag of each known name. Names are matched
     * exactly with no trimming, so text after ", " will not match, and unknown names are skipped.
     * Example: "a,b" with flags a=1 and b=4 gives mask 5.
     */
    private int parseIdentifierMask(String forbidList) {
        if (TextUtils.isEmpty(forbidList)) {
            return 0;
        }
        String[] names = forbidList.split(",");
        int mask = 0;
        Map<String, Integer> paramFlags = this.identifierRegistry.getIdentifierFlags();
        for (String name : names) {
            if (paramFlags.containsKey(name)) {
                Integer flag = paramFlags.get(name);
                if (flag != null) {
                    mask |= flag.intValue();
                }
            }
        }
        return mask;
    }

    private void setRetryTimesValue(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Returns null when no LogIdManager exists for this appId.
     */
    public String nextLogId(boolean realtime) {
        if (this.logIdManager != null) {
            return this.logIdManager.nextLogId(realtime);
        }
        return null;
    }

    /**
     * Returns null for a null id, an empty map, or an unknown id; the error log covers only the
     * first two cases.
     */
    public EventConfig getEventConfig(String eventId) {
        if (eventId != null) {
            Map<String, EventConfig> map = this.eventConfigs;
            if (map != null && !map.isEmpty()) {
                EventConfig eventConfig = this.eventConfigs.get(eventId);
                if (eventConfig == null && Logger.DEBUG) {
                    Logger.verbose(TAG, "Has No Event[" + eventId + "] Config!!!");
                }
                return eventConfig;
            }
        }
        if (Logger.DEBUG) {
            Logger.error(TAG, "getEventConfig failure !!!,Event Config Maps is Empty");
        }
        return null;
    }

    /**
     * Only records out-of-range values as warnings and changes nothing; the getters apply their
     * own clamping. A null configWarn skips every check.
     */
    public ReportConfig applyToReport(ConfigWarnFactory.ConfigWarn configWarn) {
        if (configWarn != null) {
            if (this.dataExpirationMillis < TimeUnit.DAYS.toMillis(3L)) {
                configWarn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_OUT_OF_RANGE, "data_expiration", String.valueOf(this.dataExpirationMillis));
            }
            long delay = this.delayMinutes;
            if (delay <= 0) {
                configWarn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_OUT_OF_RANGE, "delay", String.valueOf(delay));
            }
            int upSize = this.uploadSize;
            if (upSize <= 0 || upSize > 100) {
                configWarn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_OUT_OF_RANGE, "upSize", String.valueOf(this.uploadSize));
            }
            int maxSize = this.maxCacheSize;
            if (maxSize < 1000 || maxSize > 10000) {
                configWarn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_OUT_OF_RANGE, "maxSize", String.valueOf(this.maxCacheSize));
            }
            int imdNet = this.netType;
            if (imdNet != 0 && imdNet != 1 && imdNet != -1) {
                configWarn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_OUT_OF_RANGE, "netType", String.valueOf(imdNet));
            }
            int delayNet = this.delayNetType;
            if (delayNet != 0 && delayNet != 1 && delayNet != -1) {
                configWarn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_OUT_OF_RANGE, "delayNetType", String.valueOf(delayNet));
            }
        }
        return this;
    }

    /**
     * Unlike getEventConfig this does not log a miss; it returns false and leaves the event
     * untouched.
     */
    public boolean applyEventConfig(Event event) {
        EventConfig eventConfig = this.eventConfigs.get(event.getEventId());
        if (eventConfig == null) {
            return false;
        }
        EventUtils.setEventConfig(event, eventConfig);
        if (Logger.DEBUG) {
            Logger.debug(TAG, new StringBuilder("addEventConfig() eventId: ").append(event.getEventId()).append(", config: ").append(eventConfig).toString());
        }
        return true;
    }

    public void onAutoReported() {
        if (this.logIdManager != null) {
            this.logIdManager.scheduleReport();
        }
    }

    public String getConfVer() {
        return this.confVer;
    }

    public String getCustomPackageName() {
        Config config = this.appConfig;
        return config != null ? config.getCustomPackageName() : "";
    }

    /**
     * Resolution order: the cached server value if it is 0 or 1 and lastUpdateTime > 0, then
     * wifi-only in appConfig, then wifi-only in sdkConfig, else 0. Example: lastUpdateTime 0 and
     * delayNetType 1 means the stored 1 is ignored.
     */
    public int getDelayNetType() {
        long updateTime = this.lastUpdateTime;
        if (updateTime > 0) {
            int type = this.delayNetType;
            if (type == 0 || type == 1) {
                return this.delayNetType;
            }
        }
        Config config = this.appConfig;
        if (config != null && config.isOnlyWifiReport()) {
            return 1;
        }
        Config config2 = this.sdkConfig;
        return (config2 == null || !config2.isOnlyWifiReport()) ? 0 : 1;
    }

    public int getExcludedIdentifiers() {
        return this.identifierMask;
    }

    @Deprecated
    public int getOwnerIdentifiers() {
        return this.appIdentifierInfo.getOwnerIdentifiers(this.appId);
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public boolean hasIdentifiers() {
        if (this.appConfig != null) {
            return isOverseaRegion() ? this.appConfig.hasOverseaIdentifiers() : this.appConfig.hasIdentifiers();
        }
        return false;
    }

    public boolean isEncryptEnable() {
        Config config = this.appConfig;
        if (config != null) {
            return config.isEncryptEnable();
        }
        return false;
    }

    public boolean isForbidden() {
        return this.forbidden;
    }

    /**
     * True once any positive update time is stored, even if that config has since expired.
     */
    public boolean hasCachedConfig() {
        return this.lastUpdateTime > 0;
    }

    /**
     * When the noNetReport switch is on, type 1 is always blocked and other types are blocked
     * unless the raw netType is 1. When it is off, no type is blocked.
     */
    public boolean isNetTypeBlocked(int type) {
        // Example with the switch on: type 0 and netType 1 gives false, type 0 and netType -1
        // gives true.
        if (NetworkUtils.isSwitchOn(this.noNetReport)) {
            if (type != 1) {
                return this.netType != 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Only the delay-side limits count here; hasImdLimit covers the immediate side.
     */
    public boolean isLimitConfigured() {
        return this.delayLimitCount > 0 || this.delayLimitFlow > 0;
    }

    /**
     * Either the SDK or the app config is enough to enable this; isIdTransformEnabled uses the same
     * rule.
     */
    public boolean isSharedReport() {
        Config config = this.sdkConfig;
        if (config != null && config.isSharedReport()) {
            return true;
        }
        Config config2 = this.appConfig;
        return (config2 == null || !config2.isSharedReport()) ? false : true;
    }

    public boolean isIdTransformEnabled() {
        Config config = this.sdkConfig;
        if (config != null && config.getIdTransformEnable()) {
            return true;
        }
        Config config2 = this.appConfig;
        return (config2 == null || !config2.getIdTransformEnable()) ? false : true;
    }

    /**
     * Example: refreshMinutes 30 is raised to 60, so a config saved 45 minutes ago is not yet
     * expired.
     */
    public boolean isConfigExpired() {
        return isIntervalExceeded(this.lastUpdateTime, getRefreshMillis(), "request api config of refresh");
    }

    /**
     * Replaces sdkConfig outright, unlike setConfig, which merges into an existing appConfig.
     */
    @Override
    public void applyGlobalConfig(Context context, Config config) {
        this.sdkConfig = config;
    }

    /**
     * Same switch as isNetTypeBlocked, but the immediate side here uses the resolved
     * getImdNetType instead of the raw netType, and a delay netType of 1 also lets it pass.
     */
    public boolean isNetTypeRestricted(int type) {
        if (!NetworkUtils.isSwitchOn(this.noNetReport)) {
            return false;
        }
        if (type != 1) {
            // Example with the switch on and type 0: delayNetType -1 with no cached netType and no
            // wifi-only config gives getImdNetType 0, so the result is true.
            return this.delayNetType != 1 && getImdNetType() != 1;
        }
        return true;
    }

    public String getMonitorUrl() {
        return this.urlProvider.getMonitorUrl(this.policyKey);
    }

    /**
     * This uses no absolute value, unlike isConfigExpired, so a stored time ahead of the clock
     * counts as recent.
     */
    public boolean isUpdateTooFrequent() {
        // With lastUpdateTime 0 the difference is the full clock value, so the result is false.
        return System.currentTimeMillis() - this.lastUpdateTime < this.updateIntervalMillis;
    }

    /**
     * The first non-null config becomes appConfig through its builder; later calls merge into that
     * appConfig. A null config with no existing appConfig leaves it null and logs nothing.
     */
    public ReportConfig setConfig(Config config) {
        Config config2 = this.appConfig;
        if (config2 != null) {
            config2.merge(config);
        } else if (config instanceof AppIdConfig) {
            this.appConfig = ((AppIdConfig) config).newBuilder().build();
        } else if (config != null) {
            this.appConfig = ((Config.Builder) config.newBuilder()).build();
        }
        if (config != null) {
            StringBuilder builder = new StringBuilder("setConfig appId: ");
            builder.append(this.appId);
            if (Logger.DEBUG) {
                builder.append(", result: ");
                builder.append(this.appConfig);
            } else {
                builder.append(", simple: ");
                // appConfig is non-null here, since it either already existed or was just built
                // from the non-null config.
                builder.append(this.appConfig.simpleInfo());
            }
            Logger.debug(TAG, builder.toString());
        }
        return this;
    }

    public ReportConfig setConfVer(String confVer) {
        this.confVer = confVer;
        return this;
    }

    public ReportConfig setDataExpiration(long dataExpiration) {
        this.dataExpirationMillis = dataExpiration;
        return this;
    }

    public ReportConfig setDelayLimitCount(int count) {
        this.delayLimitCount = count;
        return this;
    }

    /**
     * Converts megabytes to bytes; 5 becomes 5242880. Zero or negative stores -1, which turns the
     * limit off.
     */
    public ReportConfig setDelayLimitFlow(int megabytes) {
        this.delayLimitFlow = megabytes > 0 ? megabytes * 1024 * 1024L : -1L;
        return this;
    }

    public ReportConfig setDelayMinutes(int minutes) {
        this.delayMinutes = minutes;
        return this;
    }

    public ReportConfig setDelayNetType(int type) {
        this.delayNetType = type;
        return this;
    }

    public ReportConfig setDelayRandom(int minutes) {
        this.delayRandomMinutes = minutes;
        return this;
    }

    /**
     * Keeps the raw JSON and rebuilds the map, logging the parsed entries.
     */
    public ReportConfig setEvents(String events) {
        this.eventsJson = events;
        this.eventConfigs = parseEventConfigs(events, true);
        return this;
    }

    public ReportConfig setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
        return this;
    }

    public ReportConfig setImdLimitCount(int count) {
        this.imdLimitCount = count;
        return this;
    }

    /**
     * Same conversion as setDelayLimitFlow, for the immediate side.
     */
    public ReportConfig setImdLimitFlow(int megabytes) {
        this.imdLimitFlow = megabytes > 0 ? megabytes * 1024 * 1024L : -1L;
        return this;
    }

    public ReportConfig setImdMergeMode(int mode) {
        this.imdMergeMode = mode;
        return this;
    }

    public ReportConfig setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
        return this;
    }

    public ReportConfig setLogIdSwitch(int logIdSwitch) {
        this.logIdSwitch = logIdSwitch;
        return this;
    }

    public ReportConfig setMaxCacheSize(int size) {
        this.maxCacheSize = size;
        return this;
    }

    public ReportConfig setNetType(int type) {
        this.netType = type;
        return this;
    }

    public ReportConfig setNoNetReport(int noNetReport) {
        this.noNetReport = noNetReport;
        return this;
    }

    /**
     * Recomputes identifierMask so getIdentifiers reflects the new list right away.
     */
    public ReportConfig setParamForbid(String paramForbid) {
        this.paramForbid = paramForbid;
        this.identifierMask = parseIdentifierMask(paramForbid);
        return this;
    }

    public ReportConfig setPolicyKey(String key) {
        this.policyKey = key;
        return this;
    }

    public ReportConfig setRefreshInterval(long minutes) {
        this.refreshMinutes = minutes;
        return this;
    }

    public ReportConfig setRetry(int retry) {
        this.retry = retry;
        return this;
    }

    public ReportConfig setRetryTimes(int retryTimes) {
        setRetryTimesValue(retryTimes);
        return this;
    }

    public ReportConfig setRtyCount(int rtyCount) {
        this.rtyCount = rtyCount;
        return this;
    }

    public ReportConfig setSessionTickets(boolean sessionTickets) {
        this.sessionTickets = sessionTickets;
        return this;
    }

    /**
     * Resetting splResult makes the next isSplEnabled sample again with the new rate.
     */
    public ReportConfig setSpl(int spl) {
        this.spl = spl;
        this.splResult = -1;
        return this;
    }

    public ReportConfig setUploadSize(int size) {
        this.uploadSize = size;
        return this;
    }

    /**
     * sdkConfig can only veto; when it allows, appConfig decides, and with neither config the
     * result is true.
     */
    public boolean isDefaultIdentifiersEnable() {
        Config config = this.sdkConfig;
        if (config != null && !config.isDefaultIdentifiersEnable()) {
            return false;
        }
        Config config2 = this.appConfig;
        if (config2 != null) {
            return config2.isDefaultIdentifiersEnable();
        }
        return true;
    }

    public long getEventExpireTime() {
        return this.dataExpirationMillis < TimeUnit.DAYS.toMillis(3L) ? ConfigDefaults.DEFAULT_DATA_EXPIRATION : this.dataExpirationMillis;
    }

    /**
     * Example: -5 gives 3 minutes, 180000 ms; 0 gives 0 ms.
     */
    public long getDelayMillis() {
        long minutes = this.delayMinutes;
        if (minutes < 0) {
            minutes = 3;
        }
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    /**
     * Keeps a different set of bits depending on region, then clears the bits in identifierMask.
     * With no appConfig the result is 0.
     */
    public int getIdentifiers() {
        int identifiers;
        if (this.appConfig != null) {
            if (isOverseaRegion()) {
                identifiers = this.appConfig.getOverseaIdentifiers() & ~0x10 & ~0x20 & ~8 & ~0x40;
            } else {
                identifiers = this.appConfig.getIdentifiers() & ~0x80 & ~0x100;
            }
        } else {
            identifiers = 0;
        }
        return identifiers & (~this.identifierMask);
    }

    public int getImdNetType() {
        long updateTime = this.lastUpdateTime;
        if (updateTime > 0) {
            int type = this.netType;
            if (type == 0 || type == 1) {
                return this.netType;
            }
        }
        Config config = this.appConfig;
        if (config != null && config.isOnlyWifiReport()) {
            return 1;
        }
        Config config2 = this.sdkConfig;
        return (config2 == null || !config2.isOnlyWifiReport()) ? 0 : 1;
    }

    public int getLogIdSwitch() {
        return this.logIdSwitch;
    }

    public int getMaxEventCount() {
        int size = this.maxCacheSize;
        return (size < 1000 || size > 10000) ? 3000 : size;
    }

    public int getNoNetReport() {
        return this.noNetReport;
    }

    /**
     * Returns a random delay in milliseconds in [0, minutes*60000). Example: 10 minutes gives
     * 0..599999; 45 is clamped to 30, and 0 or below returns 0 without drawing.
     */
    public int getDefaultRandomDelay() {
        long minutes = this.delayRandomMinutes;
        if (minutes < 0) {
            minutes = 0;
        } else if (minutes > 30) {
            minutes = 30;
        }
        return minutes <= 0 ? 0 : new Random().nextInt((int) TimeUnit.MINUTES.toMillis(minutes));
    }

    /**
     * Example: 30 minutes gives 3600000 ms, and 120 gives 7200000.
     */
    public long getRefreshMillis() {
        // Refresh no more often than once an hour
        long minutes = Math.max(this.refreshMinutes, TimeUnit.HOURS.toMinutes(1L));
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    public int getRetryTimeCycle() {
        return this.retryTimes;
    }

    public int getMaxRetryCount() {
        return this.rtyCount;
    }

    /**
     * Falls back in three steps: the server field, then appConfig for this device type, then
     * urlProvider with an empty key. The three URL getters below follow the same order.
     */
    public String getSingleDelayUrl() {
        String url = this.singleDelayUrl;
        if (TextUtils.isEmpty(url)) {
            Config config = this.appConfig;
            if (config != null) {
                url = config.getSingleDelayUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(url)) {
                return this.urlProvider.getSingleDelayUrl("");
            }
        }
        return url;
    }

    public String getSingleImdUrl() {
        String url = this.singleImdUrl;
        if (TextUtils.isEmpty(url)) {
            Config config = this.appConfig;
            if (config != null) {
                url = config.getSingleImdUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(url)) {
                return this.urlProvider.getSingleImdUrl("");
            }
        }
        return url;
    }

    public String getTraceDelayUrl() {
        String url = this.traceDelayUrl;
        if (TextUtils.isEmpty(url)) {
            Config config = this.appConfig;
            if (config != null) {
                url = config.getTraceDelayUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(url)) {
                return this.urlProvider.getTraceDelayUrl("");
            }
        }
        return url;
    }

    public String getTraceImdUrl() {
        String url = this.traceImdUrl;
        if (TextUtils.isEmpty(url)) {
            Config config = this.appConfig;
            if (config != null) {
                url = config.getTraceImdUrl(DeviceUtil.getDeviceType());
            }
            if (TextUtils.isEmpty(url)) {
                return this.urlProvider.getTraceImdUrl("");
            }
        }
        return url;
    }

    /**
     * Any value outside 1..100 becomes 100; getReportLimitCount returns this same number.
     */
    public int getUploadSize() {
        int size = this.uploadSize;
        return (size <= 0 || size > 100) ? 100 : size;
    }

    public boolean hasImdLimit() {
        return this.imdLimitCount > 0 || this.imdLimitFlow > 0;
    }

    /**
     * Each limit is checked only when positive, and reaching it counts. Example: delayLimitCount
     * 50 and count 50 gives true.
     */
    public boolean isDelayLimitExceeded(int count, long flow) {
        return (this.delayLimitCount > 0 && count >= this.delayLimitCount) || (this.delayLimitFlow > 0 && flow >= this.delayLimitFlow);
    }

    public boolean isImdLimitExceeded(int count, long flow) {
        return (this.imdLimitCount > 0 && count >= this.imdLimitCount) || (this.imdLimitFlow > 0 && flow >= this.imdLimitFlow);
    }

    /**
     * A value of 2 on either side defers to the other side. Without appConfig, only a server mode
     * of 1 enables it. When neither side is 2, both must be 1. When both are 2, the result is
     * false.
     */
    public boolean isImdMergeEnabled() {
        Config config = this.appConfig;
        if (config == null) {
            return this.imdMergeMode == 1;
        }
        int appMergeMode = config.isImdMergeReportEnable();
        int mode = this.imdMergeMode;
        if (mode != 2) {
            if (appMergeMode != 2) {
                return mode == 1 && appMergeMode == 1;
            }
            if (mode == 1) {
                return true;
            }
        } else if (appMergeMode == 1) {
            return true;
        }
        return false;
    }

    /**
     * sdkConfig can veto; otherwise appConfig decides, and the default is true.
     */
    public boolean isNetworkChangeReportEnabled() {
        Config config = this.sdkConfig;
        if (config != null && !config.isReportEnableWhenNetWorkChange()) {
            return false;
        }
        Config config2 = this.appConfig;
        return config2 != null ? config2.isReportEnableWhenNetWorkChange() : true;
    }

    public boolean isOverseaRegion() {
        return DebugConfig.isOversea();
    }

    /**
     * Only sdkConfig is consulted. Because of short-circuiting, each device state (screen, power
     * save, battery level) is queried only when the matching flag disallows reporting in that
     * state.
     */
    public boolean isReportDisabled() {
        Config config = this.sdkConfig;
        if (config != null) {
            if (!config.isReportEnable() || ((!this.sdkConfig.isReportEnableWhenScreenOff() && !DeviceStateUtils.isScreenOn()) || ((!this.sdkConfig.isReportEnableWhenSavePower() && DeviceStateUtils.isPowerSaveModeCached(this.context)) || (!this.sdkConfig.isReportEnableWhenLowPower() && DeviceStateUtils.getBatteryLevel() <= this.sdkConfig.getLowPowerThreshold())))) {
                return true;
            }
        }
        return false;
    }

    public boolean isRetryReportEnabled() {
        return this.retry == 1;
    }

    /**
     * All three must allow it: the server field, sdkConfig when present, and appConfig when
     * present.
     */
    public boolean isSessionTicketsUsed() {
        if (!this.sessionTickets) {
            return false;
        }
        Config config = this.sdkConfig;
        if (config != null && !config.isUseSessionTickets()) {
            return false;
        }
        Config config2 = this.appConfig;
        return config2 == null || config2.isUseSessionTickets();
    }

    /**
     * Decided once and cached in splResult. When the owner identifiers are 0, the method returns
     * false without caching, so the next call tries again. A missing registry entry samples
     * against an empty value.
     */
    public boolean isSplEnabled() {
        if (this.splResult < 0 && this.spl != -1) {
            int identifierType = getOwnerIdentifiers();
            String value = "";
            if (identifierType == 0 || this.spl == -1) {
                return this.splResult == 1;
            }
            Map.Entry<String, String> entry = this.identifierRegistry.getIdentifierEntry(identifierType, isOverseaRegion());
            if (entry != null) {
                value = entry.getValue();
            }
            if (SampleUtils.isSampled(this.spl, value)) {
                this.splResult = 1;
            } else {
                this.splResult = 0;
            }
        }
        return this.splResult == 1;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getQueryUrl() {
        return this.urlProvider.getQueryUrl(this.encryptedPolicy);
    }
    /**
     * The connection type a config update and a limit report need: the immediate net type.
     */
    public int getNetworkType() {
        return getImdNetType();
    }

    /**
     * Whether the SDK's own warn records are collected for this appId: the sampled ones only.
     */
    public boolean getWarnSetting() {
        return isSplEnabled();
    }

    /**
     * A config that forbids the appId also drops its stored events.
     */
    public boolean isDeleteAllEnabled() {
        return isForbidden();
    }

    /**
     * The stored count at which a limit report is sent: the upload size.
     */
    public int getReportLimitCount() {
        return getUploadSize();
    }

    /**
     * An empty string here makes the getter fall back to appConfig and then urlProvider; the three
     * setters below behave the same way.
     */
    public ReportConfig setSingleImdUrl(String url) {
        this.singleImdUrl = url;
        return this;
    }

    public ReportConfig setSingleDelayUrl(String url) {
        this.singleDelayUrl = url;
        return this;
    }

    public ReportConfig setTraceImdUrl(String url) {
        this.traceImdUrl = url;
        return this;
    }

    public ReportConfig setTraceDelayUrl(String url) {
        this.traceDelayUrl = url;
        return this;
    }
}
