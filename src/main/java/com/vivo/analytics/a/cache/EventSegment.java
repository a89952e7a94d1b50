package com.vivo.analytics.a.cache;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.event.task.TaskChain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stored rows of one delay upload: events that share the session row header, ordered by id
 * from startId to endId. reachNew means no more rows of that header followed when it was read.
 */
public final class EventSegment extends ObjectPool.Poolable<EventSegment> {

    public static final ObjectPool<EventSegment> POOL = new ObjectPool<>(8, "EventSegment",
            new ObjectPool.Factory<EventSegment>() {
                @Override
                public EventSegment create() {
                    return new EventSegment();
                }
            });

    public static final AtomicInteger SEQ = new AtomicInteger(0);

    public int segmentId = -1;
    public EventEntity header;
    public final List<EventEntity> entities = new ArrayList<>();
    public int startId = -1;
    public int endId = -1;
    public int count = 0;
    public boolean reachNew = false;
    public boolean uploaded = false;
    public TaskChain task;

    public static EventSegment create(EventEntity header, List<EventEntity> entities, boolean reachNew) {
        EventSegment segment = POOL.acquire();
        segment.segmentId = SEQ.incrementAndGet();
        segment.header = header;
        segment.entities.addAll(entities);
        segment.count = entities.size();
        if (segment.count > 0) {
            segment.startId = entities.get(0).getId();
            segment.endId = entities.get(segment.count - 1).getId();
        }
        segment.reachNew = reachNew;
        return segment;
    }

    public static void trimPool(int level) {
        POOL.trim(level);
    }

    public static void clearPool() {
        POOL.clear();
    }

    /**
     * A segment with rows whose ids can be re-read or deleted as a range.
     */
    public boolean isValid() {
        return count > 0 && startId >= 0 && endId >= startId;
    }

    public boolean canUpload() {
        return !entities.isEmpty();
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * An uploaded segment's rows are deleted; the rows of one that failed are kept for later.
     */
    public boolean isDelete() {
        return uploaded;
    }

    /**
     * Returns the segment and its rows to their pools.
     */
    public void release() {
        for (EventEntity entity : entities) {
            entity.release();
        }
        if (header != null) {
            header.release();
        }
        POOL.release(this);
    }

    @Override
    public void reset() {
        segmentId = -1;
        header = null;
        entities.clear();
        startId = -1;
        endId = -1;
        count = 0;
        reachNew = false;
        uploaded = false;
        task = null;
    }

    @Override
    public String toString() {
        return "EventSegment{id=" + segmentId + ", header=" + (header != null ? header.getId() : -1)
                + ", start=" + startId + ", end=" + endId + ", count=" + count + ", reachNew=" + reachNew + "}";
    }
}
