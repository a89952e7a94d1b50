/*
 * Resolves the device and advertising identifiers that analytics attaches to events, and caches
 * them in memory and in persisted preferences. IdentifierHelper builds one IdentifierSet, which
 * holds an IdentifierCache per identifier type, each wrapping an IdentifierSource that first asks
 * IdentifierReader for an externally supplied value and otherwise falls back to the provider
 * chosen by IdentifierFactory or to IdentifierUtils. IdentifierCache throttles real lookups to one
 * per five seconds and stops after a retry budget, while IdentifierStore keeps the last good OAID,
 * VAID, AAID, UDID, GUID and GAID so a failed lookup can reuse them. GaidCache feeds GAID lookups
 * into the store through refresh(), and intercept() and selectIdentifier() decide from these
 * caches whether a usable identifier exists.
 */
package com.vivo.analytics.core.params.identifier;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.analytics.internal.task.BaseFetchTask;
import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.DebugConfig;
import com.vivo.analytics.a.cache.PreferenceCache;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.config.Identifier;
import com.vivo.analytics.core.utils.CommonUtils;
import com.vivo.analytics.core.utils.DeviceProperties;
import com.vivo.analytics.core.utils.DeviceUtil;
import com.vivo.analytics.core.utils.IdentifierUtils;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.core.utils.VersionUtil;

import java.util.concurrent.TimeUnit;

public final class IdentifierHelper implements IdentifierProvider, Identifier {
    /**
     * Read by every source's value() when it calls IdentifierReader, so a new Config passed to
     * setConfig affects only lookups that run after it; values already cached stay until their
     * source reports them invalid.
     */
    public Config config;
    /**
     * Used both as the GAID fetch timeout in GaidCache and as the timeout handed to
     * IdentifierFactory when the provider is created.
     */
    public final int timeoutSeconds;
    public boolean updated;
    public final boolean debuggable;
    public final ProcessNameUtils processNameUtils;
    public final Context context;
    public IdentifierStore storage;
    /**
     * Passed to IdentifierReader on each real lookup; a value obtained from it takes precedence
     * over the provider and device fallbacks in every source except serial number and GAID.
     */
    public ExternalIdentifier externalIdentifier;
    /**
     * Created once in initLookups and never replaced, so all callers share the same per-identifier
     * caches, throttle timers and retry counters.
     */
    public IdentifierSet lookup;
    /**
     * Holds the GAID lookup state that refresh() consults; it is only touched from refresh(),
     * which is synchronized on this helper, so its plain fields need no further locking.
     */
    public final GaidCache gaidCache;

    public static final String LOG_TAG = "Identifiers";

    /**
     * Builds the store before the IdentifierSet because the sources read and write storage on
     * their first lookup; the IdentifierSet constructor also creates and initialises the provider,
     * so this is where the provider is chosen.
     */
    private void initLookups(Context context, int timeoutSeconds) {
        storage = new IdentifierStore(context, processNameUtils);
        lookup = new IdentifierSet(context, timeoutSeconds);
    }

    public IdentifierHelper(Context context, Config config, ProcessNameUtils processNameUtils, int timeoutSeconds, ExternalIdentifier externalIdentifier) {
        this.context = context;
        // Only when the app is debuggable do getGaid and isGaidLimited refresh the GAID cache
        // before reading.
        debuggable = VersionUtil.isDebuggable(context);
        this.timeoutSeconds = timeoutSeconds;
        gaidCache = new GaidCache();
        this.processNameUtils = processNameUtils;
        this.config = config;
        this.externalIdentifier = externalIdentifier;
        // Must run after processNameUtils is assigned, since IdentifierStore is built from it. A
        // null processNameUtils gives an empty process suffix.
        initLookups(context, timeoutSeconds);
    }

    /**
     * Pulls the current GAID result from GaidCache and, when there is one, copies its value and
     * limited flag into the in-memory store without committing. Returns whether a result was
     * available; false also means the store was left as it was.
     */
    private synchronized boolean refresh() {
        GaidLoader.GaidInfo identInfo = gaidCache.getCachedResult();
        if (identInfo != null) {
            storage.setGaidValue(identInfo.getGaid())
                    .setGaidLimited(identInfo.isLimited());
        }
        return identInfo != null;
    }

