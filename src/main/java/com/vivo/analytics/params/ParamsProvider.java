/*
 * Keeps one IdentifierRegistry for the whole process in a static field. createInstance builds a
 * new ParamsExtImpl under LOCK and replaces any earlier one. The deprecated getInstance builds one
 * lazily, only if none exists yet, using double-checked locking.
 */
package com.vivo.analytics.params;

import android.content.Context;

import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.core.utils.ProcessNameUtils;

public final class ParamsProvider {
    public static final Object LOCK = new Object();
    /**
     * volatile so that the unlocked read in getInstance sees a fully built instance once another
     * thread has published it.
     */
    public static volatile IdentifierRegistry INSTANCE;

    /**
     * 不再使用
     * @see #createInstance(Context, Config, ProcessNameUtils, AppIdentifierInfo, ExternalIdentifier, int)
     */
    @Deprecated
    public static IdentifierRegistry getInstance(final Context context) {
        // The first check skips the lock once an instance exists; the second, under LOCK, stops
        // two threads from both building one.
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    // Built with no config, process-name helper, app identifier info or external
                    // identifier, and with a 1-second identifier timeout.
                    INSTANCE = ParamsProvider.createInstance(context, null, null, null, null, 1);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Every call replaces INSTANCE, so callers that kept an older instance go on using it while
     * new lookups get this one.
     */
    public static IdentifierRegistry createInstance(final Context context, Config config, ProcessNameUtils processNameUtils, AppIdentifierInfo appIdentifierInfo, ExternalIdentifier externalIdentifier, int timeoutSeconds) {
        synchronized (LOCK) {
            INSTANCE = new ParamsExtImpl(context, config, processNameUtils, appIdentifierInfo, externalIdentifier, timeoutSeconds);
            return INSTANCE;
        }
    }
}
