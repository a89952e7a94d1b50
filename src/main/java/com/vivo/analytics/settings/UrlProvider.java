/*
 * Builds the upload, config-query and monitor URLs for one of several regional host sets. The
 * constructor picks a KeyProvider and a HostName from the DebugConfig flags. It then checks the
 * chosen host against the one the device properties call for, and initializes HostStore, which
 * every host getter consults. Each getXHost pairs the host's built-in value with the matching key
 * and asks HostStore for the host to use. Each getXUrl formats that host into its path template,
 * unless the caller passes a non-empty URL, which is returned unchanged.
 */
package com.vivo.analytics.settings;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.exception.UnsupportedException;
import com.vivo.analytics.core.utils.DeviceProperties;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.a.cache.DebugConfig;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.settings.host.DomesticHost;
import com.vivo.analytics.internal.settings.host.IndiaHost;
import com.vivo.analytics.internal.settings.host.LegacyHost;
import com.vivo.analytics.internal.settings.host.OverseasHost;

public final class UrlProvider {

    /**
     * Every format below takes one %s, filled with a host name. HTTPS_PREFIX is prepended, so the
     * host is expected without a scheme.
     */
    public static final String HTTPS_PREFIX = "https://";

    public static final String SINGLE_IMD_FORMAT = HTTPS_PREFIX + "%s/client/upload/reportSingleImd";

    public static final String SINGLE_DELAY_FORMAT = HTTPS_PREFIX + "%s" + "/client/upload/reportSingleDelay";

    public static final String TRACE_IMD_FORMAT = HTTPS_PREFIX + "%s/client/upload/reportTraceImd";

    public static final String TRACE_DELAY_FORMAT = HTTPS_PREFIX + "%s" + "/client/upload/reportTraceDelay";

    public static final String QUERY_URL_FORMAT = HTTPS_PREFIX + "%s/conf/query";

    public static final String MONITOR_FORMAT = HTTPS_PREFIX + "%s/client/upload/reportMonitor";

    // 跟请求相关的主机名信息
    public final HostName host;

    // 跟配置相关的Key，根据版本加载不同的Key
    public final KeyProvider keys;

    /**
     * Order matters here: checkHost may throw UnsupportedException in debug strict mode, and then
     * HostStore.init is never reached.
     */
    public UrlProvider(Context context) {
        keys = createKeys();
        host = createHost(context);
        checkHost(context, host);
        HostStore.getInstance().init(context);
    }

    /**
     * An overseas build gets IndiaHost for an India product, DomesticHost when the device region
     * is Russia, and OverseasHost otherwise. A non-overseas build gets LegacyHost, which is told
     * whether the device is a tablet.
     */
    private HostName createHost(Context context) {
        HostName host;
        if (Logger.isDebug) {
            Logger.info("Url", "prop oversea: "
                    + DeviceProperties.OVERSEAS + ", country code: "
                    + DeviceProperties.getRegion(context)
                    + ", isIndiaProduct: " + DebugConfig.isIndiaProduct()
                    + ", protocolType: " + 1);
        }
        if (DebugConfig.isOverseas()) {
            if (DebugConfig.isIndiaProduct()) {
                host = new IndiaHost();
            } else {
                if (DeviceProperties.isRussia(context)) {
                    host = new DomesticHost();
                } else {
                    host = new OverseasHost();
                }
            }
        } else {
            host = new LegacyHost(DeviceUtil.isTablet());
        }
        if (Logger.isDebug) {
            Logger.info("Url", "hostName:" + host.getClass().getSimpleName());
        }
        return host;
    }

    /**
     * Compares the chosen host with the one the device's own properties call for. Non-overseas
     * devices need LegacyHost, India needs IndiaHost, Russia needs DomesticHost and other overseas
     * regions need OverseasHost. The check is skipped when DeviceProperties.IS_VIVO is false.
     */
    private void checkHost(Context context, HostName currentHost) {
        if (Logger.isDebug) {
            Logger.info("Url", "vivo phone manufacturer:"
                    + DeviceProperties.getManufacturer());
        }
        if (!DeviceProperties.IS_VIVO) {
            return;
        }
        Class<? extends HostName> hostName;
        if (!DeviceProperties.OVERSEAS) {
            hostName = LegacyHost.class;
        } else {
            // Unlike createHost, which uses the product flag from DebugConfig, India here is
            // decided by the device region.
            if (DeviceProperties.isIndia(context)) {
                hostName = IndiaHost.class;
            } else {
                if (DeviceProperties.isRussia(context)) {
                    hostName = DomesticHost.class;
                } else {
                    hostName = OverseasHost.class;
                }
            }
        }
        if (Logger.isDebug) {
            Logger.info("Url", "checkHostName shouldUsedHost: "
                    + hostName.getName() + ", currentHost: "
                    + currentHost.getClass().getName()
            );
        }
        // isInstance also accepts subclasses of the expected host class.
        if (!hostName.isInstance(currentHost)) {
            // Throws only when both debug and strict logging are on; otherwise the mismatch is
            // just logged and the chosen host stays in use.
            if (Logger.isDebug && Logger.isStrict) {
                throw new UnsupportedException("当前接入的SDK版本不正确，请根据版本说明检查SDK类型是否匹配（共分为内销、普通外销、印度三种类型）");
            } else {
                Logger.error("VivoData.Url", "当前接入的SDK版本不正确，请根据版本说明检查SDK类型是否匹配（共分为内销、普通外销、印度三种类型）");
            }
        }
    }

