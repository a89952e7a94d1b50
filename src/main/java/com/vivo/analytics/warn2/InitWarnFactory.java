/*
 * Counts successful and failed initialisations per app and remembers the app version, storing them
 * in a PreferenceCache table. create returns the shared no-op for appId "65" and otherwise an
 * InitWarnRecord whose fields load from storage. addSuccess and addFailure bump the counts in
 * memory, and commit writes them straight through. collectEvents turns non-zero counts into one
 * WarnEvent and, when clearing, zeroes and commits them.
 */
package com.vivo.analytics.warn2;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.PreferenceCache;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.warn.Warn;
import com.vivo.analytics.warn.WarnEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InitWarnFactory {

    public static final InitWarn EMPTY = new NoOpInitWarn();

    public static InitWarn getNoOp() {
        return EMPTY;
    }

    public static InitWarn create(Context ctx, ProcessNameUtils processNameUtils, String appId, String version) {
        if ("65".equals(appId)) {
            return EMPTY;
        }
        return new InitWarnRecord(ctx, processNameUtils, appId, version);
    }

    public interface InitWarn extends Warn {

        /**
         * 增加失败计数.
         */
        InitWarn addFailure();

        /**
         * 增加成功计数.
         */
        InitWarn addSuccess();

        String getVersion();
    }

    public static class NoOpInitWarn implements InitWarn {

        @Override
        public InitWarn addSuccess() {
            return this;
        }

        @Override
        public InitWarn addFailure() {
            return this;
        }

        @Override
        public List<Event> collectEvents(boolean clear) {
            return Collections.emptyList();
        }

        @Override
        public boolean commit() {
            return true;
        }

        @Override
        public String getVersion() {
            // The no-op has no version, so callers reading it get an empty string.
            return "";
        }
    }

    @DbTable("warn-param-init")
    public static class InitWarnRecord extends PreferenceCache implements InitWarn {

        @ConfigKey("appId")
        public String appId;

        /**
         * 成功计数.
         */
        @ConfigKey("success")
        public int successCount;

        /**
         * 失败计数.
         */
        @ConfigKey("failed")
        public int failedCount;

        /**
         * 当前成功初始化版本
         */
        @ConfigKey("version")
        public String appVersion;

        public InitWarnRecord(Context ctx, final ProcessNameUtils processNameUtils, final String appId, final String version) {
            // Fields get defaults before loadAll(true). Afterwards appId is always replaced by the
            // argument, while the version is replaced only by a non-empty one, so passing "" keeps
            // the loaded version.
            super(ctx, processNameUtils.getProcessSuffix(), appId);
            this.appId = "";
            successCount = 0;
            failedCount = 0;
            appVersion = "";

            loadAll(true);

            this.appId = appId;
            if (!TextUtils.isEmpty(version)) {
                this.appVersion = version;
            }
        }

        /**
         * Writes at once, unlike DataWarnRecord, which delays its write by 3000 ms.
         */
        @Override
        public boolean commit() {
            return super.commit();
        }

        private boolean resetCounts() {
            successCount = 0;
            failedCount = 0;
            return commit();
        }

        private WarnEvent buildEvent(String appId, int success, int failed) {
            final Map<String, String> params = new HashMap<>(3);
            params.put("appId", appId);
            params.put("init_success_count", String.valueOf(success));
            params.put("init_failed_count", String.valueOf(failed));
            return WarnEvent.create("00007|065", params);
        }

        @Override
        public InitWarn addSuccess() {
            // Counts change only in memory until commit writes them.
            successCount += 1;
            return this;
        }

        @Override
        public InitWarn addFailure() {
            failedCount += 1;
            return this;
        }

        @Override
        public List<Event> collectEvents(boolean clear) {
            final List<Event> evList = new ArrayList<>(1);

            // Builds one event at most: success 3 and failed 1 give init_success_count "3" and
            // init_failed_count "1", and with both counts zero the list is empty.
            if (successCount > 0 || failedCount > 0) {
                final Event ev = buildEvent(appId, successCount, failedCount);
                evList.add(ev);
            }

            if (clear) {
                // The event is already built, so the reset loses nothing the caller gets, and the
                // zeroes are committed at once.
                resetCounts();
            }
            return evList;
        }

        @Override
        public String getVersion() {
            return appVersion;
        }
    }

}
