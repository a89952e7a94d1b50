/*
 * Base record for an analytics event: the constructor fixes its id string and type and takes a
 * private copy of the parameters, while later stages fill in network, user, log id, identifier
 * bits and upload origin through setters. Loose per-event data lives in the concurrent tags map,
 * read and written by key. Once setProcessed has been called, getParams hands out an empty map
 * unless keepParams is set, and clone produces a copy with its own id, creation time and maps.
 */
package com.vivo.analytics.core.event;

import android.text.TextUtils;

import com.vivo.analytics.Keep;
import com.vivo.analytics.internal.log.Logger;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public abstract class Event implements Cloneable {
    /**
     * Upper bound in bytes for the combined size of all parameter keys and values, checked by
     * isParamsIllegal.
     */
    public static final int LIMIT_PARAMS_LENGTH = 25000;
    // event type
    public static final int EVENT_TYPE_UN_KNOW = -1;
    public static final int EVENT_TYPE_SINGLE = 102;
    public static final int EVENT_TYPE_TRACE = 101;
    public static final int EVENT_TYPE_MONITOR = 103;
    public static final int EVENT_TYPE_WARN = 104;

    public static final int UPLOAD_TYPE_DELAY = 0;// 延迟上报
    public static final int UPLOAD_TYPE_IMMEDIATE = 1;// 立即上报

    /**
     * Shared counter for event ids; the constructor leaves id at 0 and only clone draws a value
     * from it.
     */
    public static final AtomicInteger sIdGenerator = new AtomicInteger(1);

    public static final int ORIGIN_TYPE_IMMEDIATE = 10;
    public static final int ORIGIN_TYPE_DELAY = 11;

    public final String eventId;// 事件ID
    public final int eventType;// 事件类型
    /**
     * ConcurrentHashMap rejects null keys and values, which is why setTag drops null values and
     * getTag and removeTag skip null keys.
     */
    public ConcurrentHashMap<String, Object> tags = new ConcurrentHashMap<>(4);

    /**
     * Bit sets: the setters OR new bits in, and nothing here clears them.
     */
    public int identifiers = 0;
    public int overseaIdentifiers = 0;
    public int encryptedMode;
    public boolean isForeground;
    public int id;
    public Map<String, String> params;// 事件参数
    public Map<String, String> extParams = new HashMap<>();// 额外事件参数
    public String netName;
    public String netType;// 网络类型
    public long createTime = System.currentTimeMillis();// 事件产生的时间
    public String logId;
    public String userId;
    public int originType;// 事件来源
    /**
     * Volatile so that a setProcessed call on one thread is seen by getParams on another.
     */
    public volatile boolean processed = false;
    public boolean keepParams = false;
    public boolean appendSrc = false;

    public Event(String eventId, Map<String, String> params, int eventType) {
        // trim drops surrounding whitespace from the id; a null id throws NullPointerException
        // here.
        this.eventId = eventId.trim();
        this.eventType = eventType;
        identifiers = 0;
        overseaIdentifiers = 0;
        encryptedMode = 0;
        logId = "0";
        assignmentParams(params);
    }

    private void assignmentParams(Map<String, String> params) {
        // Null and empty input share the immutable Collections.emptyMap(), so writing through
        // getParamsInternal() on such an event throws UnsupportedOperationException; any other map
        // is copied, so later edits by the caller don't reach the event.
        if (params == null || params.isEmpty()) {
            this.params = Collections.emptyMap();
        } else {
            this.params = new HashMap<>(params);
        }
    }

    public void addExtParams(Map<String, String> params) {
        this.extParams.putAll(params);
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getEncryptedMode() {
        return encryptedMode;
    }

    public String getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public Map<String, String> getExtParamsInternal() {
        return this.extParams;
    }

    public int getId() {
        return id;
    }

    public int getIdentifiers() {
        return identifiers;
    }

    public String getLogId() {
        return logId;
    }

    public String getNetName() {
        return netName;
    }

    public String getNetType() {
        return netType;
    }
    
    public int getOriginType() {
        return originType;
    }

    public int getOverseaIdentifiers() {
        return overseaIdentifiers;
    }

    /**
     * Always returns a new map, so callers can't change the event's params through it; after
     * processing it returns an empty one unless keepParams is true, logging why when
     * Logger.isDebug is set.
     */
    @Deprecated
    public Map<String, String> getParams() {
        if (!keepParams && processed) {
            if (Logger.isDebug) {
                Logger.log("VivoData.Event", "该参数已被内部逻辑处理过，参数已被清空");
            }
            return new HashMap<>();
        }
        return new HashMap<>(params);
    }
    
    /**
     * Returns the live map, unlike getParams; it may be the immutable empty map.
     */
    public Map<String, String> getParamsInternal() {
        return this.params;
    }
    
    public Object getTag(String key) {
        if (key != null) {
            return tags.get(key);
        }
        return null;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public boolean isKeepParams() {
        return keepParams;
    }

    public boolean isParamsIllegal() {
        // Sums the byte lengths of every non-empty key and value in the platform default charset;
        // e.g. a 10-byte key with a 24,991-byte value gives 25,001 and is illegal, while exactly
        // 25,000 still passes. Null or empty params give 0.
        int size = 0;
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key)) {
                    size += key.getBytes(Charset.defaultCharset()).length;
                }
                if (!TextUtils.isEmpty(value)) {
                    size += value.getBytes(Charset.defaultCharset()).length;
                }
            }
        }
        return size > LIMIT_PARAMS_LENGTH;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isSrcAppend() {
        return appendSrc;
    }

    public void removeTag(String key) {
        if (key != null) {
            tags.remove(key);
        }
    }

    public void setEncryptEnable(boolean enable) {
        // Maps the flag to 1 or 2, so the constructor's 0 remains distinguishable as a mode that
        // was never set.
        this.encryptedMode = enable ? 1 : 2;
    }

    public void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    public void setIdentifiers(int identifiers) {
        // ORs the argument into the existing bits: 0x1 then 0x4 leaves 0x5, and passing 0 changes
        // nothing.
        this.identifiers |= identifiers;
    }

    public void setKeepParams(boolean keepParams) {
        this.keepParams = keepParams;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
    
    public void setNetName(String netName) {
        this.netName = netName;
    }

    public void setNetType(String netType) {
        this.netType = netType;
    }

    public void setOriginType(int type) {
        originType = type;
    }

    public void setOverseaIdentifiers(int overseaIdentifiers) {
        this.overseaIdentifiers |= overseaIdentifiers;
    }

    public void setProcessed() {
        processed = true;
    }

    public void setSrcAppend(boolean append) {
        appendSrc = append;
    }

    /**
     * A null value is ignored, so it cannot clear a key; removeTag does that. A null key with a
     * non-null value throws NullPointerException from the map.
     */
    public void setTag(String key, Object value) {
        if (value != null) {
            tags.put(key, value);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public Event clone() {
        try {
            // super.clone() is shallow, so the three maps are replaced below; without that the
            // copy and the original would share and mutate the same tags and params. Values inside
            // the maps, such as a stored JSONObject tag, are still shared.
            Event event = (Event) super.clone();
            event.id = sIdGenerator.getAndIncrement();
            event.createTime = System.currentTimeMillis();
            event.tags = new ConcurrentHashMap<>(tags);
            // Wrapping params in a new HashMap also makes a clone of an event built with empty
            // params writable.
            event.params = new HashMap(params);
            event.extParams = new HashMap(extParams);
            return event;
        } catch (Exception e) {
            Logger.log("Event_Clone", "error e:" + e);
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("id:")
                .append(id);
        builder.append("]");
        builder.append("[");
        builder.append("eventId:")
                .append(eventId);
        builder.append("]");
        builder.append("[");
        builder.append("logId:")
                .append(logId);
        builder.append("]");
        builder.append("[");
        builder.append("originType:")
                .append(originType);
        builder.append("]");
        builder.append("[");
        builder.append("identifiers:")
                .append("0x").append(Integer.toHexString(identifiers));
        builder.append("]");
        builder.append("[");
        builder.append("overseaIdentifiers:")
                .append("0x").append(Integer.toHexString(overseaIdentifiers));
        builder.append("]");
        builder.append("[");
        builder.append("createTime:")
                .append(createTime);
        builder.append("]");
        builder.append("[");
        builder.append("encrypt:")
                .append(encryptedMode);
        builder.append("]");
        builder.append("[");
        // Parameter maps are printed only when Logger.isVerbose is on; otherwise a dash stands in.
        builder.append("params:").append(Logger.isVerbose ? params : "-");
        builder.append("]");
        builder.append("[");
        builder.append("extParams:").append(Logger.isVerbose ? extParams : "-");
        builder.append("]");
        return builder.toString();
    }
}
