package com.vivo.analytics.a.cache;

import com.vivo.analytics.internal.cache.CacheAssist;
import com.vivo.analytics.settings.ReportConfig;

import java.util.List;

/**
 * The retry pool of one processor, sized by its app's config: at most one upload size of rows per
 * upload, and as many attempts per row as the retry schedule has periods.
 */
public final class CacheAssistListener extends CacheAssist {

    public final ReportConfig config;

    public CacheAssistListener(ReportConfig config) {
        this.config = config;
    }

    @Override
    public int getBatchSize() {
        int count = config != null ? config.getUploadSize() : 0;
        return count > 0 ? count : super.getBatchSize();
    }

    @Override
    public int getMaxRetryTimes() {
        int times = config != null ? config.getMaxRetryCount() : 0;
        return times > 0 ? times : super.getMaxRetryTimes();
    }

    /**
     * Only with retry on do failed rows wait for the retry; otherwise the delay upload sends them.
     */
    @Override
    public void addCacheEvents(List<EventEntity> entities) {
        if (config != null && config.isRetryReportEnabled()) {
            super.addCacheEvents(entities);
        } else if (entities != null) {
            for (EventEntity entity : entities) {
                entity.release();
            }
        }
    }

    /**
     * True when no failed immediate events wait to be sent again.
     */
    public boolean isAvailable() {
        return !hasPending();
    }
}
