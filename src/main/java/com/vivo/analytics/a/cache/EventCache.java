/*
 * Holds items for one app in memory as a queue of segments of up to 20 items each, and tracks the
 * item count and a summed memory size. Items go into the newest segment until it is full or, once
 * it is non-empty, until its memory would pass maxSize; then a new segment is started. pollSegment
 * hands back the oldest segment and pollAll drains everything. Only the two-argument constructor
 * creates the queue, so the delegating methods need that constructor to have been used.
 */
package com.vivo.analytics.a.cache;

import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class EventCache<T> {
    public static final int DEFAULT_SEGMENT_SIZE = 20;
    public static final int DEFAULT_MAX_SIZE = 500 * 1000;
    public static final String TAG_PREFIX = "EventCache-";

    public SegmentQueue segments = null;

    public String appId = "";

    /**
     * This is a limit per segment, not for the whole cache; a single item larger than it still
     * goes into an empty segment.
     */
    public int maxSize = DEFAULT_MAX_SIZE;

    public String logTag = TAG_PREFIX;

    public EventCache() {
    }

    public EventCache(String appId, String tag) {
        this.appId = appId;
        this.logTag = tag;
        segments = new SegmentQueue();
    }

    public int getMemorySize() {
        return this.segments.getMemSize();
    }

    public void add(T t, int memSize) {
        this.segments.add(t, memSize);
    }

    public void addAll(List<T> list, int memSize) {
        this.segments.addAll(list, memSize);
    }

    public List<T> pollAll() {
        return this.segments.pollAll();
    }

    public List<T> pollSegment() {
        return segments.pollSegment();
    }

    public int getCount() {
        return this.segments.getCount();
    }

    public class Segment {
        public final List<T> items;
        public final int capacity;
        public int memSize = 0;
        public final boolean limitMem;

        public Segment(boolean limitMem, int capacity) {
            this.limitMem = limitMem;
            this.capacity = capacity;
            // The backing list starts at the smaller of capacity and 32.
            this.items = new ArrayList<>((capacity < 32) ? capacity : 32);
        }

        public boolean tryAdd(T element, int memSize) {
            if (items.size() >= capacity) {
                return false;
            }

            // A non-empty segment must stay within the memory limit
            if (limitMem && this.memSize != 0 && this.memSize + memSize > maxSize) {
                // With maxSize 500000 and 499000 already used, an item of size 2000 is refused.
                return false;
            }

            items.add(element);
            this.memSize += memSize;

            return true;
        }
    }

    public class SegmentQueue {
        public ArrayDeque<EventCache<T>.Segment> segments = new ArrayDeque<>();

        public int count = 0;  // 缓存中的事件数
        public int memSize = 0;  // 当前占用的缓存内存

        public String getAppId() {
            return appId;
        }

        public void add(T element, int memSize) {
            // A new segment always takes its first item, since it is empty and has a capacity of
            // 20.
            if (this.segments.isEmpty() || !this.segments.getLast().tryAdd(element, memSize)) {
                EventCache<T>.Segment segment = new Segment(true, DEFAULT_SEGMENT_SIZE);
                segment.tryAdd(element, memSize);
                this.segments.addLast(segment);
            }
            count++;
            this.memSize += memSize;
            if (Logger.DEBUG) {
                Logger.debug(logTag, new StringBuilder().append("add event in app : " + appId + ", current count:" + count + " , current mem:" + this.memSize).toString());
            }
        }

        /**
         * memSize is the size of one element and is added once per element; e.g. 3 elements of
         * size 100 add 300.
         */
        public void addAll(List<T> elements, int memSize) {
            // An empty list still leaves one empty segment in the deque when none existed.
            if (this.segments.isEmpty()) {
                EventCache<T>.Segment segment = new Segment(true, DEFAULT_SEGMENT_SIZE);
                this.segments.addLast(segment);
            }
            for (T element : elements) {
                if (!this.segments.getLast().tryAdd(element, memSize)) {
                    EventCache<T>.Segment segment = new Segment(true, DEFAULT_SEGMENT_SIZE);
                    segment.tryAdd(element, memSize);
                    this.segments.addLast(segment);
                    if (Logger.DEBUG) {
                        Logger.debug(logTag, appId + " , insert new list, current has  " + segments.size() + " list ");
                    }
                }
                count++;
                this.memSize += memSize;
            }
            if (Logger.DEBUG) {
                Logger.debug(logTag, new StringBuilder().append("add events in app : " + appId + " , current count : " + count + " , current mem : " + this.memSize).toString());
            }
        }

        public int getCount() {
            return count;
        }

        public int getMemSize() {
            return memSize;
        }

        /**
         * Joins all segments oldest first and resets both counters; it returns an empty list if
         * nothing is held.
         */
        public List<T> pollAll() {
            ArrayList<T> result = new ArrayList<>(DEFAULT_SEGMENT_SIZE);
            if (!segments.isEmpty()) {
                for (EventCache<T>.Segment segment : segments) {
                    result.addAll(segment.items);
                }
                if (Logger.DEBUG) {
                    Logger.debug(logTag, new StringBuilder().append("pop ").append(count).append(" cache from app:").append(appId).append(" release mem:").append(memSize).toString());
                }
                segments.clear();
                count = 0;
                memSize = 0;
            }
            return result;
        }

        /**
         * Removes the oldest segment and returns that segment's own item list, not a copy; an
         * empty cache gives a new empty list.
         */
        public List<T> pollSegment() {
            if (count == 0) {
                return new ArrayList<>(0);
            } else {
                EventCache<T>.Segment segment = segments.pop();
                count -= segment.items.size();
                memSize -= segment.memSize;
                return segment.items;
            }
        }


    }
}
