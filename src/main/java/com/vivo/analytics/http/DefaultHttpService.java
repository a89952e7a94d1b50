/*
 * Builds HttpRequest objects for config queries and event uploads, wraps them in HttpCall
 * instances, and answers the network, encryption and compression questions of HttpService. Upload
 * requests go through the private buildRequest. It picks the URL and net type from ReportConfig by
 * request type and by whether the upload is immediate, then adds plain identifier query parameters
 * through the IdentifierRegistry's ParamsBuilder. The config request sends "v_"-prefixed
 * identifiers as query parameters plus a large post form. sendRequest takes an SSL socket factory
 * from a per-URL cache before handing the request, this service and the factory to a new HttpCall.
 */
package com.vivo.analytics.http;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.async.Call;
import com.vivo.analytics.core.utils.NetUtils;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.core.utils.SecurityUtil;
import com.vivo.analytics.core.utils.ZipUtil;
import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.dispatch2.TrafficStats;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.params.ParamsBuilder;
import com.vivo.analytics.settings.ReportConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public final class DefaultHttpService implements HttpService {
    public static final String TAG = "HttpService";

    /**
     * Used by getNetworkType and encrypt, and to create SSL socket factories.
     */
    public final Context context;
    /**
     * Concurrent map keyed by request URL. Entries are added but never removed, so each distinct
     * URL keeps its factory for the life of this service.
     */
    public final Map<String, SSLSocketFactory> sslFactoryCache = new ConcurrentHashMap();
    public final HostnameVerifier hostnameVerifier = null;
    /**
     * Set from the constructor. sendRequest uses its own debug argument rather than this field.
     */
    public boolean debug;

    public DefaultHttpService(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    @Override
    public int getNetworkType() {
        return NetUtils.getNetWorkType(context).type;
    }

    /**
     * Config query request: uncompressed but encrypted, without SSL, with net type 0 and the
     * default request type, and with no TrafficStats. Identifiers go as "v_"-prefixed query
     * parameters with pt "1", and the fuller set goes as post form fields, which getBodyBytes
     * encodes because no body is set.
     */
    public HttpRequest buildConfigRequest(ReportConfig config, AppIdentifierInfo appIdInfo) {
        String url = config.getQueryUrl();

        HttpRequest request = new HttpRequest(url, HttpRequest.DEFAULT_REQUEST_TYPE, config, null, appIdInfo.getWarnEmitter());
        request.setCompressed(false)
                .setEncrypted(true)
                .setAppId(config.getAppId())
                .setForceNetwork(false)
                .setSslEnabled(false)
                .setNetType(0)
                .addHeader(HttpRequest.HEADER_CONTENT_TYPE, "text/plain")
                .addQueryParams(buildQueryParams(config, appIdInfo, true))
                .addPostForms(buildPostForms(config, appIdInfo));

        return request;
    }

    /**
     * Immediate upload: priority 0, so getUrl picks the immediate URL and config.getImdNetType()
     * supplies the net type.
     */
    public HttpRequest buildRequest(String body, int count, int requestType,
                                     boolean forceNetwork, Set<String> traceIds, AppIdentifierInfo appIdInfo,
                                     ReportConfig config, TrafficStats trafficStats) {
        return buildRequest(body, count, requestType, 0,
                forceNetwork, traceIds, appIdInfo, config, trafficStats);
    }

    /**
     * Delayed upload: priority 1 selects the delay URL and config.getDelayNetType().
     */
    public HttpRequest buildDelayRequest(String body, int count, int requestType,
                                            boolean forceNetwork, Set<String> traceIds,
                                            AppIdentifierInfo appIdInfo, ReportConfig config,
                                            TrafficStats stats) {
        return buildRequest(body, count, requestType, 1,
                forceNetwork, traceIds, appIdInfo, config, stats);
    }

    /**
     * The factory is null unless the request has SSL enabled and a non-empty URL.
     */
    public Call<HttpResponse> sendRequest(HttpRequest request, boolean debug) {
        SSLSocketFactory sslSocketFactory = getSslSocketFactory(request);

        return new HttpCall(request, this, sslSocketFactory, hostnameVerifier, debug);
    }

    @Override
    public boolean isNetworkAllowed(int delayNetworkType, int connection) {
        if (delayNetworkType == 0) {
            return true;
        } else if (delayNetworkType == 1 && connection != NetworkUtils.NET_WIFI) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return SecurityUtil.encryptBinary(context, data);
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(-1);
    }

    @Override
    public byte[] compress(byte[] data) {
        return data != null ? ZipUtil.compress(data) : data;
    }

    /**
     * Returns "" for an unknown request type. TYPE_MONITOR ignores immediate, and TYPE_SINGLE and
     * TYPE_WARN share the same pair of URLs.
     */
    public static String getUrl(int requestType, boolean immediate, ReportConfig config) {
        String url = "";

        switch (requestType) {
            case HttpRequest.TYPE_TRACE:
                url = immediate ? config.getTraceImdUrl() : config.getTraceDelayUrl();
                break;
            case HttpRequest.TYPE_SINGLE:
                url = immediate ? config.getSingleImdUrl() : config.getSingleDelayUrl();
                break;
            case HttpRequest.TYPE_MONITOR:
                url = config.getMonitorUrl();
                break;
            case HttpRequest.TYPE_WARN:
                url = immediate ? config.getSingleImdUrl() : config.getSingleDelayUrl();
                break;
        }

        return url;
    }

    /**
     * Shared builder for immediate and delayed uploads, with priority 0 or 1 from the two public
     * wrappers. Query parameters are collected in extendedParams and then pass through
     * addQueryParams, which skips null or empty values.
     */
    private HttpRequest buildRequest(String body, int count, int requestType, int priority,
                                     boolean forceNetwork, Set<String> traceIds, AppIdentifierInfo appIdInfo,
                                     ReportConfig config, TrafficStats trafficStats) {
        // priority 0 selects the immediate urls and net type
        boolean immediate = priority == 0;
        String url = getUrl(requestType, immediate, config);
        HttpRequest request = new HttpRequest(url, requestType, config, trafficStats, appIdInfo.getWarnEmitter());

        int netType = immediate ? config.getImdNetType() : config.getDelayNetType();
        // Trace ids are joined with "-" for the idList parameter; an empty join is passed as null
        // so that no idList is sent.
        String strTraceIds = joinIds(traceIds);

        Map<String, String> extendedParams = new HashMap(4);
        IdentifierRegistry registry = appIdInfo.getIdentifierRegistry();

        // Keys are added without a prefix here, unlike the "v_" keys of the config query.
        registry.getParamsBuilder()
            .addParam(extendedParams, "appId", config.getAppId())
            .addEntry(extendedParams, registry.getSdkVersion())
            .addParam(extendedParams, "reportCount", String.valueOf(count))
            .addParam(extendedParams, "pt_v", String.valueOf(1))
            .addParam(extendedParams, "confVer", config.getConfVer())
            .addParam(extendedParams, "idList", TextUtils.isEmpty(strTraceIds) ? null : strTraceIds);

        // Every request built here is compressed, and all but TYPE_MONITOR are encrypted. SSL
        // follows config.isSessionTicketsUsed().
        request.setCompressed(true)
                .setEncrypted(requestType != HttpRequest.TYPE_MONITOR)
                .setAppId(config.getAppId())
                .setNetType(netType)
                .setForceNetwork(forceNetwork)
                .setPriority(priority)
                .setSslEnabled(config.isSessionTicketsUsed())
                .addHeader(HttpRequest.HEADER_CONTENT_TYPE, HttpRequest.CONTENT_TYPE_OCTET_STREAM)
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Cache-Control", "no-cache")
                .setBody(body, count)
                .addQueryParams(extendedParams)
        ;

        return request;
    }

    /**
     * Joins the ids with "-" in the set's iteration order, so {"a","b"} gives "a-b". A null or
     * empty set gives "".
     */
    public static String joinIds(Set<String> traceIds) {
        StringBuilder b = new StringBuilder();
        if (traceIds != null && traceIds.size() > 0) {
            for (String id : traceIds) {
                b.append(id).append("-");
            }

            // Drops the "-" appended after the last id.
            if (b.length() > 0) {
                b.deleteCharAt(b.length() - 1);
            }
        }

        return b.toString();
    }

    /**
     * 构建查询参数
     */
    private Map<String, String> buildQueryParams(ReportConfig config, AppIdentifierInfo identifierInfo,
                                                 boolean pt) {
        // Each identifier key gets the "v_" prefix; only pt is added unprefixed, as "1" or "0".
        final IdentifierRegistry identifierRegistry = identifierInfo.getIdentifierRegistry();

        Map<String, String> params = new HashMap(8);

        identifierRegistry.getParamsBuilder()
            .addPrefixedParam(params, "appId", config.getAppId(), "v_")
            .addPrefixedEntry(params, identifierRegistry.getSdkVersion(), "v_")
            .addPrefixedEntry(params, identifierRegistry.getImei(), "v_")
            .addPrefixedEntry(params, identifierRegistry.getModel(), "v_")
            .addPrefixedEntry(params, identifierRegistry.getParamEntry(config.getAppId()), "v_")
            .addPrefixedEntry(params, identifierRegistry.getAndroidVersion(), "v_")
            .addPrefixedEntry(params, identifierRegistry.getSysVersion(), "v_")
            .addParam(params, "pt", pt ? "1" : "0");

        return params;
    }

    /**
     * 构建post表单参数
     *
     * @param config      上报配置
     * @param identifierInfo 应用信息
     */
    private Map<String, String> buildPostForms(ReportConfig config, AppIdentifierInfo identifierInfo) {
        final IdentifierRegistry identifierRegistry = identifierInfo.getIdentifierRegistry();

        // Post form for the config request: app ids, a fixed source of "0", device and system
        // identifiers, process name and pid, and the config's last update time and version.
        final Map<String, String> forms = new HashMap(32);
        ParamsBuilder paramsBuilder = identifierRegistry.getParamsBuilder();
        paramsBuilder.addParam(forms, "appId", config.getAppId())
                .addParam(forms, "s_appId", identifierInfo.getMainAppId())
                .addParam(forms, "source", "0")
                .addEntry(forms, identifierRegistry.getSdkVersion())
                .addEntry(forms, identifierRegistry.getAppVersionCode())
                .addEntry(forms, identifierRegistry.getImei())
                .addEntry(forms, identifierRegistry.getModel())
                .addEntry(forms, identifierRegistry.getAndroidVersion())
                .addEntry(forms, identifierRegistry.getSysVersion())
                .addEntry(forms, identifierRegistry.getNetTypeParam())
                .addEntry(forms, identifierRegistry.getParamEntry(config.getAppId()))
                .addEntry(forms, identifierRegistry.getCm());

        // Process name and pid come from the ProcessNameUtils held by identifierInfo.
        final ProcessNameUtils processNameUtils = identifierInfo.getProcessNameUtils();

        paramsBuilder.addParam(forms, "pn", processNameUtils.getProcessName())
                .addParam(forms, "ut", String.valueOf(config.getLastUpdateTime()))
                .addParam(forms, "pid", String.valueOf(processNameUtils.getPid()))
                .addParam(forms, "confVer", config.getConfVer());

        // The legacy parameter set depends on the owner identifiers and on whether the config's
        // region is oversea.
        identifierRegistry.getParamsBuilder().addAll(forms, identifierRegistry.getIdentifierParams(config.getOwnerIdentifiers(), config.isOverseaRegion(), false));

        return forms;
    }

    /**
     * Returns null when SSL is disabled or the URL is empty. Otherwise it returns the cached
     * factory for that URL, creating one at most once per URL.
     */
    private SSLSocketFactory getSslSocketFactory(HttpRequest request) {
        String url = request.getUrl();
        SSLSocketFactory factory = null;
        if (request.isSslEnabled()) {
            if (!TextUtils.isEmpty(url)) {
                factory = sslFactoryCache.get(url);
                if (factory != null) {
                    return factory;
                } else {
                    // one factory per url
                    synchronized(this.sslFactoryCache) {
                        // The second lookup inside the lock stops two threads that both missed the
                        // cache from each creating and storing a factory for the same URL.
                        factory = sslFactoryCache.get(url);
                        if (factory == null) {
                            // The factory's debug flag comes from Logger.DEBUG, not from this
                            // service's debug field.
                            factory = SslSocketFactories.create(this.context, Logger.DEBUG);
                            this.sslFactoryCache.put(url, factory);
                        }
                    }

                    return factory;
                }
            }
        }

        return factory;
    }
}