    /**
     * Uses the same overseas flag as createHost, so overseas builds read their hosts under the
     * separate key set.
     */
    private KeyProvider createKeys() {
        KeyProvider keys = null;
        if (DebugConfig.isOverseas()) {
            keys = new OverseasKeyProvider();
        } else {
            keys = new DefaultKeyProvider();
        }
        return keys;
    }

    public String getQueryHost() {
        String hostUrl = host.queryHost();
        String key = keys.queryKey();
        // HostStore receives the key and the built-in host and returns the host that the query URL
        // uses.
        return HostStore.getInstance().getHost(key, hostUrl);
    }

    public String getQueryUrl(String url) {
        // The host is looked up even when a non-empty url is passed, and that url is then returned
        // unchanged.
        String host = getQueryHost();
        if (TextUtils.isEmpty(url)) {
            return String.format(QUERY_URL_FORMAT, host);
        } else {
            return url;
        }
    }

    public String getMonitorHost() {
        String hostUrl = host.monitorHost();
        String key = keys.monitorKey();
        return HostStore.getInstance().getHost(key, hostUrl);
    }

    public String getMonitorUrl(String url) {
        String host = getMonitorHost();
        if (TextUtils.isEmpty(url)) {
            return String.format(MONITOR_FORMAT, host);
        } else {
            return url;
        }
    }

    public String getSingleDelayHost() {
        String hostUrl = host.singleDelayHost();
        String key = keys.singleDelayKey();
        return HostStore.getInstance().getHost(key, hostUrl);
    }

    public String getSingleDelayUrl(String url) {
        String host = getSingleDelayHost();
        if (TextUtils.isEmpty(url)) {
            return String.format(SINGLE_DELAY_FORMAT, host);
        } else {
            return url;
        }
    }

    public String getSingleImdHost() {
        // The local name host shadows the field, so the field is reached through this.host.
        String host = this.host.singleImdHost();
        String key = keys.singleImdKey();
        return HostStore.getInstance().getHost(key, host);
    }

    public String getSingleImdUrl(String url) {
        String host = getSingleImdHost();
        if (TextUtils.isEmpty(url)) {
            return String.format(SINGLE_IMD_FORMAT, host);
        } else {
            return url;
        }
    }

    public String getTraceDelayHost() {
        String hostUrl = host.traceDelayHost();
        String key = keys.traceDelayKey();
        return HostStore.getInstance().getHost(key, hostUrl);
    }

    public String getTraceDelayUrl(String url) {
        String host = getTraceDelayHost();
        if (TextUtils.isEmpty(url)) {
            return String.format(TRACE_DELAY_FORMAT, host);
        } else {
            return url;
        }
    }

    public String getTraceImdHost() {
        String host = this.host.traceImdHost();
        String key = keys.traceImdKey();
        return HostStore.getInstance().getHost(key, host);
    }

    public String getTraceImdUrl(String url) {
        String host = getTraceImdHost();
        if (TextUtils.isEmpty(url)) {
            return String.format(TRACE_IMD_FORMAT, host);
        } else {
            return url;
        }
    }

    /**
     * Overseas key names insert _2 after the common prefix, so overseas and default hosts are
     * looked up under distinct keys.
     */
    public static class OverseasKeyProvider implements KeyProvider {

        public OverseasKeyProvider() {
        }

        @Override
        public String singleDelayKey() {
            return "com.vivo.analytics_2_onrt_key";
        }

        @Override
        public String queryKey() {
            return "com.vivo.analytics_2_cfg_key";
        }

        @Override
        public String singleImdKey() {
            return "com.vivo.analytics_2_ort_key";
        }

        @Override
        public String monitorKey() {
            return "com.vivo.analytics_2_monitor_key";
        }

        @Override
        public String traceDelayKey() {
            return "com.vivo.analytics_2_pnrt_key";
        }

        @Override
        public String traceImdKey() {
            return "com.vivo.analytics_2_prt_key";
        }
    }

    /**
     * Key set for non-overseas builds; each key equals the matching OverseasKeyProvider key
     * without the _2.
     */
    public static class DefaultKeyProvider implements KeyProvider {

        public DefaultKeyProvider() {
        }

        @Override
        public String singleDelayKey() {
            return "com.vivo.analytics_onrt_key";
        }

        @Override
        public String queryKey() {
            return "com.vivo.analytics_cfg_key";
        }

        @Override
        public String singleImdKey() {
            return "com.vivo.analytics_ort_key";
        }

        @Override
        public String monitorKey() {
            return "com.vivo.analytics_monitor_key";
        }

        @Override
        public String traceDelayKey() {
            return "com.vivo.analytics_pnrt_key";
        }

        @Override
        public String traceImdKey() {
            return "com.vivo.analytics_prt_key";
        }
    }

    /**
     * 版本区分提箱，通过此接口获取对应的配置key值
     */
    public interface KeyProvider {

        /**
         * Each method names the key for one endpoint, and UrlProvider pairs it with the HostName
         * method for the same endpoint before calling HostStore.getHost.
         */
        String singleDelayKey();

        String queryKey();

        String singleImdKey();

        String monitorKey();

        String traceDelayKey();

        String traceImdKey();

    }

}
