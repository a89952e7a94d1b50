/*
 * Runs one pooled step of a task chain on a Worker. deliver stores the input and hands the task to
 * its worker, and run checks that input, times process, returns the task to its own pool and
 * passes the result on to next. A successor on the same worker runs at once on the current thread,
 * and any other successor is delivered to its own worker. When no successor is left the chain is
 * recycled. attach copies the shared chain state in, TaskPools sets pools, and reset clears it all
 * so a reused object starts empty.
 */
package com.vivo.analytics.base.event.task;

import com.vivo.analytics.internal.AppIdentifierInfo;
import com.vivo.analytics.base.util.StopWatch;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.a.executor.Worker;
import com.vivo.analytics.callback.CallbackDispatcher;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.dispatch2.TaskScheduler;
import com.vivo.analytics.event.task.TaskChain;
import com.vivo.analytics.warn2.DataWarnFactory.DataWarn;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 任务基类
 **/
public abstract class Task<T, R> extends ObjectPool.Poolable<Task<T, R>> implements Runnable {
    public final ObjectPool<Task<T, R>> pool;
    public final String logTag;
    public final StopWatch stopWatch;
    public TaskChain chain;
    public AppIdentifierInfo appInfo;
    public TaskPools pools;
    public DataWarn dataWarn;
    public TaskScheduler scheduler;
    public CallbackDispatcher dispatcher;
    public boolean started;
    /**
     * Successor in the chain, with null marking the last step. It is volatile so a link written on
     * one thread is seen by the worker thread that later runs this task.
     */
    public volatile Task next;
    public Worker worker;
    public String name;
    public T params;
    public String tag;
    public String appId;
    public boolean async;

    public Task(ObjectPool<Task<T, R>> pool, String name) {
        this(pool, name, "Task");
    }

    public Task(ObjectPool<Task<T, R>> pool, String name, String logTag) {
        this.pool = pool;
        this.name = name;
        this.logTag = logTag;
        this.stopWatch = new StopWatch();
    }

    /**
     * Copies the chain's appInfo, scheduler, dataWarn and callback into this task. With no
     * scheduler, appId becomes the literal string "null".
     */
    public Task attach(TaskChain chain) {
        this.chain = chain;
        this.appInfo = chain.getAppInfo();
        this.scheduler = chain.getScheduler();
        this.dataWarn = chain.getDataWarn();
        this.dispatcher = chain.getCallback();
        this.appId = scheduler != null ? scheduler.getAppConfig().getAppId() : "null";
        return this;
    }

    public Task setWorker(Worker worker) {
        this.worker = worker;
        return this;
    }

    public Task setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public abstract R process(T params);

    public void setNext(Task next) {
        this.next = next;
    }

    /**
     * Walks from next to the end of the chain and releases each task to the pool it came from,
     * then unlinks next. Each successor's own next is read before its release, because after
     * release the object belongs to its pool. This task itself stays acquired and keeps its
     * params.
     */
    public void interrupt(String tag) {
        if (Logger.DEBUG) {
            log("interrupt: " + tag, getLogPrefix(), false);
        }
        Task task = next;

        Task next;
        while (task != null) {
            next = task.next;
            task.pool.release(task);
            task = next;
        }
        this.next = null;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    @SuppressWarnings("all")
    @Override
    public void reset() {
        this.chain = null;
        this.pools = null;
        this.stopWatch.reset();
        this.next = null;
        this.worker = null;
        this.params = null;

        this.appInfo = null;
        this.scheduler = null;
        this.dataWarn = null;
        this.started = false;
        this.async = false;
        this.tag = null;
        this.dispatcher = null;
        this.appId = null;
    }

    /**
     * Precondition: setWorker must have been called first, because the task is handed to its
     * worker with no null check; the worker later calls run on this object.
     */
    public void deliver(T params) {
        this.params = params;
        worker.execute(this);
    }

    public String getLogPrefix() {
        return Logger.DEBUG ? (chain.getLogTag() + "_" + logTag + ": ") : "";
    }

    public String getName() {
        return name;
    }

    public void cancel() {
        interrupt("");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        String logTag = getLogPrefix();
        // A task run without input returns at once. Its successors are then neither run nor
        // recycled, and the task itself is not released.
        if (params == null) {
            if (Logger.DEBUG) {
                log("illegal state: " + "null" + " params!!!", logTag, true);
            }
            return;
        }
        if (!isInputValid(params)) {
            if (Logger.DEBUG) {
                log("illegal state, params type: " + params.getClass().getName() + ",require type: " + getInputType().getName(), logTag, true);
            }
            return;
        }

        R res;
        Task next;
        Worker worker;
        TaskChain chain;
        stopWatch.start(name);
        // appId is read again on every run; without a scheduler it becomes the empty string here,
        // unlike the "null" text that attach sets.
        appId = scheduler != null ? scheduler.getAppConfig().getAppId() : "";
        res = process(params);
        stopWatch.stop();
        // The successor, worker and chain are copied to locals before release, since reset nulls
        // these fields and a released task may be handed out again.
        next = this.next;
        worker = this.worker;
        chain = this.chain;
        pool.release(this);

        if (next != null) {
            // On the same worker the successor runs inline, so three steps on one worker finish in
            // one nested call stack. On a different worker the result goes through deliver and
            // runs on that worker's thread.
            if (next.worker == worker) {
                next.params = res;
                next.run();
            } else {
                next.deliver(res);
            }
        } else {
            if (Logger.DEBUG) {
                log(" complete", chain.getLogTag(), false);
            }
            if (chain != null) {
                chain.recycle();
            }
        }
    }

    private void log(String msg, String tag, boolean isWarn) {
        if (isWarn) {
            Logger.warn(this.logTag, tag + msg);
        } else {
            Logger.debug(this.logTag, tag + msg);
        }
    }

    private Class getTypeArgument(int index) {
        // Reads the type arguments of the direct generic superclass. Only an argument that is
        // itself parameterized yields a class. For Task<Integer, List<Event>>, index 0 is Integer,
        // a plain class, so Object.class is returned, while index 1 gives List. A superclass not
        // written as a parameterized type also yields Object.class.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type param = ((ParameterizedType) type).getActualTypeArguments()[index];
            if (param instanceof ParameterizedType) {
                final Type rawType = ((ParameterizedType) param).getRawType();
                if (rawType instanceof Class<?>) {
                    return (Class) rawType;
                }
            }
        }
        return Object.class;
    }

    private boolean isInputValid(T object) {
        // With logging off every input passes. Where the type resolves to Object.class, any
        // non-null input passes as well.
        if (!Logger.isEnabled()) {
            return true;
        }
        return getInputType().isInstance(object);
    }

    private boolean isOutputValid(R object) {
        if (!Logger.isEnabled()) {
            return true;
        }
        return getOutputType().isInstance(object);
    }

    private Class getOutputType() {
        return getTypeArgument(1);
    }

    private Class getInputType() {
        return getTypeArgument(0);
    }
}
