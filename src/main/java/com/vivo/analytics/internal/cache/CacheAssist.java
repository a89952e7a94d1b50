package com.vivo.analytics.internal.cache;

import com.vivo.analytics.a.cache.EventEntity;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the stored rows of immediate events whose upload failed, so that they are sent again:
 * merged into the next immediate upload, or by the retry schedule. A row is handed out to one
 * upload at a time. When its upload succeeds the callback gets it to delete; after maxRetryTimes
 * failed retries it is left to the delay upload, and the callback is told to restore.
 */
public class CacheAssist {
    public static final String TAG = "CacheAssist";

    public interface Callback {
        /**
         * restore asks for a delay upload; events are the stored rows that were sent and can be
         * deleted.
         */
        void onResult(boolean restore, List<EventEntity> events, String reason);
    }

    public final List<EventEntity> pending = new ArrayList<>();
    public final Set<Integer> merging = new HashSet<>();
    public final Set<Integer> retrying = new HashSet<>();
    public final Map<Integer, Integer> failedTimes = new HashMap<>();

    /**
     * The most rows sent with one upload.
     */
    public int getBatchSize() {
        return 10;
    }

    /**
     * After this many failed retries a row is left to the delay upload.
     */
    public int getMaxRetryTimes() {
        return 3;
    }

    /**
     * Rows without an id were not stored and are released at once.
     */
    public synchronized void addCacheEvents(List<EventEntity> entities) {
        if (entities == null) {
            return;
        }
        for (EventEntity entity : entities) {
            if (entity.getId() > 0) {
                pending.add(entity);
            } else {
                entity.release();
            }
        }
        if (Logger.DEBUG) {
            Logger.debug(TAG, "addCacheEvents, pending: " + pending.size());
        }
    }

    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    public synchronized List<EventEntity> takeForMerge() {
        return take(merging);
    }

    public synchronized List<EventEntity> takeForRetry() {
        return take(retrying);
    }

    private List<EventEntity> take(Set<Integer> marks) {
        List<EventEntity> taken = new ArrayList<>();
        int max = getBatchSize();
        for (EventEntity entity : pending) {
            if (taken.size() >= max) {
                break;
            }
            if (!merging.contains(entity.getId()) && !retrying.contains(entity.getId())) {
                marks.add(entity.getId());
                taken.add(entity);
            }
        }
        return taken;
    }

    public synchronized boolean isMergePending(List<EventEntity> rows) {
        return containsAny(merging, rows);
    }

    /**
     * True while a row still waits in the pool: the retry owns it, so a delay upload leaves it.
     */
    public synchronized boolean isRetryPending(List<EventEntity> rows) {
        if (rows == null || pending.isEmpty()) {
            return false;
        }
        Set<Integer> ids = new HashSet<>();
        for (EventEntity entity : pending) {
            ids.add(entity.getId());
        }
        return containsAny(ids, rows);
    }

    private static boolean containsAny(Set<Integer> ids, List<EventEntity> rows) {
        if (rows == null || ids.isEmpty()) {
            return false;
        }
        for (EventEntity row : rows) {
            if (ids.contains(row.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rows go out with a delay upload, so they leave the retry pool.
     */
    public synchronized void markInFlight(String tag, List<EventEntity> rows) {
        if (rows == null) {
            return;
        }
        Set<Integer> ids = new HashSet<>();
        for (EventEntity row : rows) {
            ids.add(row.getId());
        }
        drop(ids);
        if (Logger.DEBUG) {
            Logger.debug(TAG, tag + " markInFlight: " + ids.size());
        }
    }

    public void onSuccess(List<EventEntity> entities, Callback callback, String tag) {
        finishSent(merging, entities, callback, tag);
    }

    public void onRetrySuccess(List<EventEntity> entities, Callback callback, String tag) {
        finishSent(retrying, entities, callback, tag);
    }

    /**
     * Merged rows stay in the pool for the next attempt.
     */
    public void onFailure(List<EventEntity> entities, Callback callback, String tag) {
        synchronized (this) {
            unmark(merging, entities);
        }
        if (callback != null) {
            callback.onResult(false, null, tag);
        }
    }

    public void onRetryFailure(List<EventEntity> entities, Callback callback, String tag) {
        boolean restore = false;
        synchronized (this) {
            unmark(retrying, entities);
            if (entities != null) {
                Set<Integer> given = new HashSet<>();
                for (EventEntity entity : entities) {
                    Integer times = failedTimes.get(entity.getId());
                    int failed = times == null ? 1 : times + 1;
                    failedTimes.put(entity.getId(), failed);
                    if (failed >= getMaxRetryTimes()) {
                        given.add(entity.getId());
                    }
                }
                restore = !given.isEmpty();
                drop(given);
            }
        }
        if (Logger.DEBUG) {
            Logger.debug(TAG, tag + " onRetryFailure, restore: " + restore);
        }
        if (callback != null) {
            callback.onResult(restore, null, tag);
        }
    }

    private void finishSent(Set<Integer> marks, List<EventEntity> entities, Callback callback, String tag) {
        List<EventEntity> sent = new ArrayList<>();
        synchronized (this) {
            if (entities != null) {
                for (EventEntity entity : entities) {
                    marks.remove(entity.getId());
                    failedTimes.remove(entity.getId());
                    if (pending.remove(entity)) {
                        sent.add(entity);
                    }
                }
            }
        }
        if (callback != null) {
            callback.onResult(false, sent.isEmpty() ? null : sent, tag);
        }
        for (EventEntity entity : sent) {
            entity.release();
        }
    }

    private void unmark(Set<Integer> marks, List<EventEntity> entities) {
        if (entities != null) {
            for (EventEntity entity : entities) {
                marks.remove(entity.getId());
            }
        }
    }

    private void drop(Set<Integer> ids) {
        Iterator<EventEntity> it = pending.iterator();
        while (it.hasNext()) {
            EventEntity entity = it.next();
            if (ids.contains(entity.getId()) && !merging.contains(entity.getId())
                    && !retrying.contains(entity.getId())) {
                it.remove();
                failedTimes.remove(entity.getId());
                entity.release();
            }
        }
    }
}
