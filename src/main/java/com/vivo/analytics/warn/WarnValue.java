/*
 * Stores, per process suffix, the time of the last warning upload and the set of app ids that have
 * had warnings since then. canUpload allows an upload once 24 hours have passed,
 * resetUploadTime(true) starts the next period and empties the id set, and callers commit to save.
 */
package com.vivo.analytics.warn;

import android.content.Context;

import com.vivo.analytics.core.utils.ProcessNameUtils;
import com.vivo.analytics.a.cache.ConfigKey;
import com.vivo.analytics.a.cache.DbTable;
import com.vivo.analytics.a.cache.PreferenceCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@DbTable("warn-value")
public class WarnValue extends PreferenceCache {

    public static final String TAG = "WarnValue";

    public static final long UPLOAD_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);

    @ConfigKey("upload-time")
    public long uploadTime = 0;

    @ConfigKey("appIds")
    public Set<String> appIds = new HashSet<String>();

    public WarnValue(Context ctx, ProcessNameUtils processNameUtils) {
        super(ctx, processNameUtils.getProcessSuffix(), "");
        loadAll(true);
    }

    public static WarnValue create(Context ctx, ProcessNameUtils processNameUtils) {
        return new WarnValue(ctx, processNameUtils);
    }

    public boolean canUpload() {
        // With no stored time, the first call records now and refuses, so the first upload waits a
        // full interval; for example, uploadTime 0 becomes the current time and false is returned.
        if (uploadTime <= 0) {
            resetUploadTime(false).commit();
            return false;
        }
        // Because of abs, a clock moved back by 24 hours or more also allows an upload.
        long diff = Math.abs(System.currentTimeMillis() - uploadTime);
        return diff >= UPLOAD_INTERVAL_MS ? true : false;
    }

    public List<String> getAppIds() {
        // Returns a copy, so callers can iterate while ids are added.
        return new ArrayList<String>(appIds);
    }

    public WarnValue addAppId(String appId) {
        appIds.add(appId);
        return this;
    }

    public WarnValue resetUploadTime(boolean clearAppIds) {
        uploadTime = System.currentTimeMillis();
        if (clearAppIds) {
            appIds.clear();
        }
        return this;
    }

}