    private boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    // Caches the GAID lookup for an hour, retrying a failed lookup at most twice
    public final class GaidCache {
        /**
         * With cacheDurationMs at one hour and maxRetries at 2, a failed lookup is retried on the
         * next two calls, after which null is returned without a lookup until an hour has passed
         * since the last attempt.
         */
        public final long cacheDurationMs = TimeUnit.HOURS.toMillis(1);
        public GaidLoader.GaidInfo cachedResult = null;
        public long lastRefreshTime = 0;
        public final int maxRetries = 2;
        public int failureCount = 0;

        public GaidCache() {
        }

        /**
         * Returns null with no lookup at all when DebugConfig.isEnabled() is false, so in that
         * mode refresh() never changes the stored GAID.
         */
        public GaidLoader.GaidInfo getCachedResult() {
            if (!DebugConfig.isEnabled()) return null;
            long now = SystemClock.elapsedRealtime();
            // Example: first call with lastRefreshTime 0 always fetches; if that yields null,
            // failureCount becomes 1 and the next call fetches again; a second null makes
            // failureCount 2, so later calls within the hour return the cached null. A success
            // resets failureCount to 0 and is then reused for an hour.
            boolean shouldRefresh =
                    lastRefreshTime <= 0 ||
                            Math.abs(now - lastRefreshTime) > cacheDurationMs ||
                            (cachedResult == null && failureCount < maxRetries);

            if (shouldRefresh) {
                // The load runs through a BaseFetchTask whose timeout is timeoutSeconds converted
                // to milliseconds; its result, null included, becomes the cached result.
                GaidLoader.GaidInfo newResult = new BaseFetchTask<GaidLoader.GaidInfo>("v-vivo-data-gaid") {
                    @Override
                    public long getTimeoutMillis() {
                        return TimeUnit.SECONDS.toMillis(timeoutSeconds);
                    }

                    @Override
                    public GaidLoader.GaidInfo onCall() {
                        return GaidLoader.load(context);
                    }
                }.call();
                cachedResult = newResult;
                // The timestamp is updated on failure as well as success, so the one-hour window
                // is measured from the last attempt, not the last success.
                lastRefreshTime = now;
                if (newResult != null) {
                    failureCount = 0;
                } else {
                    failureCount++;
                }
            }
            return cachedResult;
        }
    }

    /**
     * Delegates to selectIdentifier, which may trigger real, throttled lookups for each requested
     * type it checks.
     */
    public int queryIdentifier(int identifiers, boolean isAAID) {
        return lookup.selectIdentifier(identifiers, isAAID);
    }

    public String getDeviceId() {
        // Device id is not persisted, so after a failed lookup it stays empty and fetch keeps
        // retrying within the throttle and retry limits.
        return lookup.getDeviceIdField().fetch();
    }

    public String getFallbackId(boolean isAAID) {
        // When DeviceUtil.isTablet() is true the isAAID argument is ignored and the default id for
        // false is always returned.
        return !DeviceUtil.isTablet() ? IdentifierUtils.getDefaultId(isAAID) : IdentifierUtils.getDefaultId(false);
    }

    public void setConfig(Config c) {
        this.config = c;
    }

    public void setExternalIdentifier(ExternalIdentifier mIdentifier) {
        externalIdentifier = mIdentifier;
    }

    /**
     * Holds one IdentifierCache per identifier type, tagged with the bit used in the flags masks:
     * primary and secondary IMEI 1, device id 2, AAID 8, OAID 16, VAID 32, UDID 64, GAID 128, GUID
     * 256, serial number 512.
     */
    public final class IdentifierSet {
        public final IdentifierProvider delegate;

        public IdentifierSet(Context context, int timeoutSeconds) {
            // The provider is created and initialised here, when IdentifierHelper runs
            // initLookups, so provider detection happens once per helper; isAvailable later asks
            // the same instance.
            delegate = IdentifierFactory.createIdentifier(context, timeoutSeconds);
            delegate.init(context);
        }

        public boolean isGaidLimited() {
            // Reads only the stored flag, which changes only when refresh() copies a GAID result
            // in.
            return storage.isGaidLimited();
        }

        public boolean isAvailable() {
            return delegate.isSupported();
        }

