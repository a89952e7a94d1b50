/*
 * Coordinates an analytics SDK's per-appId setup and event reporting on one background
 * HandlerThread. Public calls arrive as numbered DispatchMessages; DispatcherHandler checks the
 * init state and forwards each one to a method here. Init creates the shared services once, then a
 * ReportConfig and a TrafficStats for each appId. Events and manual reports go to DataDispatchers,
 * one per event type, which read per-appId state through processorAccess. Reports are also
 * scheduled on app pause, network and battery changes, and a fixed-rate executor retries failed
 * immediate uploads for the main appId, while callbacks and configs given before init are held
 * under "@none@" and moved to the real appId during init.
 */
package com.vivo.analytics.dispatch;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import app.util.text.StringUtils;

import com.vivo.analytics.Callback;
import com.vivo.analytics.Interceptor;
import com.vivo.analytics.callback.CallbackDispatcher;
import com.vivo.analytics.callback.VisualTransmit;
import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.config.GlobalConfig;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventUtils;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.core.utils.DeviceStateObserver;
import com.vivo.analytics.core.utils.NetUtils;
import com.vivo.analytics.core.utils.NetworkUtils;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.core.utils.SecurityUtil;
import com.vivo.analytics.core.utils.VersionUtil;
import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.internal.DispatcherContract;
import com.vivo.analytics.internal.app.AppLifecycle;
import com.vivo.analytics.internal.report.model.ReportMessage;
import com.vivo.analytics.internal.handler.BaseHandler;
import com.vivo.analytics.internal.cache.WarnDbHelper;
import com.vivo.analytics.internal.cache.CacheLogger;
import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.a.cache.StoredRecord;
import com.vivo.analytics.a.cache.WarnDatabase;
import com.vivo.analytics.settings.ConfigTask;
import com.vivo.analytics.settings.ManifestParser;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.settings.UrlProvider;
import com.vivo.analytics.dispatch2.DataDispatcher;
import com.vivo.analytics.dispatch2.TrafficStats;
import com.vivo.analytics.event.task.TaskChain;
import com.vivo.analytics.base.event.task.TaskPools;
import com.vivo.analytics.http.DefaultHttpService;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.log.UncaughtHandler;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.params.ParamsProvider;
import com.vivo.analytics.warn.WarnEmitter;
import com.vivo.analytics.warn.WarnExceptionCacheManager;
import com.vivo.analytics.warn.WarnWorker;
import com.vivo.analytics.warn2.DataWarnFactory;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.store.DataManager;
import com.vivo.analytics.store.DataStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides the BaseDispatcher contract it answers AppIdentifierInfo queries and receives memory
 * callbacks. It turns those callbacks into messages 22 and 23, so pool trimming and clearing run
 * on the dispatcher thread rather than on the thread that delivered the callback.
 */
