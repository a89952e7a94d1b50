/*
 * A pooled chain of Tasks that share one context: app info, scheduler, data-warn stats and
 * callback dispatcher. obtain takes a chain from POOL and sets that context. Each link call
 * appends a task, gives it a worker and attaches it to the chain, in the order the tasks will run.
 * setPayload and setTag fill in the rest, and start hands the payload to the head task once.
 * recycle returns the chain to the pool, and reset clears every field so a reused chain starts
 * empty.
 */
package com.vivo.analytics.event.task;

import app.util.text.StringUtils;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.callback.CallbackDispatcher;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.dispatch2.TaskScheduler;
import com.vivo.analytics.a.executor.Worker;
import com.vivo.analytics.base.event.task.Task;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn2.DataWarnFactory;

/**
 * 数据任务链条
 */
public final class TaskChain extends ObjectPool.Poolable<TaskChain> {
    public static final String TAG = "Chain";

    public static final ObjectPool<TaskChain> POOL
            = new ObjectPool<>(1, 3, TAG, new ObjectPool.Factory<TaskChain>() {
        @Override
        public TaskChain create() {
            return new TaskChain();
        }
    });

    /**
     * head and tail are the first and last linked tasks; both are null until the first link.
     */
    public Task head;
    public Task tail;

    public Object payload;
    public String tag;
    public boolean started;
    public AppIdentifierInfo appInfo;
    public CallbackDispatcher callback;
    // 数据处理上下文
    public TaskScheduler scheduler;
    public DataWarnFactory.DataWarn dataWarn;
    public int type = 0;

    public TaskChain() {
    }

    public static TaskChain obtain(AppIdentifierInfo appInfo, TaskScheduler scheduler,
                                   DataWarnFactory.DataWarn dataWarn, CallbackDispatcher callbackDispatcher) {
        // Only the context is set here. Payload, tag and type keep their reset defaults until set,
        // and start needs a payload.
        TaskChain chain = POOL.acquire();
        chain.appInfo = appInfo;
        chain.scheduler = scheduler;
        chain.callback = callbackDispatcher;
        chain.dataWarn = dataWarn;
        return chain;
    }

    /**
     * Maps event types 101 to 104 to "t", "s", "m" and "w" for log tags. A null scheduler or any
     * other type gives "u".
     */
    public static String toTypeTag(TaskScheduler scheduler) {
        // For example, a scheduler of type 103 (monitor) gives "m".
        if (scheduler == null) {
            return "u"; // 未知类型
        }
        switch (scheduler.getEventType()) {
            case Event.EVENT_TYPE_TRACE: {
                return "t";
            }
            case Event.EVENT_TYPE_SINGLE: {
                return "s";
            }
            case Event.EVENT_TYPE_MONITOR: {
                return "m";
            }
            case Event.EVENT_TYPE_WARN: {
                return "w";
            }
            default:
                break;
        }
        return "u";
    }

    private void log(String msg, boolean error) {
        String logTag = getLogTag() + ": " + msg;
        // error selects warn level; otherwise the message is logged at debug level.
        if (error) {
            Logger.warn(TAG, logTag);
        } else {
            Logger.debug(TAG, logTag);
        }
    }

    public static void setPoolSize(int size) {
        // Passes the given size to the pool's trim.
        POOL.trim(size);
    }

    public static void clearPool() {
        POOL.clear();
    }

    private String getTypeTag() {
        return toTypeTag(scheduler);
    }

    public TaskChain link(Task node, Worker worker) {
        return link(node, worker, false);
    }

    public TaskChain link(Task node, Worker worker, boolean block) {
        // The first node becomes head; each later node is hooked after the current tail with
        // setNext and then becomes the tail.
        node.setWorker(worker).attach(this).setAsync(block);
        if (head == null) {
            head = node; // head
        } else {
            tail.setNext(node); // link node
        }
        tail = node; // update tail
        return this;
    }

    public TaskChain setPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    public TaskChain setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public TaskChain setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public void reset() {
        head = null;
        tail = null;
        payload = null;
        tag = null;
        type = 0;
        started = false;

        // 资源对象置空
        appInfo = null;
        scheduler = null;
        dataWarn = null;
        callback = null;
    }

    public CallbackDispatcher getCallback() {
        return callback;
    }

    public int getType() {
        return type;
    }

    /**
     * Needs a non-null scheduler, so it cannot be called after reset(). Example: cache name "a",
     * type 101 and tag "x" give "<a_t>Chain_x".
     */
    public String getLogTag() {
        return StringUtils.newBuilder("<").append(scheduler.getAppConfig().getAppId())
                .append("_").append(getTypeTag()).append(">").append(TAG).append("_").append(tag).toString();
    }

    public DataWarnFactory.DataWarn getDataWarn() {
        return dataWarn;
    }

    public String getTag() {
        return tag;
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public AppIdentifierInfo getAppInfo() {
        return appInfo;
    }

    public void recycle() {
        POOL.release(this); // 回收对象到对象池
    }

    public void start() {
        // A second start only logs in debug and returns, so the payload is never delivered twice.
        if (started) { // 一个链条只能启动一次
            if (Logger.debugEnabled) {
                log("already start", false);
            }
            return;
        }
        // 判空
        if (head == null || payload == null) {
            if (Logger.debugEnabled) {
                log("start failed, illegal state!!! ", true);
            }
            return;
        }
        if (Logger.debugEnabled) {
            log("start", false);
        }
        // started is set before deliver, so a start call made during delivery is ignored.
        setStarted(true);
        // 触发调用链条
        head.deliver(payload); // 指定payload执行链条
    }
}