        /**
         * On phones, valid only while the cached value is non-empty and differs from the default
         * id for true. The getImei fallback does not set resolved. On tablets, validity is
         * the resolved flag, which the default-id fallback sets, so tablets stop looking after the
         * first call.
         */
        public final IdentifierCache primaryField = new IdentifierCache(1, new IdentifierSource() {
            // Both this value and resolved are read and written under primaryField.lock, so
            // isValid never sees a value written without its matching flag.
            public volatile String cachedValue = "";
            public boolean resolved = false;

            @Override
            public boolean isValid() {
                synchronized (primaryField.lock) {
                    if (!DeviceUtil.isTablet()) {
                        return !TextUtils.isEmpty(cachedValue)
                                && !cachedValue.equals(IdentifierUtils.getDefaultId(true));
                    }
                    return resolved;
                }
            }

            @Override
            public String value() {
                // The external read happens before taking the lock so a slow reader does not block
                // isValid callers on the same cache.
                String externalImei = IdentifierReader.getImei(externalIdentifier, config, checkIdentifierSupport(context));
                synchronized (primaryField.lock) {
                    if (!TextUtils.isEmpty(externalImei)) {
                        cachedValue = externalImei;
                        resolved = true;
                    } else {
                        if (!DeviceUtil.isTablet()) {
                            // On phones resolved stays false, so validity depends solely on the
                            // returned IMEI being non-empty and different from the default id for
                            // true.
                            cachedValue = IdentifierUtils.getImei(context, true);
                        } else {
                            cachedValue = IdentifierUtils.getDefaultId(false);
                            resolved = true;
                        }
                    }
                    return cachedValue;
                }
            }
        });

        /**
         * Same scheme as primaryField but compared against and reading with the false variants;
         * getImei and the secondary branch of selectIdentifier read this cache. Its type is also
         * 1, so both IMEI caches answer to the same flag bit.
         */
        public final IdentifierCache secondaryField = new IdentifierCache(1, new IdentifierSource() {
            public volatile String cachedValue = "";
            public boolean resolved = false;

            @Override
            public boolean isValid() {
                synchronized (secondaryField.lock) {
                    if (!DeviceUtil.isTablet()) {
                        return !TextUtils.isEmpty(cachedValue)
                                && !cachedValue.equals(IdentifierUtils.getDefaultId(false));
                    }
                    return resolved;
                }
            }

            @Override
            public String value() {
                String externalImei = IdentifierReader.getImei(externalIdentifier, config, checkIdentifierSupport(context));
                synchronized (secondaryField.lock) {
                    if (!TextUtils.isEmpty(externalImei)) {
                        cachedValue = externalImei;
                        resolved = true;
                    } else {
                        if (!DeviceUtil.isTablet()) {
                            cachedValue = IdentifierUtils.getImei(context, false);
                        } else {
                            cachedValue = IdentifierUtils.getDefaultId(false);
                            resolved = true;
                        }
                    }
                    return cachedValue;
                }
            }
        });

