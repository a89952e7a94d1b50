/*
 * Keeps a per-app store of events of one event type in a database table and hands out segments of
 * rows for upload. prepare must run first for an appId. It trims and cleans the table, reads the
 * event count, inserts the given entity and creates the map entries that the other methods read.
 * queryEventsToReport takes a cached segment or builds a new one after the last segment, moves it
 * into the SegmentCache's uploading set and subtracts its rows from the running count.
 * deleteReportedEvents later removes those rows from the table, while restoreSegment puts a
 * segment back into the cache and adds its count back. The insert and delete methods keep
 * eventCounts in step by deltas.
 */
package com.vivo.analytics.a.cache;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.settings.ReportConfig;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.store.DataManager;
import com.vivo.analytics.database.DbProvider;
import com.vivo.analytics.core.utils.ProcessNameUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventAdapterImpl implements EventAdapter {

    public static final String TAG = "EventAdapterImpl";

    public final Context context;
    public final int eventType;
    /**
     * DAO for this adapter's event type, built once in the constructor; it is null when eventType
     * matches none of the four cases in createEventDao.
     */
    public final EventDao database;

    /**
     * A key here is the only "prepared" marker. Methods that call segmentCaches.get(appId) need
     * prepare to have run for that appId first, or they hit a null cache.
     */
    public Map<String, Integer> lastEventIds = new HashMap<>(8);
    /**
     * Running count adjusted by deltas. It is read back from the table only in prepare.
     */
    public Map<String, Integer> eventCounts = new HashMap<>(8);
    /**
     * Set in prepare: true when the table's last row had a data type other than 2 and an empty
     * event id; queryEvents then first tries a plain id range that ends at the first header.
     */
    public Map<String, Boolean> orderFlags = new HashMap<>(8);

    /**
     * Per-app bookkeeping of cached and uploading segments; each prepare call replaces it with a
     * fresh SegmentCache.
     */
    public Map<String, SegmentCache> segmentCaches = new HashMap<>(8);


    public EventAdapterImpl(Context context, AppIdentifierInfo appIdInfo, int eventType) {
        this.context = context;
        this.eventType = eventType;
        DataManager manager = appIdInfo.getDataManager();
        // The provider is handed to the DAO factory and yields EventEntity's DbProvider when
        // called.
        this.database = createEventDao(manager, appIdInfo.getProcessNameUtils(), eventType, manager.getVersionKey(), new DbProvider.Provider() {
            @Override
            public DbProvider provide() {
                return EventEntity.getDbProvider();
            }
        });
    }

    /**
     * Builds the next segment to upload after lastSegment, or returns null when no header or row
     * is found. count caps the rows, and depth bounds the recursion that follows deleting an empty
     * header.
     */
    private EventSegment queryEvents(String appId, EventSegment lastSegment, int count,
                                     int depth, String from) {
        // The header search starts at the previous segment's end id when that segment reached the
        // end of its header's rows, otherwise at its own header, so an unfinished header is
        // visited again; it is -1 when there is no previous segment.
        int id = -1;
        if (lastSegment != null) {
            if (lastSegment.reachNew) {
                id = lastSegment.endId;
            } else if (lastSegment.header != null) {
                id = lastSegment.header.getId();
            }
        }
        int lastId = -1;
        if (lastSegment != null) {
            lastId = lastSegment.endId;
        }

        // Only the first two returned entries are used: the current header and, if present, the
        // next one, whose id bounds the current header's rows.
        List<EventEntity> eventEntities =
                this.database.queryHeaders(appId, id, 2, from).get();
        if (eventEntities.size() <= 0) {
            return null;
        }

        boolean isOrdered = false;
        if (this.orderFlags.containsKey(appId) && this.orderFlags.get(appId) != null) {
            isOrdered = this.orderFlags.get(appId);
        }
        if (eventEntities.size() > 0 && isOrdered) {
            EventEntity header = eventEntities.get(0);

            // If the previous segment ended at or past this header, the range restarts at -1; e.g.
            // lastId 50 and header id 40 give the range -1 to 40.
            int start = lastId;
            int end = header.getId();
            if (start >= end) {
                start = -1;
            }

            List<EventEntity> ordered =
                    this.database.queryByRange(appId, start, end, count, from).get();
            if (ordered.size() > 0) {
                return EventSegment.create(header, ordered, false);
            }
        }

        if (eventEntities.size() > 1) {
            EventEntity header = eventEntities.get(0);
            EventEntity next = eventEntities.get(1);

            // One extra row is requested to tell whether the header has rows left: with count 20,
            // ownCount is 21. A negative count is passed through unchanged.
            int ownCount = count;
            if (ownCount >= 0) {
                ownCount++;
            }
            List<EventEntity> rows;
            // A header with an event id owns child rows; one without bounds its rows by id,
            // between itself and the next header.
            if (!TextUtils.isEmpty(header.getEventId())) {
                rows = this.database.queryChildren(appId, header.getId(), lastId, ownCount, from).get();
            } else {
                int start = header.getId();
                int end = next.getId();
                rows =
                        this.database.queryByRange(appId, Math.max(start, lastId), end, ownCount, from).get();
            }

            // A header with no rows left is deleted and the search repeats, at most five levels
            // deep.
            if (rows.size() <= 0 && depth < 5) {
                int deleted = this.database.deleteById(appId, header.getId(), from).get();
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "deleteById() count: " + deleted);
                }

                return queryEvents(appId, lastSegment, count, depth + 1, from);
            } else {
                boolean reachNew = false;
                // reachNew marks a segment that holds the header's last rows: with count 20, 15
                // rows set it, while 21 rows drop the extra row and leave it false.
                if (ownCount == count || rows.size() <= count) {
                    reachNew = true;
                } else {
                    rows.remove(rows.size() - 1);
                }

                return EventSegment.create(header, rows, reachNew);
            }
        } else if (eventEntities.size() > 0) {
            // With no next header the range runs to Integer.MAX_VALUE and no extra row is fetched,
            // so reachNew stays false.
            EventEntity header = eventEntities.get(0);

            List<EventEntity> rows;
            if (!TextUtils.isEmpty(header.getEventId())) {
                rows = this.database.queryChildren(appId, header.getId(), lastId, count, from).get();
            } else {
                int start = header.getId();
                int end = Integer.MAX_VALUE;
                rows =
                        this.database.queryByRange(appId, Math.max(start, lastId), end, count, from).get();
            }

            if (rows.size() > 0) {
                return EventSegment.create(header, rows, false);
            }
        }

        return null;
    }

    /**
     * Chooses the database helper by event type; for any other type no helper is made and the
     * method returns null.
     */
    private EventDao createEventDao(DataManager manager, ProcessNameUtils processInfo, int type,
                                    String versionKey, DbProvider.Provider provider) {
        EventDBHelper dbHelper = null;
        switch (type) {
            case Event.EVENT_TYPE_TRACE:
                dbHelper = new EventDbHelpers.Type101Helper(this.context, versionKey, processInfo);
                break;
            case Event.EVENT_TYPE_SINGLE:
                dbHelper = new EventDbHelpers.Type102Helper(this.context, versionKey, processInfo);
                break;
            case Event.EVENT_TYPE_MONITOR:
                dbHelper = new EventDbHelpers.Type103Helper(this.context, versionKey, processInfo);
                break;
            case Event.EVENT_TYPE_WARN:
                dbHelper = new EventDbHelpers.Type104Helper(this.context, versionKey, processInfo);
                break;
            default:
                break;
        }

        if (null != dbHelper) {
            return manager.createDao(EventDao.class, dbHelper, provider);
        } else {
            return null;
        }
    }

    private void updateEventCount(String appId, int count) {
        if (Logger.DEBUG) {
            Logger.debug(TAG, "updateEventCount appId:" + appId + ", count:" + count);
        }
        this.eventCounts.put(appId, count);
    }

    /**
     * Adds delta to the stored count, treating a missing entry as 0, and returns the new value: a
     * stored 10 with delta -3 gives 7.
     */
    private int updateEventCountOfDelta(String appId, int delta) {
        int result = delta;
        if (this.eventCounts.containsKey(appId)) {
            result += this.eventCounts.get(appId);
        }
        this.eventCounts.put(appId, result);

        if (Logger.DEBUG) {
            Logger.debug(TAG, "updateEventCountOfDelta appId:" + appId + ", delta:" + delta + ", count:" + result);
        }

        return result;
    }

    /**
     * Re-reads a cached segment's rows from the table, widening its stored ids by one on each side
     * and capping the rows at segment.count. Returns a new segment with the same header and
     * reachNew, or null if the segment is invalid or no rows come back.
     */
    private EventSegment expandSegment(String appId, EventSegment segment, String from) {
        if (segment != null && segment.isValid()) {
            int start = Math.max(-1, segment.startId - 1);
            int end = Math.min(segment.endId + 1, Integer.MAX_VALUE);
            List<EventEntity> entities =
                    this.database.queryByRange(appId, start, end, segment.count, from).get();
            if (entities.size() > 0) {
                return EventSegment.create(segment.header, entities, segment.reachNew);
            }
        }
        return null;
    }

    /**
     * Must run before any other per-app call, since it loads the count, makes the SegmentCache and
     * marks the app prepared. Returns the id of the inserted oldest entity, or -1 if the insert
     * returns null; oldest is released in both cases.
     */
    @Override
    public int prepare(String appId, EventEntity oldest, ReportConfig config, String from) {
        this.database.prepareTable(appId, from).get();
        int count = this.database.queryTotalCount(appId, from).get();
        int maxSize = config.getMaxEventCount();
        // The whole table is cleared once the total reaches the configured maximum, and only when
        // both numbers are positive: a maximum of 5000 with 5000 rows deletes all of them, while
        // 4999 rows are kept.
        int overflowDeleted =
                (count <= 0 || maxSize <= 0 || count < maxSize) ?
                        0 : this.database.deleteAll(appId, from).get();
        if (Logger.DEBUG) {
            Logger.debug(TAG, from + "deleteAllWhenOverflow() delete count: " +
                    overflowDeleted + ", call count: " + count + ", maxSize: " + maxSize);
        }

        // Rows created before the current time minus the expiry time are removed.
        long time = System.currentTimeMillis() - config.getEventExpireTime();
        int count2 = this.database.deleteBefore(appId, time, from).get();
        if (Logger.DEBUG) {
            Logger.debug(TAG, "deleteOverdueEvents() count: " + count2);
        }

        int count3 = this.database.deleteUnknownType(appId, from).get();
        if (Logger.DEBUG) {
            Logger.debug(TAG, "deleteUnknownType() count: " + count3);
        }

        EventEntity first = this.database.queryFirst(appId, from).get();
        if (null != first && first.getDataType() == 2) {
            count2 = this.database.deleteById(appId, first.getId(), from).get();
            if (Logger.DEBUG) {
                Logger.debug(TAG, "deleteById() count: " + count2);
            }
        }
        if (config.isDeleteAllEnabled()) {
            int count4 = this.database.deleteAll(appId, from).get();
            if (Logger.DEBUG) {
                Logger.debug(TAG, "deleteAll() of appId: " + appId + ", count: " + count4);
            }
        }

        // The count is read after all deletions but before oldest is inserted, so that insert does
        // not add to eventCounts.
        int eventCount = this.database.queryEventCount(appId, from).get();
        updateEventCount(appId, eventCount);

        int id = -1;
        EventEntity inserted = this.database.insert(appId, oldest, from).get();
        if (inserted != null) {
            id = inserted.getId();
        }

        boolean isOrdered = false;
        EventEntity last = this.database.queryLast(appId, from).get();
        if (last != null && last.getDataType() != 2 && TextUtils.isEmpty(last.getEventId())) {
            isOrdered = true;
        }
        this.orderFlags.put(appId, isOrdered);

        this.segmentCaches.put(appId, new SegmentCache());

        // Written last; its key is what isPrepared checks.
        this.lastEventIds.put(appId, id);

        if (Logger.DEBUG) {
            Logger.debug(TAG, "event adapter prepare() of appId: " + appId + ", eventType: " + this.eventType);
        }

        oldest.release();

        return id;
    }

    /**
     * Returns the updated count after a successful insert, or the unchanged count when the DAO
     * returns null.
     */
    @Override
    public int insertEvent(String appId, EventEntity entity, String from) {
        EventEntity added = this.database.insert(appId, entity, from).get();
        if (null != added) {
            return updateEventCountOfDelta(appId, 1);
        } else {
            return getEventCount(appId);
        }
    }

    /**
     * Puts a segment that failed to upload back into the cache for a later queryEventsToReport.
     * Its rows are added back to the count only if it was still in the uploading set. Returns
     * segment.count for any valid segment, 0 otherwise. Needs prepare for appId.
     */
    @Override
    public int restoreSegment(String appId, EventSegment segment) {
        int delta = 0;
        if (segment != null && segment.isValid()) {
            delta = segment.count;

            boolean removeUploading = this.segmentCaches.get(appId).removeUploadingSegment(segment);
            if (Logger.DEBUG) {
                Logger.debug(TAG, "removeUploadingSegment() result: " + removeUploading);
            }

            if (removeUploading) {
                boolean addToCache = this.segmentCaches.get(appId).addToCacheSegments(segment);
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "addToCacheSegments() result: " + addToCache);
                }
                updateEventCountOfDelta(appId, delta);
            }
        }
        return delta;
    }

    /**
     * Removes a segment's rows after upload. The running count is not changed here because
     * queryEventsToReport already subtracted these rows.
     */
    @Override
    public int deleteReportedEvents(String appId, EventSegment segment, String from) {
        int deletedCount = 0;
        if (segment != null) {
            StringBuilder sb = new StringBuilder("deleteEventsOfReportSuccess.");
            if (segment.isValid()) {
                // startId and endId are put in order with min and max before the range delete.
                deletedCount = this.database.deleteByRange(appId,
                        Math.min(segment.startId, segment.endId),
                        Math.max(segment.startId, segment.endId), from
                ).get();
                sb.append(" deleteByRange count:").append(deletedCount);
            }
            boolean removed = this.segmentCaches.get(appId).removeUploadingSegment(segment);
            sb.append(" removeUploadingSegment result:").append(removed);
            // The header row is removed only when the segment took its last rows and no other
            // tracked segment still uses that header.
            if (segment.reachNew && !this.segmentCaches.get(appId).isHeaderInUse(segment.header)) {
                this.database.deleteById(appId, segment.header.getId(), from).get();
                sb.append(" deleteById count:").append(deletedCount);
            }
            if (Logger.DEBUG) {
                Logger.debug(TAG, sb.toString());
            }
            // The segment is released here, so callers must not use it afterwards.
            segment.release();
        }

        return deletedCount;
    }

    /**
     * Cached segments come first. Their rows are re-read through expandSegment, and a null result
     * there falls through to a fresh query after the last segment.
     */
    @Override
    public EventSegment queryEventsToReport(String appId, int count, String from) {
        EventSegment reported = this.segmentCaches.get(appId).pollCacheSegment();
        if (reported != null) {
            reported = expandSegment(appId, reported, from);
            if (Logger.DEBUG) {
                Logger.debug(TAG, from + "queryEventsToReport() from cache, result: " + reported);
            }
        }

        if (reported == null) {
            reported =
                    queryEvents(appId, this.segmentCaches.get(appId).getLastSegment(), count, 0, from);
        }

        // Moving the segment into the uploading set subtracts its rows from the count;
        // restoreSegment adds them back, and deleteReportedEvents leaves them subtracted.
        if (reported != null && reported.canUpload()) {
            boolean uploading = this.segmentCaches.get(appId).addToUploadingSegments(reported);
            if (Logger.DEBUG) {
                Logger.debug(TAG, "addToUploadingSegments() result: " + uploading);
            }
            if (uploading) {
                updateEventCountOfDelta(appId, -reported.count);
            }
        }

        return reported;
    }

    /**
     * Only the rows the DAO returns as inserted are counted; a null result leaves the count
     * unchanged.
     */
    @Override
    public List<EventEntity> insertEvents(String appId, List<EventEntity> entities, String from) {
        List<EventEntity> inserted = this.database.insertAll(appId, entities, from).get();
        if (inserted != null) {
            updateEventCountOfDelta(appId, inserted.size());
        }
        return inserted;
    }

    @Override
    public boolean isPrepared(String appId) {
        return this.lastEventIds.containsKey(appId);
    }

    @Override
    public int getLastEventId(String appId) {
        return isPrepared(appId) ? this.lastEventIds.get(appId) : -1;
    }

    /**
     * The count drops only by the number the DAO reports as deleted.
     */
    @Override
    public int deleteEvent(String appId, EventEntity entity, String from) {
        int deleteCount = this.database.delete(appId, entity, from).get();
        if (deleteCount > 0) {
            updateEventCountOfDelta(appId, -deleteCount);
        }
        return deleteCount;
    }

    @Override
    public int deleteEvents(String appId, List<EventEntity> entities, String from) {
        int deleteCount = this.database.deleteEvents(appId, entities, from).get();
        if (deleteCount > 0) {
            updateEventCountOfDelta(appId, -deleteCount);
        }
        return deleteCount;
    }

    /**
     * Returns 0 for an app that has never been prepared or counted.
     */
    @Override
    public int getEventCount(String appId) {
        return this.eventCounts.containsKey(appId) ? this.eventCounts.get(appId) : 0;
    }

}
