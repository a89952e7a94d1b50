/*
 * Gives pipeline code one place to reach the SDK's context, loopers, stores, warn helpers,
 * identifier data and per-appId interceptors, without depending on the class that holds them.
 */
package com.vivo.analytics.internal;

import android.content.Context;
import android.os.Looper;

import com.vivo.analytics.Interceptor;
import com.vivo.analytics.base.event.task.TaskPools;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.http.DefaultHttpService;
import com.vivo.analytics.params.IdentifierRegistry;
import com.vivo.analytics.store.DataManager;
import com.vivo.analytics.warn.WarnEmitter;
import com.vivo.analytics.warn2.DataWarnFactory;

import java.util.List;

/**
 * The shared resources of the SDK that the pipeline reads (implemented by the Dispatcher).
 */
public interface AppIdentifierInfo {

    Context getContext();

    WarnEmitter getWarnEmitter();

    DataWarnFactory.DataWarn getDataWarn(String appId, int eventType, boolean enabled);

    DefaultHttpService getHttpService();

    /**
     * The identifier flags that apply to appId.
     */
    int getOwnerIdentifiers(String appId);

    boolean hasAnyIdentifiers();

    IdentifierRegistry getIdentifierRegistry();

    List<Interceptor> getInterceptors(String appId);

    DataManager getDataManager();

    ProcessNameUtils getProcessNameUtils();

    /**
     * The dispatch looper and the extra work looper have separate getters, so callers choose which
     * looper a task goes to.
     */
    Looper getDispatchLooper();

    Looper getExtraWorkLooper();

    String getMainAppId();

    TaskPools getTaskPools();

    boolean isAppForeground();
}