        /**
         * Validity is simply a non-empty value from DeviceProperties; with no persisted copy, an
         * empty serial number is looked up again on each permitted fetch.
         */
        public final IdentifierCache serialNumberField = new IdentifierCache(512, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                cachedValue = DeviceProperties.getSerialNumber();
                return cachedValue;
            }
        });

        public final IdentifierCache deviceIdField = new IdentifierCache(2, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                // External device id first; an empty result falls back to
                // IdentifierUtils.getDeviceId, and whatever that returns, empty included, becomes
                // the cached value.
                String vivoDeviceId = IdentifierReader.getDeviceId(externalIdentifier, config, checkIdentifierSupport(context));
                cachedValue = TextUtils.isEmpty(vivoDeviceId)
                        ? IdentifierUtils.getDeviceId(context)
                        : vivoDeviceId;
                return cachedValue;
            }
        });

        public final IdentifierCache oaidField = new IdentifierCache(16, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                // External OAID first; if empty, the provider's OAID is used.
                String vivoOaid = IdentifierReader.getOaid(externalIdentifier, config, checkIdentifierSupport(context));
                if (!TextUtils.isEmpty(vivoOaid)) {
                    cachedValue = vivoOaid;
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "External oaid:" + vivoOaid);
                    }
                } else {
                    cachedValue = delegate.getOAID();
                }
                // A non-empty new value is committed only when it differs from the stored one,
                // avoiding a write on every lookup. An empty new value is replaced by the stored
                // one, so once any OAID has been stored this source reports valid and fetch stops
                // looking it up.
                String oldValue = storage.getOaidValue();
                if (!TextUtils.isEmpty(cachedValue)) {
                    if (!cachedValue.equals(oldValue)) {
                        storage.setOaidValue(cachedValue).commit();
                    }
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "real oaid:" + cachedValue + ", old:" + oldValue);
                    }
                } else {
                    cachedValue = oldValue;
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "use old oaid:" + oldValue);
                    }
                }
                return cachedValue;
            }
        });

        /**
         * Same resolve, persist and fall-back-to-stored sequence as oaidField, using the external
         * AAID, then the provider's AAID, and the stored aaid value.
         */
        public final IdentifierCache aaidField = new IdentifierCache(8, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                String vivoAaid = IdentifierReader.getAaid(externalIdentifier, config, checkIdentifierSupport(context));
                cachedValue = TextUtils.isEmpty(vivoAaid) ? delegate.getAAID() : vivoAaid;
                String oldValue = storage.getAaidValue();
                if (!TextUtils.isEmpty(cachedValue)) {
                    if (!cachedValue.equals(oldValue)) {
                        storage.setAaidValue(cachedValue).commit();
                    }
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "real aaid:" + cachedValue + ", old:" + oldValue);
                    }
                } else {
                    cachedValue = oldValue;
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "use old aaid:" + oldValue);
                    }
                }
                return cachedValue;
            }
        });

        /**
         * Same sequence as oaidField for VAID: external value, then provider, persisted when
         * changed, stored value reused when both are empty.
         */
        public final IdentifierCache vaidField = new IdentifierCache(32, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                String vivoVaid = IdentifierReader.getVaid(externalIdentifier, config, checkIdentifierSupport(context));
                cachedValue = TextUtils.isEmpty(vivoVaid) ? delegate.getVAID() : vivoVaid;
                String oldValue = storage.getVaidValue();
                if (!TextUtils.isEmpty(cachedValue)) {
                    if (!cachedValue.equals(oldValue)) {
                        storage.setVaidValue(cachedValue).commit();
                    }
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "real vaid:" + cachedValue + ", old:" + oldValue);
                    }
                } else {
                    cachedValue = oldValue;
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "use old vaid:" + oldValue);
                    }
                }
                return cachedValue;
            }
        });

        /**
         * Same sequence as oaidField for UDID, persisting to and falling back on the stored udid
         * value.
         */
        public final IdentifierCache udidField = new IdentifierCache(64, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                String vivoUdid = IdentifierReader.getUdid(externalIdentifier, config, checkIdentifierSupport(context));
                cachedValue = TextUtils.isEmpty(vivoUdid) ? delegate.getUDID() : vivoUdid;
                String oldValue = storage.getUdidValue();
                if (!TextUtils.isEmpty(cachedValue)) {
                    if (!cachedValue.equals(oldValue)) {
                        storage.setUdidValue(cachedValue).commit();
                    }
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "real udid:" + cachedValue + ", old:" + oldValue);
                    }
                } else {
                    cachedValue = oldValue;
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "use old udid:" + oldValue);
                    }
                }
                return cachedValue;
            }
        });

        /**
         * Same sequence as oaidField for GUID, persisting to and falling back on the stored guid
         * value.
         */
        public final IdentifierCache guidField = new IdentifierCache(256, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                String vivoGuid = IdentifierReader.getGuid(externalIdentifier, config, checkIdentifierSupport(context));
                cachedValue = TextUtils.isEmpty(vivoGuid) ? delegate.getGUID() : vivoGuid;
                String oldValue = storage.getGuidValue();
                if (!TextUtils.isEmpty(cachedValue)) {
                    if (!cachedValue.equals(oldValue)) {
                        storage.setGuidValue(cachedValue).commit();
                    }
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "real guid:" + cachedValue + ", old:" + oldValue);
                    }
                } else {
                    cachedValue = oldValue;
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "use old guid:" + oldValue);
                    }
                }
                return cachedValue;
            }
        });

        /**
         * Unlike the other advertising ids, GAID never comes from IdentifierReader; it comes only
         * from GaidCache through refresh(), which writes the store, and this source then reads the
         * store back.
         */
        public final IdentifierCache gaidField = new IdentifierCache(128, new IdentifierSource() {
            public volatile String cachedValue = "";

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(cachedValue);
            }

            @Override
            public String value() {
                // The previous in-memory value is kept so the commit below happens only when the
                // stored GAID has changed; refresh() sets the value but never commits it.
                String previousGaid = cachedValue;
                refresh();
                cachedValue = storage.getGaidValue();
                if (!TextUtils.isEmpty(cachedValue) && !cachedValue.equals(previousGaid)) {
                    storage.commit();
                }
                return cachedValue;
            }
        });

        public IdentifierCache getAaidField() {
            return aaidField;
        }

        public IdentifierCache getDeviceIdField() {
            return deviceIdField;
        }

        public IdentifierCache getGaidField() {
            return gaidField;
        }

        public IdentifierCache getPrimaryField() {
            return primaryField;
        }

        public IdentifierCache getOaidField() {
            return oaidField;
        }

        public IdentifierCache getSecondaryField() {
            return secondaryField;
        }

        public IdentifierCache getUdidField() {
            return udidField;
        }

        public IdentifierCache getGuidField() {
            return guidField;
        }

        public IdentifierCache getVaidField() {
            return vaidField;
        }

        public IdentifierCache getSerialNumberField() {
            return serialNumberField;
        }

        // Returns the type of the first requested identifier that resolves to a valid value, or 0
        public int selectIdentifier(int flags, boolean isAAID) {
            IdentifierCache selected;

            // Checks the requested types in a fixed priority order and returns the first that ends
            // up valid after a fetch. Example, isAAID false and flags 48 (OAID and VAID): VAID is
            // fetched first; if it is empty, serial (512) and secondary (1) are not requested, so
            // OAID is tried and 16 is returned if valid, otherwise 0. Secondary is skipped
            // entirely when DeviceUtil.isTablet() is true.
            if (isAAID) {
                if ((gaidField.type & flags) != 0 && gaidField.fetchIfReady().hasValidSource()) {
                    selected = gaidField;
                } else if ((serialNumberField.type & flags) != 0 && serialNumberField.fetchIfReady().hasValidSource()) {
                    selected = serialNumberField;
                } else if ((secondaryField.type & flags) != 0 && !DeviceUtil.isTablet()
                        && secondaryField.fetchIfReady().hasValidSource()) {
                    selected = secondaryField;
                } else if ((guidField.type & flags) != 0 && guidField.fetchIfReady().hasValidSource()) {
                    selected = guidField;
                } else {
                    return 0;
                }
            } else {
                // Unrequested types are never fetched because the bit test comes before
                // fetchIfReady in each condition.
                if ((vaidField.type & flags) != 0 && vaidField.fetchIfReady().hasValidSource()) {
                    selected = vaidField;
                } else if ((serialNumberField.type & flags) != 0 && serialNumberField.fetchIfReady().hasValidSource()) {
                    selected = serialNumberField;
                } else if ((secondaryField.type & flags) != 0 && !DeviceUtil.isTablet()
                        && secondaryField.fetchIfReady().hasValidSource()) {
                    selected = secondaryField;
                } else if ((oaidField.type & flags) != 0 && oaidField.fetchIfReady().hasValidSource()) {
                    selected = oaidField;
                } else if ((aaidField.type & flags) != 0 && aaidField.fetchIfReady().hasValidSource()) {
                    selected = aaidField;
                } else if ((udidField.type & flags) != 0 && udidField.fetchIfReady().hasValidSource()) {
                    selected = udidField;
                } else {
                    return 0;
                }
            }

            // Returns the cache's type bit, so a valid secondary IMEI yields 1, the same value a
            // primary IMEI would give.
            return selected.type;
        }
    }

    /**
     * Values are loaded once at construction. The setters change memory only, and commit writes
     * them out. Identifier strings are stored encrypted, but gaidLimited is not.
     */
    @DbTable("identifier_ids")
    public static class IdentifierStore extends PreferenceCache {
        /**
         * The store is keyed by the process suffix, so each process gets its own set of persisted
         * identifiers; with a null processNameUtils the suffix is empty.
         */
        public IdentifierStore(Context context, ProcessNameUtils processNameUtils) {
            super(context,
                    processNameUtils == null ? "" : processNameUtils.getProcessSuffix(),
                    "",
                    2);
            // Loads every ConfigKey field from persistent storage before any source reads it, so
            // the fall-back-to-stored branches see earlier values from the first call.
            loadAll(true);
        }

        @ConfigKey(value = "oaid", encrypt = true)
        public String oaidValue = "";

        @ConfigKey(value = "vaid", encrypt = true)
        public String vaidValue = "";

        @ConfigKey(value = "aaid", encrypt = true)
        public String aaidValue = "";

        @ConfigKey(value = "udid", encrypt = true)
        public String udidValue = "";

        @ConfigKey(value = "guid", encrypt = true)
        public String guidValue = "";

        @ConfigKey(value = "gaid", encrypt = true)
        public String gaidValue = "";

        /**
         * Only refresh() updates this flag, and it is persisted only when a later commit runs,
         * which in this code happens from gaidField when the GAID value changed.
         */
        @ConfigKey(value = "gaid_limited")
        public boolean gaidLimited = false;

        public String getGaidValue() {
            return gaidValue;
        }

        public String getGuidValue() {
            return guidValue;
        }

        public String getAaidValue() {
            return aaidValue;
        }

        public String getOaidValue() {
            return oaidValue;
        }

        public IdentifierStore setOaidValue(String oaidValue) {
            this.oaidValue = oaidValue;
            return this;
        }

        public IdentifierStore setVaidValue(String vaidValue) {
            this.vaidValue = vaidValue;
            return this;
        }

        public IdentifierStore setGuidValue(String guidValue) {
            this.guidValue = guidValue;
            return this;
        }

        public IdentifierStore setGaidValue(String gaidValue) {
            this.gaidValue = gaidValue;
            return this;
        }

        public IdentifierStore setAaidValue(String aaidValue) {
            this.aaidValue = aaidValue;
            return this;
        }

        public IdentifierStore setUdidValue(String udidValue) {
            this.udidValue = udidValue;
            return this;
        }

        public String getUdidValue() {
            return udidValue;
        }

        public String getVaidValue() {
            return vaidValue;
        }

        public boolean isGaidLimited() {
            return gaidLimited;
        }

        public IdentifierStore setGaidLimited(boolean gaidLimited) {
            this.gaidLimited = gaidLimited;
            return this;
        }
    }

    /**
     * isValid decides whether IdentifierCache.fetch can return its cached value without calling
     * value(), so each implementation must report valid only for a value it is willing to keep.
     */
    public interface IdentifierSource {
        String value();

        boolean isValid();
    }

    /**
     * Returns true only when no requested identifier has a valid value and at least one requested
     * one still has retries left. Example: identifiers 16 with a supported provider, empty OAID
     * and retryCount 3 gives enabled false and disabled true AND false, so the result is true.
     * Requested bits this method does not check, such as 2, leave disabled true and give false.
     */
    public boolean intercept(int identifiers) {
        boolean enabled = false;
        boolean disabled = true;

        // MASK_NONE - no interception
        if (identifiers == 0) {
            if (Logger.DEBUG) {
                Logger.debug(LOG_TAG, "MASK_NONE don't intercept");
            }
            return false;
        }

        if (hasFlag(identifiers, 1)) {
            IdentifierCache field = lookup.getPrimaryField();
            // Checking bit 1 assigns disabled outright instead of combining it, so the primary
            // IMEI's retry state sets the starting value the other checks are combined with.
            enabled = field.fetchIfReady().hasValidSource();
            disabled = field.isRetryLimitReached();
        }

        // When the provider is unsupported, the GAID, GUID, VAID, OAID and AAID bits are ignored,
        // so a request for only those types never intercepts.
        if (isSupported()) {
            // GAID
            if (hasFlag(identifiers, 128)) {
                IdentifierCache field = lookup.getGaidField();
                enabled = enabled || field.fetchIfReady().hasValidSource();
                // disabled stays true only if every checked identifier has used up its retries;
                // one field with retries left makes it false.
                disabled &= field.isRetryLimitReached();
            }

            // GUID
            if (hasFlag(identifiers, 256)) {
                IdentifierCache field = lookup.getGuidField();
                enabled = enabled || field.fetchIfReady().hasValidSource();
                disabled &= field.isRetryLimitReached();
            }

            // VAID
            if (hasFlag(identifiers, 32)) {
                IdentifierCache field = lookup.getVaidField();
                enabled = enabled || field.fetchIfReady().hasValidSource();
                disabled &= field.isRetryLimitReached();
            }

            // OAID
            if (hasFlag(identifiers, 16)) {
                IdentifierCache field = lookup.getOaidField();
                enabled = enabled || field.fetchIfReady().hasValidSource();
                disabled &= field.isRetryLimitReached();
            }

            // AAID
            if (hasFlag(identifiers, 8)) {
                IdentifierCache field = lookup.getAaidField();
                enabled = enabled || field.fetchIfReady().hasValidSource();
                disabled &= field.isRetryLimitReached();
            }
        }

        boolean shouldIntercept = !enabled && !disabled;

        if (Logger.DEBUG) {
            Logger.debug(LOG_TAG, "intercept() identifiers: " + identifiers
                    + ", enable: " + enabled
                    + ", finished: " + disabled
                    + ", needIntercept:" + shouldIntercept);
        }
        return shouldIntercept;
    }

    public boolean checkIdentifierSupport(Context context) {
        // Passes DebugConfig.isEnabled() as the debug flag, so in debug mode support means only
        // that the IdentifierManager class can be loaded.
        return IdentifierFactory.isSdkAvailable(context, DebugConfig.isEnabled());
    }

    public String getGaid() {
        // In debuggable apps the store is refreshed from GaidCache before the read, so a GAID
        // stored earlier shows up even while gaidField is throttled or already valid.
        if (debuggable) {
            refresh();
        }
        return lookup.getGaidField().fetch();
    }

    public boolean isGaidLimited() {
        if (debuggable) {
            refresh();
        }
        // The flag comes from the store, so without a refresh it reflects the value loaded at
        // construction or the last refresh.
        return lookup.isGaidLimited();
    }

    public String getImei() {
        // getImei reads the secondary IMEI cache, not the primary one.
        return lookup.getSecondaryField().fetch();
    }

    public String getSerialNumber() {
        return lookup.getSerialNumberField().fetch();
    }

    public String getPrimaryImei() {
        return lookup.getPrimaryField().fetch();
    }

    /**
     * Calls the source directly, so this lookup ignores the five-second throttle and the retry
     * counter and leaves the IdentifierCache value field unchanged; the result reports whether the
     * source now considers its value valid.
     */
    public boolean refreshPrimaryImei() {
        IdentifierCache cache = lookup.getPrimaryField();
        cache.source.value();
        return cache.hasValidSource();
    }

    @Override
    public String getAAID() {
        return lookup.getAaidField().fetch();
    }

    @Override
    public String getGUID() {
        return lookup.getGuidField().fetch();
    }

    @Override
    public String getOAID() {
        return lookup.getOaidField().fetch();
    }

    @Override
    public String getUDID() {
        return lookup.getUdidField().fetch();
    }

    @Override
    public String getVAID() {
        return lookup.getVaidField().fetch();
    }

    @Override
    public boolean init(Context context) {
        return true;
    }

    @Override
    public boolean isSupported() {
        return lookup.isAvailable();
    }

    public static class IdentifierFactory {
        public static IdentifierProvider createIdentifier(Context context, int timeoutSeconds) {
            return createIdentifierFor(context, timeoutSeconds);
        }
        
        /**
         * Presence of the JLibrary class alone is treated as availability; any Throwable from
         * class loading, including linkage errors, counts as absent and is logged.
         */
        public static boolean isMsaAvailable() {
            Class<?> msaClass = null;
            try {
                msaClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            } catch (final Throwable e) {
                Logger.error(LOG_TAG, "JLibrary class not found");
            }

            return msaClass != null;
        }

        public static boolean isSdkAvailable(Context context, boolean isDebug) {
            return checkIdentifierManager(context, isDebug);
        }


        /**
         * Outside debug mode the IdentifierManager path is tried first and requires its
         * isSupported check to pass, then the JLibrary path, then EmptyIdentifier. In debug mode
         * the JLibrary path is never tried.
         */
        public static IdentifierProvider createIdentifierFor(Context context, int timeoutSeconds) {
            if (!DebugConfig.isEnabled()) {
                // Try the vivo identifier SDK first, then MSA
                if (checkIdentifierManager(context, false)) {
                    return new VivoIdentifierImpl(false);
                } else if (isMsaAvailable()) {
                    return new MSAIdentifier(timeoutSeconds);
                } else {
                    if (Logger.DEBUG) {
                        Logger.error(LOG_TAG, "identifier sdk is not found");
                    }
                    return new EmptyIdentifier();
                }

            } else {
                if (checkIdentifierManager(context, true)) {
                    return new VivoIdentifierImpl(true);
                } else {
                    if (Logger.DEBUG) {
                        Logger.error(LOG_TAG, "identifier sdk is not found");
                    }
                    return new EmptyIdentifier();
                }
            }
        }


        public static boolean checkIdentifierManager(Context context, boolean isDebug) {
            try {
                Class<?> idClass = Class.forName("com.vivo.identifier.IdentifierManager");
                // With isDebug true, finding the class is enough and isSupported is not called;
                // otherwise the static isSupported(Context) is invoked reflectively. Any
                // exception, including a missing method or a failing call, is logged and treated
                // as unsupported.
                return isDebug ? true : (Boolean) idClass.getMethod("isSupported", Context.class).invoke(null, context);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "IdentifierManager class not found");
                return false;
            }
        }
    }

    // Wraps an identifier source, throttling real lookups and limiting their number
    public static class IdentifierCache {
        /**
         * At most one real lookup per cache every MIN_INTERVAL_MS; isRetryLimitReached turns true
         * once retryCount reaches MAX_RETRY.
         */
        public static final int MAX_RETRY = 10;
        public static final long MIN_INTERVAL_MS = 5000L;

        public final IdentifierSource source;
        /**
         * Written only inside fetch, from source.value(), and returned whenever the source reports
         * valid, so callers get the last looked-up value without a new lookup.
         */
        public volatile String value;
        public volatile int retryCount;
        public final int type;
        /**
         * Shared with the IMEI sources, which lock on it in isValid and value, so their state
         * changes are serialised with this cache's lookups.
         */
        public final Object lock = new Object();
        /**
         * Read and written only inside the synchronized block, which guards it together with
         * retryCount.
         */
        public long lastCallTime = 0;

        public IdentifierCache(int type, IdentifierSource source) {
            this.type = type;
            this.source = source;
        }

        public boolean isRetryLimitReached() {
            return retryCount >= MAX_RETRY;
        }

        public String fetch() {
            // The validity check runs without the lock, so a valid cache answers without blocking
            // on a lookup in progress on another thread.
            if (source.isValid()) {
                return value;
            }
            synchronized (lock) {
                long now = SystemClock.elapsedRealtime();
                long elapsed = Math.abs(now - lastCallTime);
                // Example: a fetch 3000 ms after the previous attempt returns the current value
                // without a lookup; one at 6000 ms proceeds.
                if (elapsed < MIN_INTERVAL_MS) {
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "get identifier: " + CommonUtils.getIdentifierName(type) + " is frequently, don't real call!!!");
                    }
                    return value;
                }
                // The timestamp is set before the retry check, so even a call refused for
                // exceeding retries restarts the five-second window.
                lastCallTime = now;
                if (retryCount > MAX_RETRY) {
                    if (Logger.DEBUG) {
                        Logger.debug(LOG_TAG, "get identifier: " + CommonUtils.getIdentifierName(type) + " retry count is finished(" + retryCount +"), don't real call!!!");
                    }
                    return value;
                }
                // The counter is raised before the lookup and never reset, so every attempt,
                // successful or not, uses up part of the budget; a valid source stops further
                // attempts through the early return above.
                retryCount++;
                value = source.value();
                if (Logger.DEBUG) {
                    Logger.debug(LOG_TAG, "real call identifier" + CommonUtils.getIdentifierName(type) + ", count: "
                            + retryCount + ", success:" + source.isValid() + "，result:" + value);
                }
            }
            return value;
        }

        public IdentifierCache fetchIfReady() {
            // Runs fetch only for its side effect and returns the cache, so callers can chain
            // hasValidSource to test the result of that attempt.
            fetch();
            return this;
        }

        public boolean hasValidSource() {
            // Asks the source, not the cached value, so the answer reflects the source's own rule,
            // such as the IMEI default-id comparison.
            return source.isValid();
        }
    }
}
