/*
 * Fetches the report configuration over HTTP and writes the parsed result into a shared
 * ReportConfig. ConfigTask.execute runs the inner ConfigRequest. Its onResponse turns the body
 * into JSON, hands it to a ConfigParser, and then signals onSuccess; a network failure goes to
 * onRequestFailed instead. ConfigParser checks the stat/data envelope and reads each conf field
 * with a fallback. It then pushes every value into the store in one chained call ending in commit,
 * and records missing or unparsable parts as ConfigWarnFactory warnings. The store and the
 * optional ConfigCallback are shared by the task, its request and each parser it creates.
 */
package com.vivo.analytics.settings;

import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.internal.task.BaseTask;
import com.vivo.analytics.internal.task.NetworkRequest;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.async.Call;
import com.vivo.analytics.core.utils.JsonUtils;
import com.vivo.analytics.http.HttpRequest;
import com.vivo.analytics.http.HttpResponse;
import com.vivo.analytics.warn.WarnEmitter;
import com.vivo.analytics.warn2.ConfigWarnFactory;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigTask extends BaseTask {
    public static final String TAG = "ConfigImplTask";
    public final AppIdentifierInfo manager;
    public final NetworkRequest request;

    /**
     * Not final and left null unless a non-null callback is passed, so every use below checks it
     * for null first.
     */
    public ConfigCallback callback;
    public final ReportConfig store;

    /**
     * The spl flag is read from the store once, when ConfigTask is constructed, and passed as a
     * fixed value. The callback, however, is read through the outer instance at call time, so a
     * callback assigned after the request was built is still seen.
     */
    public class ConfigRequest extends NetworkRequest {
        public ConfigRequest() {
            super(ConfigTask.this.manager.getHttpService(), "v-cfg-request", true, ConfigTask.this.store.isSplEnabled());
        }

        @Override
        public boolean onResponse(Call<HttpResponse> call, HttpResponse response) {
            // json stays null for a null response, a response with an error, an empty body, or a
            // body that fails to parse; each of these returns false without calling any callback.
            JSONObject json = null;
            if (response != null && response.hasNoError() && !TextUtils.isEmpty(response.body)) {
                if (Logger.debugEnabled) {
                    Logger.logInfo(TAG, StringUtils.newBuilder("config appId:").append(ConfigTask.this.store.getAppId()).append(" onResponse:").append(response.body).toString());
                }
                try {
                    json = new JSONObject(response.body);
                } catch (Exception e) {
                    StringUtils.logException(e, StringUtils.newBuilder("onResponse Exception: "), TAG);
                }
            }
            if (json == null) {
                return false;
            }
            // The parser gets the same store and callback and may itself call onFailure or
            // onUpdated. onSuccess below is still called whenever the body parsed as JSON,
            // whatever the parser reported; for example, a body with stat "500" leads to both
            // onFailure and onSuccess.
            new ConfigParser(ConfigTask.this.manager.getWarnEmitter(), ConfigTask.this.store, json, ConfigTask.this.callback).run();
            if (ConfigTask.this.callback != null) {
                ConfigTask.this.callback.onSuccess(ConfigTask.this.store);
            }
            return true;
        }

        @Override
        public void onFailure(Call<HttpResponse> call, Throwable t) {
            if (ConfigTask.this.callback != null) {
                ConfigTask.this.callback.onRequestFailed(ConfigTask.this.store);
            }
            if (Logger.debugEnabled) {
                Logger.log(ConfigTask.TAG, "request config failed!!!", t);
            }
        }

        @Override
        public long getTimeout() {
            // 5 seconds, that is 5000 ms.
            return TimeUnit.SECONDS.toMillis(5);
        }

        @Override
        public HttpRequest createRequestSpec() {
            // The request spec is built from the current store contents together with the
            // manager's identifiers.
            return ConfigTask.this.manager.getHttpService().buildConfigRequest(ConfigTask.this.store, ConfigTask.this.manager);
        }
    }

    /**
     * Registered as the ParseErrorListener on the getters that pass this, so a value of the wrong
     * type for one of those keys is reported through onParseError and its fallback is used.
     */
    public static class ConfigParser extends BaseTask implements JsonUtils.ParseErrorListener {
        /**
         * execute reads some fields through these constants and others through string literals
         * with the same text, so changing a key name means changing both places.
         */
        public static final String KEY_IMD_MERGE = "imdMerge";
        public static final String KEY_STAT = "stat";
        public static final String KEY_DATA = "data";
        public static final String KEY_EVENTS = "events";
        public static final String KEY_CONF = "conf";
        public static final String KEY_DELAY = "delay";
        public static final String KEY_DELAY_RANDOM = "delayRandom";
        public static final String KEY_UP_SIZE = "upSize";
        public static final String KEY_MAX_SIZE = "maxSize";
        public static final String KEY_NET_TYPE = "netType";
        public static final String KEY_DELAY_NET_TYPE = "delayNetType";
        public static final String KEY_SINGLE_IMD = "singleImd";
        public static final String KEY_SINGLE_DELAY = "singleDelay";
        public static final String KEY_TRACE_IMD = "traceImd";
        public static final String KEY_TRACE_DELAY = "traceDelay";
        public static final String KEY_REFRESH = "refresh";
        public static final String KEY_PR = "pr";
        public static final String KEY_FT = "ft";
        public static final String KEY_PF = "pf";
        public static final String KEY_PARAM_FORBID = "paramForbid";
        public static final String KEY_IMD_LIMIT_COUNT = "imdLimitCount";
        public static final String KEY_DELAY_LIMIT_COUNT = "delayLimitCount";
        public static final String KEY_IMD_LIMIT_FLOW = "imdLimitFlow";
        public static final String KEY_DELAY_LIMIT_FLOW = "delayLimitFlow";
        public static final String KEY_SPL = "spl";
        public static final String KEY_UST = "ust";
        public static final String KEY_RETRY = "retry";
        public static final String KEY_RTY_TIMES = "rtyTimes";
        public static final String KEY_RTY_COUNT = "rtyCount";
        public static final String KEY_CONF_VER = "confVer";
        public static final String KEY_NO_NET_REPORT = "noNetReport";
        public static final String KEY_LOG_ID_SWITCH = "logIdSwitch";
        public static final String KEY_FORBID = "forbid";
        public ConfigCallback callback;
        public final JSONObject config;
        public WarnEmitter emitter;
        public final ReportConfig store;

        public ConfigParser(WarnEmitter emitter, ReportConfig store, JSONObject config, ConfigCallback callback) {
            super("v-cfg-parser");
            this.store = store;
            this.config = config;
            this.emitter = emitter;
            if (callback != null) {
                this.callback = callback;
            }
        }

        @Override
        public void execute() {
            // The warn is created before any check so the missing-data paths can add to it, but
            // commit is reached only at the end of a full update.
            ConfigWarnFactory.ConfigWarn warn = ConfigWarnFactory.createWithConfig(this.emitter, this.store.getAppId(), this.config, this.store.isSplEnabled());
            // A null or empty config is reported through onFailure with no warn parameter and
            // leaves the store untouched.
            if (this.config == null || this.config.length() <= 0) {
                if (this.callback != null) {
                    this.callback.onFailure(this.store);
                }
                return;
            }
            JSONObject data = JsonUtils.getJsonObject(this.config, KEY_DATA);
            String state = JsonUtils.getString(this.config, KEY_STAT, "");
            // Both conditions are required: a "data" object and a "stat" string exactly equal to
            // "200"; any other stat value is handled the same as missing data.
            if (data == null || !state.equals("200")) {
                warn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_MISSING, "config_data", "null");
                if (this.callback != null) {
                    this.callback.onFailure(this.store);
                    return;
                }
                return;
            }
            // "forbid" and "confVer" are read from data, not from conf.
            String confVer = JsonUtils.getString(data, KEY_CONF_VER, "0");
            boolean isForbid = JsonUtils.getBoolean(data, "forbid", false);
            JSONObject conf = JsonUtils.getJsonObject(data, "conf");
            // A missing conf is only warned about. Parsing continues, and each getter below
            // receives the null conf together with its fallback.
            if (conf == null) {
                warn.addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_MISSING, "config_conf", "null");
            }
            // Fallbacks: delay 3 (DEFAULT_DELAY), upSize 100, maxSize 3000, and refresh 10080
            // minutes (seven days). Getters that do not pass this, such as those for imdMerge, the
            // limit keys, spl and retry, do not trigger onParseError.
            int delay = JsonUtils.getInt(conf, "delay", 3, this);
            int delayRandom = JsonUtils.getInt(conf, "delayRandom", 0, this);
            int upSize = JsonUtils.getInt(conf, "upSize", 100, this);
            int maxCache = JsonUtils.getInt(conf, "maxSize", 3000, this);
            int netType = JsonUtils.getInt(conf, "netType", -1, this);
            int delayNetType = JsonUtils.getInt(conf, "delayNetType", -1, this);
            int imdMergeMode = JsonUtils.getInt(conf, "imdMerge", 2);
            String singleImdUrl = JsonUtils.getString(conf, "singleImd", "");
            String singleDelayUrl = JsonUtils.getString(conf, "singleDelay", "");
            String traceImdUrl = JsonUtils.getString(conf, "traceImd", "");
            String traceDelayUrl = JsonUtils.getString(conf, "traceDelay", "");
            long refresh = JsonUtils.getLong(conf, "refresh", ConfigDefaults.DEFAULT_REFRESH_INTERVAL, this);
            // events comes from data, not conf, and is stored as its JSON text, or as "" when
            // absent.
            JSONArray eventsArray = JsonUtils.getJsonArray(data, "events");
            String paramForbid = JsonUtils.getString(conf, "paramForbid", "");
            int limitCount = JsonUtils.getInt(conf, KEY_IMD_LIMIT_COUNT, -1);
            int delayCount = JsonUtils.getInt(conf, KEY_DELAY_LIMIT_COUNT, -1);
            int limitFlow = JsonUtils.getInt(conf, KEY_IMD_LIMIT_FLOW, -1);
            int delayFlow = JsonUtils.getInt(conf, KEY_DELAY_LIMIT_FLOW, -1);
            int spl = JsonUtils.getInt(conf, KEY_SPL, -1);
            boolean ust = JsonUtils.getBoolean(conf, KEY_UST, true);
            int retry = JsonUtils.getInt(conf, KEY_RETRY, 0);
            int rtyTimes = JsonUtils.getInt(conf, KEY_RTY_TIMES, 0);
            // The fallback of 10 here differs from ConfigDefaults.DEFAULT_RETRY_COUNT (30).
            int rtyCount = JsonUtils.getInt(conf, KEY_RTY_COUNT, 10);
            int noNetReport = JsonUtils.getInt(conf, KEY_NO_NET_REPORT, -1);
            int logIdSwitch = JsonUtils.getInt(conf, KEY_LOG_ID_SWITCH, 0);
            // The setters return the store, so every field plus a lastUpdateTime of now is set in
            // one chain. applyToReport receives the warn before commit persists the result.
            this.store.setForbidden(isForbid).setImdMergeMode(imdMergeMode).setDelayMinutes(delay).setDelayRandom(delayRandom).setUploadSize(upSize).setMaxCacheSize(maxCache).setNetType(netType).setDelayNetType(delayNetType).setSingleImdUrl(singleImdUrl).setSingleDelayUrl(singleDelayUrl).setTraceImdUrl(traceImdUrl).setTraceDelayUrl(traceDelayUrl).setRefreshInterval(refresh).setEvents(eventsArray != null ? eventsArray.toString() : "").setParamForbid(paramForbid).setImdLimitCount(limitCount).setImdLimitFlow(limitFlow).setDelayLimitCount(delayCount).setDelayLimitFlow(delayFlow).setConfVer(confVer).setLastUpdateTime(System.currentTimeMillis()).setSpl(spl).setSessionTickets(ust).setRetry(retry).setRetryTimes(rtyTimes).setRtyCount(rtyCount).setNoNetReport(noNetReport).setLogIdSwitch(logIdSwitch).applyToReport(warn).commit();
            if (this.callback != null) {
                // Fires only after the store has been committed, so listeners see the new values.
                this.callback.onUpdated(this.store);
            }
            warn.commit();
            if (Logger.debugEnabled) {
                Logger.log(ConfigTask.TAG, StringUtils.newBuilder("update current config: ").append(this.store.toString()).toString());
            }
        }

        @Override
        public void onParseError(String key, Object value) {
            // Each bad key builds a separate warn tagged TYPE_PARSE_ERROR, apart from the one in execute.
            ConfigWarnFactory.createWithConfig(this.emitter, this.store.getAppId(), this.config, this.store.isSplEnabled()).addParam(ConfigWarnFactory.ConfigWarnRecord.TYPE_PARSE_ERROR, key, "json_exception");
            if (Logger.debugEnabled) {
                Logger.log(ConfigTask.TAG, "json parse failed: key: " + key + ", value: " + value);
            }
        }
    }

    /**
     * The base implementation does nothing, so subclasses override only the events they need.
     * onRequestFailed follows a network failure, onFailure follows an empty config or a bad
     * envelope, onUpdated follows a committed update, and onSuccess follows any body that parsed
     * as JSON.
     */
    public static class ConfigCallback {
        public void onRequestFailed(ReportConfig config) {
        }

        public void onSuccess(ReportConfig config) {
        }

        public void onFailure(ReportConfig config) {
        }

        public void onUpdated(ReportConfig config) {
        }
    }

    public ConfigTask(ReportConfig store, AppIdentifierInfo manager) {
        super("v-cfg-request");
        this.store = store;
        this.manager = manager;
        // The request is built here, so the store's spl flag at this moment is the one it sends
        // with.
        this.request = new ConfigRequest();
    }

    public ConfigTask(ReportConfig store, AppIdentifierInfo manager, ConfigCallback callback) {
        // A null callback leaves the field null, which every caller treats as no listener.
        this(store, manager);
        if (callback != null) {
            this.callback = callback;
        }
    }

    @Override
    public void execute() {
        if (Logger.debugEnabled) {
            Logger.log(TAG, StringUtils.newBuilder("request config start. appId:").append(this.store.getAppId()).toString());
        }
        this.request.run();
        // The last update time is stamped and committed after the request runs, without checking
        // the response, so a failed fetch also moves the timestamp forward.
        this.store.setLastUpdateTime(System.currentTimeMillis()).commit();
    }
}
