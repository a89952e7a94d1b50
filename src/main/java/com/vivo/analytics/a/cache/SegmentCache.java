package com.vivo.analytics.a.cache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-appId state of the delay upload: the segments being uploaded, the segments whose upload
 * failed (read again first), and where the last read stopped. Used from the storage worker only.
 */
public final class SegmentCache {

    public final List<EventSegment> uploadingSegments = new ArrayList<>(4);
    public final ArrayDeque<EventSegment> cacheSegments = new ArrayDeque<>(4);
    /**
     * A copy of the position of the last segment handed out, so it stays valid after that segment
     * is released.
     */
    public EventSegment lastSegment;
    /**
     * The newest session row any segment was read under; it may still get new events.
     */
    public int newestHeaderId = -1;

    public boolean addToUploadingSegments(EventSegment segment) {
        if (segment == null || uploadingSegments.contains(segment)) {
            return false;
        }
        uploadingSegments.add(segment);
        EventSegment position = new EventSegment();
        position.startId = segment.startId;
        position.endId = segment.endId;
        position.count = segment.count;
        position.reachNew = segment.reachNew;
        if (segment.header != null) {
            position.header = new EventEntity();
            position.header.setId(segment.header.getId());
            position.header.setEventId(segment.header.getEventId());
            newestHeaderId = Math.max(newestHeaderId, segment.header.getId());
        }
        lastSegment = position;
        return true;
    }

    public boolean removeUploadingSegment(EventSegment segment) {
        return uploadingSegments.remove(segment);
    }

    public boolean addToCacheSegments(EventSegment segment) {
        if (segment == null || cacheSegments.contains(segment)) {
            return false;
        }
        return cacheSegments.add(segment);
    }

    public EventSegment pollCacheSegment() {
        return cacheSegments.poll();
    }

    public EventSegment getLastSegment() {
        return lastSegment;
    }

    /**
     * True while another uploading or failed segment shares the header, or while it is the newest
     * session row seen (new events may still join it).
     */
    public boolean isHeaderInUse(EventEntity header) {
        if (header == null) {
            return false;
        }
        int id = header.getId();
        if (id >= newestHeaderId) {
            return true;
        }
        for (EventSegment segment : uploadingSegments) {
            if (segment.header != null && segment.header.getId() == id) {
                return true;
            }
        }
        for (EventSegment segment : cacheSegments) {
            if (segment.header != null && segment.header.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