public final class Dispatcher extends DispatcherContract.BaseDispatcher implements AppIdentifierInfo, ComponentCallbacks2 {
    public static final String TAG = "Dispatcher";
    /**
     * Created in the constructor on the already started v-dispatcher thread, so messages can be
     * queued before init; DispatcherHandler runs them one at a time in arrival order on that
     * looper.
     */
    public final Handler handler;
    /**
     * Set in initInner from the v-extra-work thread and handed to WarnWorker; null until init has
     * run.
     */
    public Looper extraWorkLooper;
    public WarnWorker warnWorker;
    public ConfigUpdater configUpdater;
    public IdentifierRegistry identifierRegistry;
    public UrlProvider urlProvider;
    public DataManager dataManager;
    public AppLifecycle appLifecycle;
    public Context appContext;
    public Config config;
    /**
     * Set true only at the end of a successful initInner. DispatcherHandler refuses every message
     * type above 5 while it is false.
     */
    public boolean initialized = false;
    /**
     * Keyed by event type, not by appId: getDataDispatcher creates each entry on first use, and
     * all appIds share it, passing their appId on every call.
     */
    public final SparseArray<DataDispatcher> dataDispatchers = new SparseArray<>(4);
    /**
     * Having an entry here is what marks an appId as initialized; isAppIdInited and
     * checkAppIdInited test only this, and createConfigIfAbsent is what adds entries.
     */
    public final Map<String, ReportConfig> configImpls = new ConcurrentHashMap<>(4);
    public final Map<String, Config> pendingConfigs = new HashMap<>(4);
    /**
     * Maps an appId to its config update task. A task's isRunning blocks a second request for the
     * same appId; both task callbacks remove the entry.
     */
    public final Map<String, ConfigTask> updaters = new ConcurrentHashMap<>();
    public DefaultHttpService httpService;
    public DeviceStateObserver networkObserver;
    public ManifestParser appIdHolder;
    public ProcessNameUtils processNameUtils;
    public TaskPools taskPools;
    /**
     * One TrafficStats per appId, created by initTrafficStats during appId setup and read by
     * canReport before uploads.
     */
    public final Map<String, TrafficStats> trafficStats = new HashMap<>(4);
    public final Map<String, CallbackDispatcher> callbacks = new ConcurrentHashMap<>();
    /**
     * Each list is a CopyOnWriteArrayList, so it can be iterated while interceptors are added or
     * removed; the map itself is a plain HashMap.
     */
    public final Map<String, CopyOnWriteArrayList<Interceptor>> interceptors = new HashMap<>();
    /**
     * Becomes true once processEvents has accepted a batch. Automatic reports from messages 8 and
     * 18 are skipped while it is false, so an app that has sent no events triggers no timed
     * uploads.
     */
    public boolean hasReported = false;
    /**
     * compareAndSet on this makes the checkReportException call in onEvent run only on the first
     * non-empty batch for this instance.
     */
    public final AtomicBoolean securityInited = new AtomicBoolean(false);
    /**
     * Guards immeRetryExecutor: start, stop and the running check all synchronize on it, because
     * the executor thread and the dispatcher thread both reach them.
     */
    public final Object immeLock = new Object();
    public ScheduledThreadPoolExecutor immeRetryExecutor;
    /**
     * Number of retry periods counted as failed since the schedule last started;
     * startImmeRetrySchedule resets it to 0.
     */
    public final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Set by each executor tick and cleared by the first counted failure, so several failures
     * inside one period add only one to retryCount.
     */
    public final AtomicBoolean retryPeriodStarted = new AtomicBoolean(false);
    public Timer retryTimer;
    public TimerTask retryTask;
    public Runnable retryRunnable;
    /**
     * Bridges app lifecycle changes to reporting: a pause schedules a delayed report and an
     * immediate flush, and a resume cancels what is still pending.
     */
    public final AppLifecycle.AppStateListener appStateListener = new AppLifecycle.AppStateListener() {
        public static final int STOP_DELAY_MS = 3000;
        public static final int PAUSE_DELAY_MS = 30000;

        @Override
        public void onAppStop() {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "onAppStop()");
            }
            Logger.flush();
        }

        @Override
        public void onAppPause() {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "onAppPause()");
            }

            // Message 18 is handled like message 8 with report type 1. It fires only if the app
            // stays paused for 30 seconds, since onAppResume removes it.
            DispatchMessage.obtain(18)
                .setReportType(1).sendDelayed(handler, PAUSE_DELAY_MS);

            // The emitter is null until initInner has created warnWorker, so lifecycle events that
            // arrive before init skip the warn flush.
            final WarnEmitter emitter = Dispatcher.this.getWarnEmitter();
            if (emitter != null) {
                emitter.scheduleFlush(5000L);
            }

            // Message 15 flushes every DataDispatcher created so far at once, while the upload
            // itself waits for message 18.
            handler.sendEmptyMessage(15);

            VisualTransmit.getInstance().onAppPause();
        }

        @Override
        public void onAppResume() {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "onAppResume()");
            }
            // Removing the queued message 18 means a pause shorter than 30 seconds leads to no
            // automatic report.
            handler.removeMessages(18);
            final WarnEmitter emitter = Dispatcher.this.getWarnEmitter();
            if (emitter != null) {
                emitter.cancelFlush();
            }

            VisualTransmit.getInstance().onAppResume();
        }

        @Override
        public void onAppStart() {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "onAppStart()");
            }
        }
    };

    /**
     * Passed into every DataDispatcher call. A dispatcher shared by all appIds uses it to find the
     * per-appId stats, config and callbacks held here, and to report config and upload failures
     * back.
     */
    public final DataDispatcher.ProcessorAccess processorAccess = new DataDispatcher.ProcessorAccess() {

        @Override
        public TrafficStats getTrafficStats(String appId) {
            return trafficStats.get(appId);
        }

        @Override
        public ReportConfig getConfig(String appId) {
            return configImpls.get(appId);
        }

        @Override
        public CallbackDispatcher getCallback(String appId) {
            return Dispatcher.this.getCallbacks(appId);
        }

        @Override
        public void onConfigOutdated(String appId) {
            // Handled on the dispatcher thread as message 25, which calls updateConfig with the
            // force flag set.
            DispatchMessage.obtain(25)
                    .setAppId(appId).send(handler);
        }

        // After an immediate upload fails, a NORMAL request starts the retry schedule if none is
        // running. Requests for appIds other than the main one are ignored.
        @Override
        public void onImmediateUploadFailed(String appId) {
            // Null when the appId was never set up, in which case no retry is requested.
            final ReportConfig config = configImpls.get(appId);
            if (config != null) {
                startImmeRetryTask(config, ScheduleType.TYPE_NORMAL);
            }
        }

        // Counts retry periods for the main appId. Each executor tick sets retryPeriodStarted, so
        // only the first onRetryUploadFailed after a tick counts. When the count reaches the max retry count
        // the schedule stops; for example, a max of 3 stops on the third counted period.
        @Override
        public void onRetryUploadFailed(final String appId) {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "onRetryFail appId: " + appId
                        + " isNewRetryPeriodStart: " + retryPeriodStarted + " mCurrentRetryCount: " + retryCount.get());
            }
            if (retryPeriodStarted.get()) {
                retryPeriodStarted.set(false);
                // Counting always uses the main appId's config and max retry count, whichever
                // appId reported the failure.
                final ReportConfig config = configImpls.get(appIdHolder.getAppId());
                if (config != null && retryCount.incrementAndGet() >= config.getMaxRetryCount()) {
                    stopImmeRetrySchedule();
                }
            }
        }
    };

    /**
     * Starting the thread here, not in init, lets callers queue registerCallback, setConfig and
     * init messages right after construction.
     */
    public Dispatcher() {
        HandlerThread handlerThread = new HandlerThread("v-dispatcher");
        handlerThread.setUncaughtExceptionHandler(UncaughtHandler.getInstance());
        handlerThread.start();
        handler = new DispatcherHandler(handlerThread.getLooper());
    }

    /**
     * Same as initWithVersion with no private key, so SecurityUtil is not initialized on this
     * path.
     */
    private void initSdk(final Context context, final String appId,
                         final String version, final boolean explicitAppId) {
        initWithVersion(context, appId, version, explicitAppId, null);
    }

    /**
     * @param context    上下文
     * @param appId      appId，为 "@none@" 时使用清单中的 appId
     * @param version    app版本号，为空时从应用信息中读取
     * @param explicitAppId appId 是否由调用方明确指定
     * @param privateKey 非空时用于初始化安全组件
     */
    private void initWithVersion(final Context context,
                                 final String appId,
                                 final String version,
                                 final boolean explicitAppId,
                                 final String privateKey) {
        Logger.info(TAG, "init(context, appId, version), appId: " + appId +
            ", version: " + version);
        // Each check helper returns true on failure after it has sent an error result to the
        // appId's callbacks, so the caller only has to return.
        if (checkContext(context, appId)) {
            return;
        }

        if (checkAppIdEmpty(appId, "init")) {
            return;
        }

        // appIdHolder must exist before "@none@" can be resolved and before initInner, which reads
        // the main appId to build DataManager.
        initIdentifierHolder(context);
        String realAppId = appId;
        if ("@none@".equals(appId)) {
            realAppId = appIdHolder.getAppId();
        }

        // A repeated init for an appId that already has a ReportConfig stops here, before any
        // shared state is touched.
        if (isAppIdInited(realAppId)) {
            if (Logger.DEBUG) {
                Logger.info(TAG, "current appId:" + realAppId + " is initialled!!");
            }
            return;
        }

        // When the appId was not given explicitly, callbacks and a pending config queued under
        // "@none@" are re-keyed to the resolved appId, so createConfigIfAbsent and dispatchMessage
        // find them under the real key.
        if (!explicitAppId) {
            appIdHolder.setAppId(realAppId);
            transferNoneCallbacks(realAppId);
            final Config pendingConfig = pendingConfigs.get("@none@");
            if (pendingConfig != null) {
                pendingConfigs.remove("@none@");
                pendingConfigs.put(realAppId, pendingConfig);
            }
        }
        String appVer = version;
        // The security component is set up before initInner and only when a non-empty private key
        // came with the request, as message 5 can supply.
        if (!TextUtils.isEmpty(privateKey)) {
            SecurityUtil.init(context, privateKey);
        }
        // Shared services are created once; on later calls initInner returns true at once and only
        // the per-appId steps below run.
        final boolean inited = initInner(context, privateKey);

        if (inited) {
            if (TextUtils.isEmpty(appVer)) {
                appVer = VersionUtil.getVersionName(context);
            }
            // The fixed "65" appId is set up before the caller's appId on every init; after the
            // first time its ReportConfig exists and initAppIdDetail returns true at once. It gets
            // a fixed version string, not the app's.
            initAppIdDetail("65", "3.4.0.8");
            // On success, code 100 is sent to the appId's callbacks; initAppIdDetail also returns
            // true when the appId already had a config.
            if (initAppIdDetail(realAppId, appVer)) {
                final String logInit = "init appId " + realAppId + " successfully";
                Logger.info(TAG, logInit);
                ReportMessage msg = ReportMessage.obtain();
                msg = msg.set(realAppId, 100,
                        "init", logInit);
                dispatchMessage(realAppId, msg);
            } else {
                Logger.warn(TAG, "init appId " + realAppId + " failed");
            }
        }
    }

    /**
     * Keeps only the requested types that yield a dispatcher, so a -1 entry is dropped. The values
     * are the shared cached dispatchers, not new copies.
     */
    private SparseArray<DataDispatcher> createDispatchers(final int[] eventTypes) {
        final SparseArray<DataDispatcher> result = new SparseArray<>();
        for (int eventType : eventTypes) {
            final DataDispatcher dataDispatcher = getDataDispatcher(eventType);
            if (dataDispatcher != null) {
                result.put(eventType, dataDispatcher);
            }
        }
        return result;
    }

    /**
     * Returns null only for eventType -1; any other type gets the cached dispatcher or a new one,
     * which is stored for later calls.
     */
    private DataDispatcher getDataDispatcher(final int eventType) {
        DataDispatcher dataDispatcher = null;
        if (eventType != -1) {
            dataDispatcher = dataDispatchers.get(eventType);
            if (dataDispatcher == null) {
                dataDispatcher = new DataDispatcher(appContext, this, eventType);
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "getDataDispatcher new DataDispatcher, eventType: " + eventType);
                }
                dataDispatchers.put(eventType, dataDispatcher);
            }
        }
        return dataDispatcher;
    }

    /**
     * When the network becomes available it asks for report type 2 with a 1-second minimum gap
     * since the last automatic report, and returns true; unavailable or null returns false.
     */
    public final DeviceStateObserver.ResultCallback<Boolean> networkCallback = new DeviceStateObserver.ResultCallback<Boolean>() {
        @Override
        public boolean onResult(Boolean networkAvailable) {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "current network available: " + networkAvailable);
            }
            if (networkAvailable != null && networkAvailable) {
                scheduleReport(2, false,
                        TimeUnit.SECONDS.toMillis(1), "network change");
                return true;
            }

            return false;
        }
    };

    /**
     * elapsedRealtime of the last scheduled automatic report, or -1 if none. The network and
     * battery triggers share it, so one trigger can hold back the other.
     */
    public volatile long lastAutoReportTime = -1;

    /**
     * Does nothing when the needed network is absent: Wi-Fi only if checkWifi is set, any network
     * otherwise. Otherwise it enforces the minimum interval and queues message 8 after a random
     * delay.
     */
    private void scheduleReport(final int type,
                                final boolean checkWifi, final long interval,
                                final String reason) {
        final boolean available = checkWifi ?
                NetUtils.isWiFiNetwork() :
                NetworkUtils.isNetworkAvailable(-1);

        if (available) {
            final long currentTime = SystemClock.elapsedRealtime();
            // For example, a battery trigger with an interval of 180000 ms, a last report at
            // 1,000,000 ms and now 1,100,000 ms gives 100,000, which is below the interval, so it
            // is only logged.
            final long realInterval = currentTime - lastAutoReportTime;
            if (lastAutoReportTime == -1 || realInterval >= interval) {
                // The time is recorded when the report is scheduled, not when it runs, so a
                // trigger inside the interval is dropped even while the delayed message is still
                // waiting.
                lastAutoReportTime = SystemClock.elapsedRealtime();

                // random delay within a minute before reporting
                final Random r = new Random();
                // nextInt(60) gives 0 to 59 seconds, which spreads uploads from many devices that
                // see the same network or battery change.
                final int delayInSec = r.nextInt(60);
                if (Logger.DEBUG) {
                    Logger.debug(TAG, reason + ", try send data after " + delayInSec + "s");
                }
                // The handler reports all apps with this type only if hasReported is already true.
                DispatchMessage.obtain(8)
                    .setReportType(type)
                    .sendDelayed(handler, TimeUnit.SECONDS.toMillis(delayInSec));
            } else {
                if (Logger.DEBUG) {
                    Logger.warn(TAG, reason + ", but interval:" + realInterval +
                            " is not satisfied:" + interval);
                }
            }
        }
    }

    /**
     * Created only once, from the application context; later calls keep the first holder.
     */
    private void initIdentifierHolder(Context context) {
        if (appIdHolder == null && context != null) {
            appIdHolder = ManifestParser.getInstance(context.getApplicationContext());
        }
    }

    /**
     * Builds the shared services in order: Logger first so later steps can log, then process and
     * identifier helpers, storage, the warn worker and its thread, HTTP, the state observers and
     * task pools. The global config and external identifier read here are whatever was set before
     * init.
     */
    private boolean initInner(Context context, String privateProtocol) {
        boolean succeed = true;
        if (initialized) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "initInner already init");
            }
            return true;
        }
        Logger.info(TAG, "initInner protocolType: 1");
        appContext = context.getApplicationContext();

        long startTime = SystemClock.elapsedRealtime();
        Logger.init(appContext, false);
        if (Logger.DEBUG) {
            Logger.debug(TAG, "DLog init() use time: " + (SystemClock.elapsedRealtime() - startTime) + " ms");
        }

        processNameUtils = new ProcessNameUtils(appContext);
        configUpdater = new ConfigUpdater();
        // Receives the global config and external identifier already stored on this instance;
        // later changes reach it through setGlobalConfig and setExternalIdentifier.
        identifierRegistry = ParamsProvider.createInstance(appContext, config, processNameUtils, this, externalIdentifier, 2);
        urlProvider = new UrlProvider(context);
        appLifecycle = new AppLifecycle().setListener(appStateListener).register(appContext);

        // DataManager is bound to the main appId at init time, which is why appIdHolder must be
        // resolved before initInner.
        dataManager = new DataManager.Builder(appContext)
                .setAppId(appIdHolder.getAppId())
                .setLogger(Logger.DEBUG ? new CacheLogger() : null)
                .applyDefaults().build();
        // The WarnDatabase opened here backs the WarnWorker built below; its records come from
        // StoredRecord.getInstance().
        final WarnDatabase database = dataManager.openDatabase(WarnDatabase.class, new WarnDbHelper(appContext, processNameUtils), new DataStore.Provider() {
            @Override
            public DataStore create() {
                return StoredRecord.getInstance();
            }
        });

        // Warn work runs on its own looper, so database and upload work for warnings does not hold
        // up dispatcher messages.
        HandlerThread handlerThread = new HandlerThread("v-extra-work");
        handlerThread.setUncaughtExceptionHandler(UncaughtHandler.getInstance());
        handlerThread.start();
        extraWorkLooper = handlerThread.getLooper();
        warnWorker = new WarnWorker(appContext, database, extraWorkLooper, processNameUtils);

        if (Logger.DEBUG) {
            Logger.debug(TAG, "Do NOT SecurityInit.initialized.");
        }

        httpService = new DefaultHttpService(appContext, false);
        networkObserver = new DeviceStateObserver(appContext);
        // With a null global config only the network callback is registered; setGlobalConfig calls
        // this again once networkObserver exists.
        observeSystemState(config);

        taskPools = new TaskPools();
        // Registers this instance for onTrimMemory and onLowMemory, which are turned into messages
        // 22 and 23.
        appContext.registerComponentCallbacks(this);

        initialized = true;

        VisualTransmit.getInstance().init(appContext);
        return succeed;
    }

    /**
     * The second argument is passed on as ConfigUpdater's force flag. Only message 25 passes true;
     * event and upload paths pass false, so they refresh only a missing or expired config.
     */
    private void updateConfig(final String appId, final boolean async) {
        final ReportConfig configImpl = configImpls.get(appId);
        if (configImpl != null) {
            if (configUpdater.update(configImpl, async)) {
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "updateConfig() of appId: " + appId);
                }
            }
        }
    }

    public ExternalIdentifier externalIdentifier;

    /**
     * Throws only when Logger.DEBUG is on and the identifier is null or its type is neither 1 nor
     * 2; without debug, any value is accepted.
     */
    private void checkIdentifier(ExternalIdentifier identifier) {
        if (Logger.DEBUG) {
            if (identifier == null || (identifier.getIdentifierType() != 2
                    && identifier.getIdentifierType() != 1)) {
                throw new RuntimeException("IllegalStateException: ExternalIdentifier is null or getIdentifierType is not in TYPE_IDENTIFIER_MSA，TYPE_IDENTIFIER_ALL");
            }
        }
    }

    private boolean checkInitialized(int type, String alias) {
        if (!initialized) {
            final String text = StringUtils.concat(alias, " failed!! must call after init()!!!");
            String realAppId = "";
            if (appIdHolder != null) {
                realAppId = appIdHolder.getAppId();
            }
            ReportMessage msg = ReportMessage.obtain();
            msg = msg.setWithType(realAppId, 103, type, text);
            getCallbacks("@none@").dispatchResult(msg);
            return true;
        }
        return false;
    }

    /**
     * Fails when the context or its application context is null, sending a sticky code 104 result
     * to the appId's callbacks.
     */
    private boolean checkContext(final Context context, final String appId) {
        if (context == null
                || context.getApplicationContext() == null) {
            ReportMessage msg = ReportMessage.obtain();
            msg = msg.set(appId,
                    104,
                    "init",
                    "context is null!!!");
            msg.setSticky(true);
            dispatchMessage(appId, msg);
            return true;
        }
        return false;
    }

    /**
     * Fails on a null or empty appId with a sticky code 101 result that carries the caller's
     * alias.
     */
    private boolean checkAppIdEmpty(final String appId, String alias) {
        if (TextUtils.isEmpty(appId)) {
            ReportMessage msg = ReportMessage.obtain().set(appId, 101, alias, " appId is null");
            msg.setSticky(true);
            dispatchMessage(appId, msg);
            return true;
        }
        return false;
    }

    /**
     * Fails when the appId has no ReportConfig yet, with a sticky code 102 result.
     */
    private boolean checkAppIdInited(final String appId, String alias) {
        if (configImpls.get(appId) == null) {
            final String text = StringUtils.concatThree(" failed!! ", appId, " not init!!!");
            ReportMessage msg = ReportMessage.obtain().set(appId, 102, alias, text);
            msg.setSticky(true);
            dispatchMessage(appId, msg);
            return true;
        }
        return false;
    }

    /**
     * Short-circuit order means an empty appId produces only the 101 result, never a second 102.
     */
    private boolean checkAppIdValid(final String appId, final String alias) {
        return checkAppIdEmpty(appId, alias) || checkAppIdInited(appId, alias);
    }

    private boolean isAppIdInited(final String appId) {
        return configImpls.get(appId) != null;
    }

    /**
     * Returns true without further setup when the appId already had a config, and false only when
     * the context or appId check fails afterwards.
     */
    private boolean initAppIdDetail(final String appId, final String appVer) {
        final long startTime = SystemClock.elapsedRealtime();

        if (Logger.DEBUG) {
            Logger.debug(TAG, "starting init appId: " + appId + " detail config");
        }

        // True only when the ReportConfig was created just now; any pending config has been
        // applied in both cases.
        boolean init = createConfigIfAbsent(appContext, appId);
        if (!init) {
            return true;
        }

        if (checkContext(appContext, appId)) {
            return false;
        }

        if (checkAppIdEmpty(appId, "init")) {
            return false;
        }

        boolean result = initTrafficStats(appContext, appId);
        if (Logger.DEBUG) {
            Logger.debug(TAG, "initTrafficStats() of " + appId + ", result: " + result);
        }

        identifierRegistry.initAppId(appId, appVer);
        // Message 21 runs after this setup on the dispatcher thread and commits a success warn for
        // the appId; "65" never gets one.
        if (!"65".equals(appId)) {
            DispatchMessage.obtain(21).setAppId(appId).setContext(appContext).setVersion(appVer).send(handler);
        }

        warnWorker.postWarnAdd(appId);

        if (Logger.DEBUG) {
            long timeCost = SystemClock.elapsedRealtime() - startTime;
            Logger.debug(TAG, "config initAppId() use time: " + timeCost + " ms");
        }
        return true;
    }

    /**
     * Returns true only when it creates the stats; an existing entry is kept as is.
     */
    private boolean initTrafficStats(final Context context, final String appId) {
        TrafficStats trafficStats = this.trafficStats.get(appId);
        if (trafficStats == null) {
            trafficStats = new TrafficStats(context, processNameUtils, appId);
            this.trafficStats.put(appId, trafficStats);
            return true;
        }
        return false;
    }

    /**
     * The "65" appId uploads only warn events; every other appId uploads trace, single and monitor
     * events.
     */
    private int[] getEventTypes(final String appId) {
        return "65".equals(appId) ?
                new int[]{Event.EVENT_TYPE_WARN} :
                new int[]{Event.EVENT_TYPE_TRACE, Event.EVENT_TYPE_SINGLE, Event.EVENT_TYPE_MONITOR};
    }

    @Override
    public void init(Context context, String appId, String version) {
        initWithVersion(context, appId, version, !"@none@".equals(appId), null);
    }

    /**
     * Uploads every event type that applies to the appId, as chosen by getEventTypes.
     */
    @Override
    public void manualReport(String appId) {
        manualReport(appId, getEventTypes(appId));
    }

    private void transferNoneCallbacks(final String realAppId) {
        final CallbackDispatcher dispatcher = callbacks.get("@none@");
        if (null != dispatcher) {
            callbacks.remove("@none@");
            callbacks.put(realAppId, dispatcher);
        }
    }

    /**
     * Refreshes the config if it is missing or expired, resets traffic stats when allowed, then
     * asks each given dispatcher to upload. Returns false only for an empty appId.
     */
    private boolean uploadAll(final SparseArray<DataDispatcher> dataDispatchers, final String appId) {
        final int size = dataDispatchers.size();
        if (Logger.DEBUG) {
            Logger.info(TAG, "upload:" + appId + ", dataDispatchers size: " + size);
        }
        if (checkAppIdEmpty(appId, "manualReport")) {
            return false;
        }

        updateConfig(appId, false);
        // The canReport result is only logged; uploading goes ahead whether or not the stats were
        // reset.
        final boolean result1 = canReport(trafficStats.get(appId));
        if (result1 && Logger.DEBUG) {
            Logger.debug(TAG, "TrafficStats.reset() of appId: " + appId +
                    ", result: " + result1);
        }

        for (int i = 0; i < size; i++) {
            DataDispatcher dataDispatcher = dataDispatchers.valueAt(i);
            if (dataDispatcher != null) {
                dataDispatcher.manualReport(appId, processorAccess);
            }
        }
        return true;
    }

    /**
     * A non-main process never resets stats that require the main process; otherwise
     * resetIfExpired decides, and its result is returned.
     */
    private boolean canReport(TrafficStats trafficStats) {
        if (!appIdHolder.isMainProcess() && trafficStats.requiresMainProcess()) {
            return false;
        }
        return trafficStats.resetIfExpired();
    }

    /**
     * Needs a dispatcher, a non-empty event list and a non-empty appId. When they hold it
     * refreshes config and stats, marks hasReported, schedules a warn upload, and returns the
     * dispatcher's result.
     */
    private boolean processEvents(final DataDispatcher dataDispatcher,
                                  final String appId,
                                  final List<Event> events) {
        if (dataDispatcher != null
                && events != null
                && !events.isEmpty()
                && !TextUtils.isEmpty(appId)) {
            updateConfig(appId, false);
            final boolean result1 = canReport(trafficStats.get(appId));
            if (result1 && Logger.DEBUG) {
                Logger.debug(TAG, "TrafficStats.reset() of appId: " + appId +
                        ", result: " + result1);
            }

            hasReported = true;
            // The warn upload is scheduled on every accepted batch with the "65" config, which is
            // null if "65" was never set up.
            final ReportConfig config = configImpls.get("65");
            warnWorker.scheduleUpload(appIdHolder.isMainProcess(), config);
            return dataDispatcher.processEvents(appId, processorAccess, events);
        }
        if (Logger.DEBUG) {
            Logger.debug(TAG, "processEvent() failed!! appId: " + appId + ", " +
                    EventUtils.describeEvents(events));
        }
        return false;
    }

    /**
     * Rejects unknown appIds, reports an empty batch as code 210, and otherwise hands the batch to
     * the dispatcher for its first event's type.
     */
    @Override
    public void onEvent(String appId, List<Event> events) {
        if (Logger.DEBUG) {
            Logger.info(TAG, "onEvent:" + appId + ", count: " + events.size() +
                    ", events:" + events);
        }
        if (checkAppIdValid(appId, "onEvent")) {
            return;
        }

        boolean processResult;
        if (events.isEmpty()) {
            ReportMessage msg = ReportMessage.obtain();
            msg = msg.set(appId, 210, "onEvent", "null event!!!");
            dispatchMessage(appId, msg);
        } else {
            // The whole batch goes to the dispatcher of the first event's type; a first event of
            // type -1 yields a null dispatcher, so processEvents returns false.
            final DataDispatcher dispatcher = getDataDispatcher(events.get(0).getEventType());
            processResult = processEvents(dispatcher, appId, events);

            // Runs once per instance, after the first non-empty batch, whether or not that batch
            // was accepted.
            if (securityInited.compareAndSet(false, true)) {
                WarnExceptionCacheManager.checkReportException(appContext, processNameUtils.getProcessName());
            }

            if (!processResult) {
                Logger.info(TAG, "onEvent() process result is false!");
            }
        }
    }

    /**
     * Validates the appId, then uploads through the cached dispatchers for the given types; a
     * single type comes from message 7.
     */
    private boolean manualReport(final String appId, int[] eventTypes) {
        if (checkAppIdValid(appId, "manualReport")) {
            return false;
        }

        final SparseArray<DataDispatcher> dataDispatchers = createDispatchers(eventTypes);
        final boolean result = uploadAll(dataDispatchers, appId);

        if (!result) {
            Logger.info(TAG, "manualReport(appId, eventTypes) process result is false!");
        }

        return result;
    }

    /**
     * Uploads every initialized appId. Report type 2, the value the network callback passes and
     * equal to TYPE_IMMEDIATE, skips appIds whose config turns off network-change reporting.
     */
    private void reportAllApps(int type) {
        if (Logger.DEBUG) {
            Logger.info(TAG, "manualReportAllAppId()");
        }
        for (String appId : configImpls.keySet()) {
            final ReportConfig config = configImpls.get(appId);
            final boolean networkChange = type == ScheduleType.TYPE_IMMEDIATE;
            // For example, type 2 with a config that has isNetworkChangeReportEnabled false skips
            // that appId; type 1 from a pause or type 3 from battery reports it, and so does a
            // null config.
            final boolean result = !networkChange || config == null || config.isNetworkChangeReportEnabled();
            if (result) {
                manualReport(appId);
            }
        }
    }

    /**
     * Starts only if no executor is running, resetting retryCount first. The period is the
     * config's retry cycle in seconds, raised to at least 5: a cycle of 3 gives ticks at 5, 10, 15
     * seconds.
     */
    private void startImmeRetrySchedule(final ReportConfig config) {
        synchronized (immeLock) {
            if (!isImmeRetryRunning()) {
                retryCount.set(0);
                int timeCycle = config.getRetryTimeCycle(); // second
                if (timeCycle < 5) {
                    if (Logger.DEBUG) {
                        Logger.error(TAG, "timeCycle is less then 5s!!!!");
                    }
                    timeCycle = 5;
                }

                try {
                    immeRetryExecutor = new ScheduledThreadPoolExecutor(1);
                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // The tick runs on the executor thread, so it only sets the period
                            // flag and posts message 24; the retry work runs on the dispatcher
                            // thread.
                            retryPeriodStarted.set(true);
                            DispatchMessage.obtain(24).send(handler);
                            Logger.info(TAG, "retry report schedule run...");
                        }
                    };
                    immeRetryExecutor.scheduleAtFixedRate(task, timeCycle, timeCycle, TimeUnit.SECONDS);

                } catch (Exception e) {
                    Logger.error(TAG, "startImmeEventsRetryReportScheduled exception: " + e);
                }
            } else {
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "imm failure events retry report timer is running now!!!");
                }
            }
        }
    }

    /**
     * Acts only for the main appId. NORMAL starts a schedule if none is running, and a disabled
     * retry config or a max count of 0 or less stops any running one.
     */
    private void startImmeRetryTask(final ReportConfig config, int retryType) {
        if (Logger.DEBUG) {
            Logger.debug(TAG, "startImmeRetryTask appId: " + config.getAppId() + " retryType: " + retryType);
        }
        if (config.getAppId().equals(appIdHolder.getAppId())) {
            if (!config.isRetryReportEnabled() || config.getMaxRetryCount() <= 0) {
                stopImmeRetrySchedule();
            } else {
                // an immediate retry restarts a running schedule
                if (retryType == ScheduleType.TYPE_IMMEDIATE && isImmeRetryRunning()) {
                    stopImmeRetrySchedule();
                } else if (retryType != ScheduleType.TYPE_NORMAL) {
                    // Reached for TYPE_IMMEDIATE with no schedule running, or for any other
                    // unknown type, so a config refresh alone never starts retries.
                    return;
                }
                startImmeRetrySchedule(config);
            }
        }
    }

    /**
     * getCallbacks creates an empty dispatcher when none exists, so results for appIds with no
     * registered callback are still dispatched, to nobody.
     */
    private void dispatchMessage(String appId, ReportMessage message) {
        getCallbacks(appId).dispatchResult(message);
    }

    /**
     * Decides whether a config fetch is needed and keeps at most one ConfigTask per appId in
     * updaters.
     */
    public class ConfigUpdater {
        public static final int MODE_NONE = 0x00;
        public static final int MODE_HTTP = 0x01;
        public static final int MODE_CACHE = 0x02;

        /**
         * Checks run in order: disabled reporting, no network of the config's type, then
         * too-frequent updates. Only after those can force, a missing cached config or an expired
         * one start a task; it returns true only when a task was started.
         */
        public boolean update(final ReportConfig config, final boolean force) {
            boolean succeed = false;
            if (config.isReportDisabled()) {
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "disabled report event, don't update config of http!");
                }
                return succeed;
            }

            if (!NetworkUtils.isNetworkAvailable(config.getNetworkType())) {
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "network is unavailable, don't update config of http!");
                }
                return succeed;
            }

            if (config.isUpdateTooFrequent()) {
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "update config too frequently!");
                }
                return false;
            } else if (force || !config.hasCachedConfig() || config.isConfigExpired()) {
                // The appId is captured for the callback, which removes this appId's entry from
                // updaters when the task finishes.
                final String appId = config.getAppId();
                ConfigTask task = updaters.get(appId);
                // A task that is still running blocks a new one, even when force is set.
                if (task != null && task.isRunning()) {
                    if (Logger.DEBUG) {
                        Logger.debug(TAG, " update config is running! NOT resend.");
                    }
                    return false;
                }
                ConfigTask.ConfigCallback callback = new ConfigTask.ConfigCallback() {
                    private void removeUpdater() {
                        updaters.remove(appId);
                    }

                    @Override
                    public void onFailure(ReportConfig config) {
                        super.onFailure(config);
                        removeUpdater();
                    }

                    @Override
                    public void onSuccess(ReportConfig config) {
                        super.onSuccess(config);
                        removeUpdater();
                        // A successful fetch restarts the retry schedule only if one is already
                        // running, using the newly fetched config.
                        startImmeRetryTask(config, ScheduleType.TYPE_IMMEDIATE);
                    }
                };
                // The task is stored after run() returns; the stored task's isRunning is what
                // later requests check.
                task = new ConfigTask(config, Dispatcher.this, callback);
                task.run();
                updaters.put(appId, task);
                return true;
            }
            return succeed;
        }
    }

    /**
     * Returns true when it creates the ReportConfig. A new one for the main appId first gets the
     * manifest config, then any pending config is applied, so settings from setConfig are applied
     * after the manifest's.
     */
    public boolean createConfigIfAbsent(Context context, String appId) {
        boolean fromCache = false;
        ReportConfig config = configImpls.get(appId);
        if (config == null) {
            config = new ReportConfig(context, appId, urlProvider, this.config, processNameUtils, identifierRegistry, this);
            if (Logger.DEBUG) {
                Logger.debug(TAG, "old config: " + config);
            }
            if (appId.equals(appIdHolder.getAppId())) {
                config.setConfig(appIdHolder.getManifestConfig());
            }
            configImpls.put(appId, config);
            fromCache = true;
        }
        // The pending entry is removed and applied even when the config already existed; setConfig
        // is then called with null if nothing was pending.
        final Config pendingConfig = pendingConfigs.remove(appId);
        config.setConfig(pendingConfig);
        return fromCache;
    }

    /**
     * Called after each automatic report so every ReportConfig records that an automatic report
     * happened.
     */
    private void updateAllConfigs() {
        for (String appId : configImpls.keySet()) {
            final ReportConfig config = configImpls.get(appId);
            if (config != null) {
                config.onAutoReported();
            }
        }
    }

    /**
     * Always registers the network callback on the dispatcher handler. With a config it also adds
     * or removes the screen and battery receivers according to that config's flags.
     */
    private void observeSystemState(final Config config) {
        final boolean result1 = networkObserver.registerNetworkCallback(
                networkCallback, handler);
        if (result1 && Logger.DEBUG) {
            Logger.debug(TAG, "observe network change success");
        }

        if (config != null) {
            // The screen receiver is registered only when reporting is off while the screen is
            // off; its callback only logs the state.
            if (!config.isReportEnableWhenScreenOff()) {
                final boolean result2 = networkObserver.registerScreenReceiver(
                        new DeviceStateObserver.ResultCallback<Boolean>() {
                            @Override
                            public boolean onResult(final Boolean enableEvent) {
                                if (Logger.DEBUG) {
                                    Logger.debug(TAG, "current screenOn: " + enableEvent);
                                }
                                return true;
                            }
                        }
                );
                if (result2 && Logger.DEBUG) {
                    Logger.debug(TAG, "observe screen change success");
                }
            } else {
                final boolean result2 = networkObserver.unregisterScreenReceiver();
                if (result2 && Logger.DEBUG) {
                    Logger.debug(TAG, "unObserve screen change success");
                }
            }

            // The battery receiver is removed only when low-power reporting is on and charging
            // reporting is off; any other combination registers it.
            if (config.isReportEnableWhenLowPower()
                    && !config.isReportEnableWhenBatteryCharging()) {
                final boolean result2 = networkObserver.unregisterBatteryReceiver();
                if (result2 && Logger.DEBUG) {
                    Logger.debug(TAG, "unObserve battery change success");
                }
            } else {
                final boolean result2 = networkObserver.registerBatteryReceiver(
                        new DeviceStateObserver.ResultCallback<DeviceStateObserver.BatteryState>() {
                            @Override
                            public boolean onResult(final DeviceStateObserver.BatteryState battery) {
                                if (Logger.DEBUG) {
                                    Logger.debug(TAG, "current battery info: " + battery);
                                }
                                // For example, health 2 with status 2 and level 60 gives a
                                // 3-minute interval and a type 3 report; level 40 with status 2
                                // gives none. Status 5 at any level also qualifies.
                                if (battery.health == 2) {
                                    long interval = -1;
                                    if (battery.status == 2
                                            && battery.level >= 50) {
                                        interval = TimeUnit.MINUTES.toMillis(3);
                                    } else if (battery.status == 5) {
                                        interval = TimeUnit.MINUTES.toMillis(3);
                                    }
                                    if (interval > 0) {
                                        final boolean checkWifi =
                                                config.isBatteryChargingReportOnlyWifi();
                                        scheduleReport(3, checkWifi,
                                                interval, "battery charging status change");
                                    }
                                }
                                return true;
                            }
                        });

                if (result2 && Logger.DEBUG) {
                    Logger.debug(TAG, "observe battery change success");
                }
            }
        }
    }

    /**
     * Runs on each retry tick through message 24. For each enabled appId it asks dispatchers that
     * are not report-available to retry their immediate uploads, and stops the schedule when none
     * needed it.
     */
    private void retryFailedImmeEvents() {
        // These early returns leave the schedule running, so the next tick tries again.
        if (!NetworkUtils.isNetworkAvailable(-1)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "retry upload imme failed events need to retry cancel !!!, Network is unAvailable!!!!");
            }
            return;
        }

        if (configImpls.isEmpty()) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "upload imme failed events need to retry cancel !!!, mConfigImpls isEmpty!!!!");
            }
            return;
        }
        // Stays true unless some dispatcher needed a retry; disabled appIds and appIds without
        // retry reporting never clear it.
        boolean needStopTimer = true;
        for (String appId : configImpls.keySet()) {
            if (TextUtils.isEmpty(appId)) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "'retry upload failure !!!,appId is null");
                }
                continue;
            }
            final ReportConfig config = configImpls.get(appId);
            if (config.isReportDisabled()) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "upload imme failed events need to retry cancel !!!, Upload is Disable!!!!");
                }
                continue;
            }

            if (!config.isRetryReportEnabled()) {
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "appid = " + appId + "  not open retry report!");
                }
            } else {
                final int[] eventTypes = getEventTypes(appId);
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "appid = " + appId + " open retry report!!!!");
                }
                final SparseArray<DataDispatcher> dataDispatchers = createDispatchers(eventTypes);
                if (dataDispatchers.size() == 0) {
                    continue;
                }
                int size = dataDispatchers.size();
                for (int i = 0; i < size; i++) {
                    final DataDispatcher dataDispatcher = dataDispatchers.valueAt(i);
                    if (dataDispatcher != null) {
                        // A dispatcher whose isReportAvailable is false for the appId gets
                        // retryImmeUpload and keeps the schedule alive.
                        if (!dataDispatcher.isReportAvailable(appId)) {
                            if (Logger.DEBUG) {
                                Logger.debug(TAG, "upload imme failed events:appid:" + appId);
                            }
                            dataDispatcher.retryImmeUpload(appId, processorAccess);
                            needStopTimer = false;
                        }
                    }
                }
            }
        }

        if (needStopTimer) { //没有需要重传的上报时，停止轮询重传
            stopImmeRetrySchedule();
        }
    }

    /**
     * Running means an executor exists and has not been shut down; stopImmeRetrySchedule sets it
     * back to null.
     */
    private boolean isImmeRetryRunning() {
        synchronized (immeLock) {
            return immeRetryExecutor != null && !immeRetryExecutor.isShutdown();
        }
    }

    /**
     * shutdown() keeps the fixed-rate task from running again under the default executor policy.
     * Clearing the field lets the next start create a new executor; retryCount is reset at start,
     * not here.
     */
    private void stopImmeRetrySchedule() {
        synchronized (immeLock) {
            try {
                if (null != immeRetryExecutor) {
                    if (!immeRetryExecutor.isShutdown()) {
                        immeRetryExecutor.shutdown();
                    }
                    immeRetryExecutor = null;
                }
            } catch (Exception e) {
                Logger.error(TAG, "stopImmeEventsRetryReportScheduled exception:" + e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Message 23 clears all object pools and task pools on the dispatcher thread.
     */
    @Override
    public void onLowMemory() {
        Logger.info(TAG, "onLowMemory");
        DispatchMessage.obtain(23).send(handler);
    }

    /**
     * Only levels above 20 are forwarded; message 22 passes the level on to every pool's trim
     * call.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level > 20) {
            Logger.info(TAG, "onTrimMemory level: " + level);
            DispatchMessage.obtain(22).setLevel(level).send(handler);
        }
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    /**
     * Returns null before init, since warnWorker is created in initInner.
     */
    @Override
    public WarnEmitter getWarnEmitter() {
        return warnWorker != null ? warnWorker.getEmitter() : null;
    }

    @Override
    public DataWarnFactory.DataWarn getDataWarn(String appId, int eventType, boolean enabled) {
        return warnWorker.getDataWarn(appContext, appId,
                eventType, enabled);
    }

    @Override
    public DefaultHttpService getHttpService() {
        return httpService;
    }

    /**
     * Refreshes identifiers only when bit 1 is set in the appId's identifier flags: flags 3
     * refreshes, flags 2 does not. An appId without a config has flags 0 and is never refreshed.
     */
    @Override
    public void refreshId(String appId) {
        if (checkContext(appContext, appId)) {
            return;
        }

        boolean result = false;
        int flags = 0;
        final ReportConfig config = configImpls.get(appId);
        if (config != null) {
            flags = config.getIdentifiers();
        }
        if ((flags & 1) != 0) {
            result = identifierRegistry.refreshIdentifiers();
        }
        Logger.info(TAG, "refresh id result: " + result);
    }

    /**
     * Trace ids are always kept by the trace-type dispatcher, whatever events the appId sends.
     */
    @Override
    public void cacheTraceEvent(final String appId, final String traceId, final String source) {
        if (checkAppIdValid(appId, "cacheTraceEvent")) {
            return;
        }

        final DataDispatcher dataDispatcher = getDataDispatcher(Event.EVENT_TYPE_TRACE);
        dataDispatcher.putIdentifier(appId, processorAccess, traceId, source);
    }

    /**
     * Removes the cached trace id from the same trace-type dispatcher that cacheTraceEvent uses.
     */
    @Override
    public void popTraceEvent(final String appId, final String traceId) {
        if (checkAppIdValid(appId, "popTraceEvent")) {
            return;
        }

        final DataDispatcher dataDispatcher = getDataDispatcher(Event.EVENT_TYPE_TRACE);
        dataDispatcher.deleteCache(appId, processorAccess, traceId);
    }

    @Override
    public void setUserTag(String appId, String tag) {
        identifierRegistry.setUserTag(appId, tag);
        Logger.info(TAG, "setUserTag appId: " + appId);
    }

    /**
     * A null callback is dropped after the appId checks pass, with a log only in debug builds.
     */
    @Override
    public void requestCurrentTraceId(String appId, TraceIdCallback callback) {
        if (checkAppIdValid(appId, "requestCurrentTraceId")) {
            return;
        }

        if (callback == null) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "requestCurrentTraceId of callback is null!!!");
            }
            return;
        }
        getDataDispatcher(Event.EVENT_TYPE_TRACE).queryTraceId(appId, processorAccess, callback);
    }

    @Override
    public void requestCurrentPierceParams(String appId, PierceParamsCallback callback) {
        if (checkAppIdValid(appId, "requestCurrentPierceParams")) {
            return;
        }

        if (callback == null) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "requestCurrentPierceParams of callback is null!!!");
            }
            return;
        }
        getDataDispatcher(Event.EVENT_TYPE_TRACE).queryPierceParams(appId, processorAccess, callback);
    }

    /**
     * A dispatcher is created for the appId on first registration; any number of callbacks can
     * then share it.
     */
    @Override
    public void registerCallback(String appId, Callback callback) {
        Logger.info(TAG, "registerCallback enter, appId = " + appId);
        if (checkAppIdEmpty(appId, "registerAppIdCallback")) {
            return;
        }
        CallbackDispatcher mapCallback = callbacks.get(appId);
        if (mapCallback == null) {
            mapCallback = new CallbackDispatcher();
            callbacks.put(appId, mapCallback);
        }

        mapCallback.registerCallback(callback);
    }

    /**
     * A null callback removes the appId's whole dispatcher, so all its callbacks go at once.
     */
    @Override
    public void unregisterCallback(String appId, Callback callback) {
        Logger.info(TAG, "unRegisterCallback enter, appId = " + appId);
        if (checkAppIdEmpty(appId, "unRegisterCallback")) {
            return;
        }
        if (callback == null) {
            callbacks.remove(appId);
        } else {
            final CallbackDispatcher mapCallback = callbacks.get(appId);
            if (mapCallback != null) {
                mapCallback.unregisterCallback(callback);
            }
        }
    }

    /**
     * An initialized appId gets the config at once. Otherwise it is merged into an existing
     * pending config, or stored as a copy rebuilt through its builder; a null config with nothing
     * pending is ignored.
     */
    @Override
    public void setConfig(final String appId, final Config config) {
        final ReportConfig reportConfig = configImpls.get(appId);
        if (reportConfig != null) {
            reportConfig.setConfig(config);
        } else {
            Logger.info(TAG, "setConfig configImpl null");
            final Config pendingConfig = pendingConfigs.get(appId);
            if (pendingConfig != null) {
                pendingConfig.merge(config);
            } else {
                Config newConfig;
                // An AppIdConfig is rebuilt through its own builder; any other config is rebuilt
                // through Config.Builder.
                if (config instanceof AppIdConfig) {
                    newConfig = ((AppIdConfig) config).newBuilder().build();
                } else if (config != null) {
                    newConfig = ((Config.Builder) config.newBuilder()).build();
                } else {
                    return;
                }
                pendingConfigs.put(appId, newConfig);
            }
        }
    }

    /**
     * Picks identifier flags from the appId's own config if it has identifiers, else the main
     * appId's, else the union over all configs. It then clears the bits the appId excludes, tells
     * its callbacks and returns the result.
     */
    @Override
    public int getOwnerIdentifiers(String appId) {
        final String defAppId = appIdHolder.getAppId();
        final ReportConfig defaultConfig = configImpls.get(defAppId);
        final ReportConfig config = configImpls.get(appId);
        final int identifiers;
        int singleIdentifiers = 0;
        if (config != null) {
            singleIdentifiers = config.getExcludedIdentifiers();
        }
        if (config != null && config.hasIdentifiers()) {
            identifiers = config.getIdentifiers();
        } else if (defaultConfig != null && defaultConfig.hasIdentifiers()) {
            identifiers = defaultConfig.getIdentifiers();
            if (Logger.DEBUG) {
                Logger.error(TAG, "appId: " + appId + " not setIdentifiers() or setOverseaIdentifiers(),"
                        + " use main app(" + defAppId +
                        ") identifiers: 0x" + Integer.toHexString(identifiers));
            }
        } else {
            // union of the identifiers of all configured appIds
            int temp = 0;
            try {
                for (ReportConfig c : configImpls.values()) {
                    if (c != null) {
                        temp |= c.getIdentifiers();
                    }
                }
            } catch (Throwable t) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "union of all configs", t);
                } else {
                    StringUtils.logThrowable(t,
                            StringUtils.newBuilder("getOwnerIdentifiers error: "), TAG);
                }
            }
            identifiers = temp;
            if (Logger.DEBUG) {
                Logger.error(TAG, "appId: " + appId + " not setIdentifiers() or setOverseaIdentifiers()," +
                        " use all appId union identifiers: 0x" + Integer.toHexString(identifiers));
            }
        }
        // For example, identifiers 0x7 with excluded 0x2 gives 0x7 & ~0x2 = 0x5.
        final int excludeIdentifiers = identifiers & ~singleIdentifiers;
        getCallbacks(appId).notifyIdentifiers(appId,
                this, excludeIdentifiers, config);
        return excludeIdentifiers;
    }

    /**
     * True as soon as any ReportConfig has identifiers; false when none do or when iteration
     * throws.
     */
    @Override
    public boolean hasAnyIdentifiers() {
        try {
            for (ReportConfig c : configImpls.values()) {
                if (c.hasIdentifiers()) {
                    return true;
                }
            }
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "search any identifiers", t);
            } else {
                StringUtils.logThrowable(t,
                        StringUtils.newBuilder("search any identifiers throwable: "), TAG);
            }
        }
        return false;
    }

    /**
     * Never returns null: a missing entry is replaced by a new dispatcher that is also stored, and
     * map errors are logged, not thrown.
     */
    private CallbackDispatcher getCallbacks(final String appId) {
        CallbackDispatcher mapCallback;
        try {
            mapCallback = callbacks.get(appId);
        } catch (Exception e) {
            mapCallback = null;
            Logger.error(TAG, "getCallbacks Exception:", e);
        }

        if (mapCallback == null) {
            mapCallback = new CallbackDispatcher();
            try {
                callbacks.put(appId, mapCallback);
            } catch (Exception e) {
                Logger.error(TAG, "putCallbacks Exception:", e);
            }
        }

        return mapCallback;
    }

    @Override
    public IdentifierRegistry getIdentifierRegistry() {
        return identifierRegistry;
    }

    /**
     * Returns null for an appId that never had an interceptor added.
     */
    @Override
    public List<Interceptor> getInterceptors(String appId) {
        return interceptors.get(appId);
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }

    @Override
    public ProcessNameUtils getProcessNameUtils() {
        return processNameUtils;
    }

    /**
     * Removing the last interceptor leaves an empty list in the map.
     */
    @Override
    public void removeInterceptor(final String appId, final Interceptor interceptor) {
        if (interceptors.containsKey(appId)
                && interceptors.get(appId) != null) {
            Logger.info(TAG, "appId[" + appId + "] remove interceptor: "
                    + (Logger.DEBUG ? interceptor : ""));
            interceptors.get(appId).remove(interceptor);
        }
    }

    /**
     * The list for an appId is created on first add and kept afterwards.
     */
    @Override
    public void addInterceptor(final String appId, final Interceptor interceptor) {
        if (!interceptors.containsKey(appId)) {
            interceptors.put(appId, new CopyOnWriteArrayList<Interceptor>());
        }
        Logger.info(TAG, "appId[" + appId + "] add interceptor: "
                + (Logger.DEBUG ? interceptor : ""));
        interceptors.get(appId).add(interceptor);
    }

    /**
     * Only dispatchers already created are flushed; an empty appId does nothing.
     */
    @Override
    public void flush(String appId) {
        Logger.info(TAG, "flush data to database for appId:" + appId);
        if (!TextUtils.isEmpty(appId)) {
            final int size = dataDispatchers.size();
            for (int i = 0; i < size; i++) {
                final DataDispatcher dataDispatcher = dataDispatchers.valueAt(i);
                if (dataDispatcher != null) {
                    dataDispatcher.flush(appId);
                }
            }
        }
    }

    @Override
    public Looper getDispatchLooper() {
        return handler.getLooper();
    }

    @Override
    public Looper getExtraWorkLooper() {
        return extraWorkLooper;
    }

    @Override
    public String getMainAppId() {
        return appIdHolder.getAppId();
    }

    @Override
    public TaskPools getTaskPools() {
        return taskPools;
    }

    /**
     * The identifier is stored before the debug check, so it is kept even when the check throws.
     * Before init, initInner picks it up, because identifierRegistry does not exist yet.
     */
    @Override
    public void setExternalIdentifier(ExternalIdentifier identifier) {
        Logger.info(TAG, "setExternalIdentifier");
        externalIdentifier = identifier;
        checkIdentifier(identifier);
        if (identifierRegistry != null) {
            identifierRegistry.setExternalIdentifier(externalIdentifier);
        }
    }

    @Override
    public boolean isAppForeground() {
        // appLifecycle is created in initInner, so this needs init to have run.
        return appLifecycle.isForeground();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The first non-null config is stored rebuilt through its builder, and later calls merge into
     * it. A null first call leaves config null. The result is applied to every ReportConfig and to
     * identifierRegistry, and the state observers are set up again once init has created
     * networkObserver.
     */
    @Override
    public void setGlobalConfig(final Config config) {
        if (this.config != null) {
            this.config.merge(config);
        } else if (config instanceof GlobalConfig) {
            this.config = ((GlobalConfig) config).newBuilder().build();
        } else if (config != null) {
            this.config = ((Config.Builder) config.newBuilder()).build();
        }
        for (ReportConfig impl : configImpls.values()) {
            impl.applyGlobalConfig(appContext, this.config);
        }
        if (identifierRegistry != null) {
            identifierRegistry.applyGlobalConfig(appContext, this.config);
        }
        if (networkObserver != null) {
            observeSystemState(this.config);
        }
        if (Logger.DEBUG) {
            Logger.info(TAG, "setGlobalConfig: " + config);
        } else {
            final StringBuilder sb = StringUtils.newBuilder("setGlobalConfig, simple: ");
            sb.append(config == null ? "null" : config.simpleInfo());
            Logger.info(TAG, sb.toString());
        }
    }

    /**
     * Used both as the retry request type for startImmeRetryTask and compared against report types
     * in reportAllApps.
     */
    public static final class ScheduleType {
        public static final int TYPE_NORMAL = 1;
        public static final int TYPE_IMMEDIATE = 2;
    }

    public static final class ReportState {
        public static final int STATE_IDLE = 0;
        public static final int STATE_RUNNING = 1;
        public static final int STATE_DONE = 2;
        public static final int STATE_FAILED = 3;
    }

    /**
     * Runs each queued DispatchMessage on the dispatcher thread: types 1 to 5 may run before init,
     * every higher type needs it, and every message is recycled after handling.
     */
    public class DispatcherHandler extends BaseHandler<DispatchMessage> {

        public DispatcherHandler(Looper looper) {
            super(looper);
        }

        private String resolveAppId(final DispatchMessage msg) {
            final String appId = msg.getAppId();
            return "@none@".equals(appId) && appIdHolder != null ?
                    appIdHolder.getAppId() : appId;
        }

        @Override
        public boolean handleMessage(final int type, final DispatchMessage msg) {
            // every message above 5 needs a finished init()
            if (type > 5 && checkInitialized(type, "handleMessage:" + type)) {
                return false;
            }
            boolean processResult = true;
            switch (type) {
                case 1: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.registerCallback(appId, msg.getCallback());
                    break;
                }
                case 2:
                    Dispatcher.this.setGlobalConfig(msg.getConfig());
                    break;
                case 3: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.setConfig(appId, msg.getConfig());
                    break;
                }
                case 4:
                    Dispatcher.this.setExternalIdentifier(msg.getExternalIdentifier());
                    break;
                case 5: {
                    // The private key travels in the message extra; a non-String extra means no
                    // key.
                    final String privateKey = msg.getExtra() instanceof String ? (String) msg.getExtra() : null;
                    initWithVersion(msg.getContext(), msg.getAppId(), msg.getVersion(),
                            msg.isExplicitAppId(), privateKey);
                    break;
                }
                case 6: {
                    final String appId = resolveAppId(msg);
                    final int requestId = msg.getRequestId();
                    final List<Event> events = msg.getEvents();
                    if (events != null) {
                        // Each event is tagged with the request id before validation, so rejected
                        // events are tagged too.
                        for (Event event : events) {
                            EventUtils.setOriginType(event, requestId);
                        }
                    }
                    Dispatcher.this.onEvent(appId, events);
                    break;
                }
                case 7: {
                    final String appId = resolveAppId(msg);
                    final int eventType = msg.getEventType();
                    // -1 means every event type for the appId; any other value uploads only that
                    // type.
                    if (eventType == -1) {
                        Dispatcher.this.manualReport(appId);
                    } else {
                        final int[] eventTypes = {eventType};
                        Dispatcher.this.manualReport(appId, eventTypes);
                    }
                    break;
                }
                case 8:
                case 18: {
                    final int reportType = msg.getReportType();
                    // Messages 8 and 18 report every appId and then mark each config as
                    // auto-reported, but only after some batch has been accepted.
                    if (hasReported) {
                        reportAllApps(reportType);
                        updateAllConfigs();
                    } else {
                        Logger.warn(TAG, "auto report failed!!! type: " + reportType
                                + ", the processedEvent is false.");
                    }
                    break;
                }
                case 9: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.requestCurrentPierceParams(appId, msg.getPierceParamsCallback());
                    break;
                }
                case 10: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.refreshId(appId);
                    break;
                }
                case 11: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.setUserTag(appId, msg.getUserTag());
                    break;
                }
                case 12: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.requestCurrentTraceId(appId, msg.getTraceIdCallback());
                    break;
                }
                case 13: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.cacheTraceEvent(appId, msg.getTraceId(), msg.getSource());
                    break;
                }
                case 14: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.popTraceEvent(appId, msg.getTraceId());
                    break;
                }
                case 15: {
                    if (Logger.DEBUG) {
                        Logger.debug(TAG, "app enter background");
                    }
                    for (int i = 0; i < dataDispatchers.size(); i++) {
                        DataDispatcher dataDispatcher = dataDispatchers.valueAt(i);
                        // Message 15 comes from onAppPause and flushes every dispatcher, not just
                        // one appId's data.
                        dataDispatcher.flushAll();
                    }
                    break;
                }
                case 16: {
                    final String appId = resolveAppId(msg);
                    final com.vivo.analytics.Callback callback = msg.getCallback();
                    Dispatcher.this.unregisterCallback(appId, callback);
                    break;
                }
                case 17: {
                    final String appId = resolveAppId(msg);
                    Dispatcher.this.flush(appId);
                    break;
                }
                case 19: {
                    final String realAppId = resolveAppId(msg);
                    final Interceptor interceptor = msg.getInterceptor();
                    Dispatcher.this.addInterceptor(realAppId, interceptor);
                    break;
                }
                case 20: {
                    final String realAppId = resolveAppId(msg);
                    final Interceptor interceptor = msg.getInterceptor();
                    Dispatcher.this.removeInterceptor(realAppId, interceptor);
                    break;
                }
                case 21: {
                    final String realAppId = resolveAppId(msg);
                    final String appVer = msg.getVersion();
                    final Context context = msg.getContext();
                    // The config is looked up under the resolved appId; message 21 is sent only
                    // after initAppIdDetail has created it.
                    final ReportConfig config = configImpls.get(realAppId);
                    warnWorker.getInitWarn(context, realAppId, appVer, config.getWarnSetting())
                            .addSuccess().commit();
                    break;
                }
                case 22: {
                    final int level = msg.getLevel();
                    // The same trim level is passed to every pool, which shrinks them on the
                    // dispatcher thread.
                    taskPools.setPoolSize(level);
                    DispatchMessage.trimPool(level);
                    ReportMessage.trimPool(level);
                    EventEntity.trimPool(level);
                    StoredRecord.trimPool(level);
                    EventSegment.trimPool(level);
                    TaskChain.setPoolSize(level);
                    break;
                }
                case 23: {
                    taskPools.clearAll();
                    DispatchMessage.clearPool();
                    ReportMessage.clearPool();
                    EventEntity.clearPool();
                    StoredRecord.clearPool();
                    EventSegment.clearPool();
                    TaskChain.clearPool();
                    break;
                }
                case 24: {
                    retryFailedImmeEvents();
                    break;
                }
                case 25: {
                    // The appId is used as given, without "@none@" resolution, and the message
                    // reports false after the forced update.
                    final String realAppId = msg.getAppId();
                    updateConfig(realAppId, true);
                    processResult = false;
                    break;
                }
                default:
                    processResult = false;
                    break;
            }

            // Every handled message goes back to its pool here, so no branch may keep msg after
            // the switch.
            if (msg != null) {
                msg.recycle();
            }

            return processResult;
        }

        @Override
        public String getThreadName() {
            return "DispatcherHandler";
        }
    }
}
