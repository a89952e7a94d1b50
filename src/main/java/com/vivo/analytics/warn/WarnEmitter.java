/*
 * Buffers warnings and writes them to a WarnDatabase on a looper thread, driven by messages to
 * CacheHandler. addWarn and addAll only post messages. The handler then either keeps each warning
 * in the pending list, which is written as one batch when a delayed flush message fires, or
 * inserts it into the database at once. The pending list is changed only inside handleMessage, so
 * it is touched only on the handler's looper. queryByType and countByType go straight to the
 * database and block on get() in the calling thread.
 */
package com.vivo.analytics.warn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.analytics.a.cache.StoredRecord;
import com.vivo.analytics.a.cache.WarnDatabase;
import com.vivo.analytics.internal.handler.BaseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class WarnEmitter {

    public static final String TAG = "WarnEmitter";

    /**
     * Every cacheable add restarts the flush timer with this delay, so a steady stream of adds
     * keeps pushing the batch write back.
     */
    public static final long FLUSH_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Upper bound on the rows queryByType returns.
     */
    public static final int QUERY_LIMIT = 1000;

    public static final int MSG_INIT = 0;
    public static final int MSG_ADD = 1;
    public static final int MSG_BATCH_ADD = 2;
    public static final int MSG_FLUSH = 3;

    public final WarnDatabase database;

    /**
     * Holds cacheable warnings between an add message and the next MSG_FLUSH; a flush copies the
     * list and then clears it.
     */
    public List<WarnPersistence> pending = new ArrayList<WarnPersistence>();

    public final Handler handler;

    @Deprecated
    public static WarnEmitter sInstance = null;

    @Deprecated
    public static WarnEmitter getInstance() { return sInstance; }

    public WarnEmitter(WarnDatabase database, Looper looper) {
        this.database = database;
        this.handler = new CacheHandler(looper);

        // Only the first emitter built fills the static slot; later emitters do not replace it.
        if (sInstance == null) { sInstance = this; }
    }

    /**
     * Returns true once the message is queued; whether the store worked is only the handler's
     * return value, which this caller never sees.
     */
    public boolean addWarn(WarnPersistence warn) {
        Message.obtain(handler, MSG_ADD, warn).sendToTarget();
        return true;
    }

    public boolean addAll(List<WarnPersistence> warns) {
        Message.obtain(handler, MSG_BATCH_ADD, warns).sendToTarget();
        return true;
    }

    /**
     * Reads only what is already in the database, so warnings still waiting in pending are not
     * returned.
     */
    public List<StoredRecord> queryByType(String dataType) {
        return database.queryByType(dataType, QUERY_LIMIT).get();
    }


    /**
     * Dropping the queued flush leaves pending warnings in memory until another flush is
     * scheduled.
     */
    public void cancelFlush() {
        if (handler.hasMessages(MSG_FLUSH)) {
            handler.removeMessages(MSG_FLUSH);
        }
    }

    public int countByType(String dataType) {
        return database.countByType(dataType).get();
    }

    /**
     * Removing any queued flush first keeps at most one delayed flush in the queue and restarts
     * its timer from this call; the result is whether sendMessageDelayed queued the message.
     */
    public boolean scheduleFlush(long delayMs) {
        if (handler.hasMessages(MSG_FLUSH)) {
            handler.removeMessages(MSG_FLUSH);
        }
        Message msg = Message.obtain(handler, MSG_FLUSH, null);
        return handler.sendMessageDelayed(msg, delayMs);
    }


    @Deprecated
    public boolean flushNow() {
        if (handler.hasMessages(MSG_FLUSH)) {
            handler.removeMessages(MSG_FLUSH);
        }
        // Same replacement as scheduleFlush, but the flush is queued with no delay.
        Message.obtain(handler, MSG_FLUSH, null).sendToTarget();
        return true;
    }



    public class CacheHandler extends BaseHandler<Object> {

        public CacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public boolean isSynchronous() {
            return false;
        }

        /**
         * Called once the database call has returned, to delete each record that was built for it.
         */
        private void releaseRecords(List<StoredRecord> records) {
            for (StoredRecord record : records) {
                record.delete();
            }
        }

        @Override
        public boolean handleMessage(int what, Object msgObj) {
            WarnPersistence warn;
            List<WarnPersistence> warnList;

            boolean res = false;
            switch (what) {
                case MSG_ADD:
                    warn = (WarnPersistence)msgObj;
                    // Cacheable warnings go to pending and restart the flush timer; others are
                    // turned into a record and inserted alone, and a negative insert result counts
                    // as failure.
                    if (warn.isCacheable()) {
                        res = getPending(WarnEmitter.this).add(warn);
                        scheduleFlush(getFlushDelay());
                    } else {
                        StoredRecord record = warn.createRecord();
                        res = getDatabase(WarnEmitter.this).insert(record).get() < 0 ? false : true;
                        record.delete();
                    }
                    break;
                case MSG_BATCH_ADD:
                    warnList = (List<WarnPersistence>)msgObj;
                    List<StoredRecord> records = null;
                    // res starts false and becomes true on a cacheable add, so a flush is
                    // scheduled only if the batch held at least one cacheable item.
                    for (WarnPersistence item : warnList) {
                        if (item.isCacheable()) {
                            res = getPending(WarnEmitter.this).add(item);
                        } else {
                            if (records == null) {
                                // Created on the first non-cacheable item and sized to the whole
                                // batch, so a batch of only cacheable items allocates nothing.
                                records = new ArrayList<StoredRecord>(warnList.size());
                            }
                            records.add(item.createRecord());
                        }
                    }
                    if (res) {
                        scheduleFlush(getFlushDelay());
                    }
                    if (records != null && records.size() > 0) {
                        res = getDatabase(WarnEmitter.this).insertAll(records).get() < 0 ? false : true;
                        releaseRecords(records);
                    }
                    break;
                case MSG_FLUSH:
                    if (getPending(WarnEmitter.this) != null && getPending(WarnEmitter.this).size() > 0) {
                        // The snapshot is taken and pending cleared before the insert, so warnings
                        // from a failed insert are not kept for the next flush; for example, three
                        // pending warnings become one insertAll of three records.
                        List<WarnPersistence> list = new ArrayList<WarnPersistence>(getPending(WarnEmitter.this));
                        getPending(WarnEmitter.this).clear();
                        List<StoredRecord> toInserts = new ArrayList<StoredRecord>(list.size());
                        for (WarnPersistence item : list) {
                            toInserts.add(item.createRecord());
                        }
                        int count  = getDatabase(WarnEmitter.this).insertAll(toInserts).get();
                        res = count < 0 ? false : true;
                        releaseRecords(toInserts);
                    }
                    break;
                default:
                    break;
            }
            return res;
        }

        @Override
        public String getThreadName() {
            return "CacheHandler";
        }

    }

    public static long getFlushDelay() {
        return FLUSH_DELAY_MS;
    }

    /**
     * The raw List return lets the handler add WarnPersistence items without a cast.
     */
    public static List getPending(WarnEmitter emitter) {
        return emitter.pending;
    }

    public static WarnDatabase getDatabase(WarnEmitter emitter) { return emitter.database; }

}
