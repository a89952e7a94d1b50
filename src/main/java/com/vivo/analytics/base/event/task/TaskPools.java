/*
 * Holds one object pool per task type used by the event chains and hands out typed task instances
 * from them. Each pool builds its tasks through a factory that binds the new task to that same
 * pool, so Task.run can release a finished task back to where it came from. Each obtain method
 * acquires a task, downcasts it, points its pools field back here and sets any per-call flag or
 * tag; attaching the chain, worker and params is then up to the caller, except for the DB init
 * task. setPoolSize and clearAll apply trim or clear to all seventeen pools in the same order.
 */
package com.vivo.analytics.base.event.task;

import com.vivo.analytics.a.cache.EventSegment;
import com.vivo.analytics.a.cache.UploadResult;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.dispatch2.TaskScheduler;
import com.vivo.analytics.event.task.DbInitTask;
import com.vivo.analytics.event.task.DelayEventPopTask;
import com.vivo.analytics.event.task.DelayUploadTask;
import com.vivo.analytics.event.task.EventInitTask;
import com.vivo.analytics.event.task.FilterTask;
import com.vivo.analytics.event.task.ForbidCheckTask;
import com.vivo.analytics.event.task.ImmEventPopTask;
import com.vivo.analytics.event.task.ImmMergeTask;
import com.vivo.analytics.event.task.ImmResultHandleTask;
import com.vivo.analytics.event.task.ImmRetryResultHandleTask;
import com.vivo.analytics.event.task.ImmRetryTask;
import com.vivo.analytics.event.task.ImmRetryUploadTask;
import com.vivo.analytics.event.task.ImmUploadTask;
import com.vivo.analytics.event.task.PopAllCacheTask;
import com.vivo.analytics.event.task.QueryTask;
import com.vivo.analytics.event.task.StorageTask;
import com.vivo.analytics.event.task.TaskChain;

import java.util.List;

public final class TaskPools {
    /**
     * Passed as the second ObjectPool constructor argument to every pool below; setPoolSize later
     * trims with its own value instead.
     */
    public static final int MAX_SIZE = 3;
    //准入检查
    public final ObjectPool<Task<List<Event>, List<Event>>> forbidCheckPool = new ObjectPool<Task<List<Event>, List<Event>>>(1, MAX_SIZE, "CheckForbidTask",new ObjectPool.Factory<Task<List<Event>,List<Event>>>(){
        // The factory reads the enclosing pool field only when create runs, so each new task holds
        // the pool that built it and releases itself into it at the end of Task.run.
        @Override
        public Task<List<Event>, List<Event>> create() {
            return new ForbidCheckTask(forbidCheckPool);
        }
    });
    //DB初始化
    public final ObjectPool<Task<Object, Object>> dbInitPool = new ObjectPool<Task<Object,Object>>(1, MAX_SIZE, "DBInitTask",new ObjectPool.Factory<Task<Object,Object>>(){
        @Override
        public Task<Object, Object> create() {
            return new DbInitTask(dbInitPool);
        }
    });
    //延时事件处理
    public final ObjectPool<Task<Integer, List<Event>>> delayEventPopPool = new ObjectPool<Task<Integer,List<Event>>>(1, MAX_SIZE, "DelayEventPopTask",new ObjectPool.Factory<Task<Integer,List<Event>>>(){
        @Override
        public Task<Integer, List<Event>> create() {
            // The type arguments of the pools line up where one task feeds another. For example,
            // storagePool produces Integer, which is the input type of delayEventPopPool and
            // queryPool, and queryPool produces EventSegment, the input type of delayUploadPool
            // and updateStoragePool.
            return new DelayEventPopTask(delayEventPopPool);
        }
    });
    //延时事件上报
    public final ObjectPool<Task<EventSegment, EventSegment>> delayUploadPool = new ObjectPool<Task<EventSegment,EventSegment>>(1, MAX_SIZE, "DelayUploadTask",new ObjectPool.Factory<Task<EventSegment,EventSegment>>(){
        @Override
        public Task<EventSegment, EventSegment> create() {
            return new DelayUploadTask(delayUploadPool);
        }
    });
    //初始化
    public final ObjectPool<Task<List<Event>, List<Event>>> eventInitPool = new ObjectPool<Task<List<Event>,List<Event>>>(1, MAX_SIZE, "EventInitTask",new ObjectPool.Factory<Task<List<Event>,List<Event>>>(){
        @Override
        public Task<List<Event>, List<Event>> create() {
            return new EventInitTask(eventInitPool);
        }
    });
    /**
     * FilterTask outputs Object, so no pool here takes its result as a typed input; it is not
     * given a comment label like the other pools.
     */
    public final ObjectPool<Task<List<Event>, Object>> filterPool = new ObjectPool<Task<List<Event>,Object>>(1, MAX_SIZE, "FilterTask",new ObjectPool.Factory<Task<List<Event>,Object>>(){
        @Override
        public Task<List<Event>, Object> create() {
            return new FilterTask(filterPool);
        }
    });
    //立即事件处理
    public final ObjectPool<Task<String, List<Event>>> immEventPopPool = new ObjectPool<Task<String,List<Event>>>(1, MAX_SIZE, "ImmEventPopTask",new ObjectPool.Factory<Task<String,List<Event>>>(){
        @Override
        public Task<String, List<Event>> create() {
            // The immediate path also has matching types: immEventPopPool turns a String into
            // List<Event>, immMergePool turns List<Event> into UploadResult, and immUploadPool and
            // immResultHandlePool take that UploadResult.
            return new ImmEventPopTask(immEventPopPool);
        }
    });
    //立即上报分批组合
    public final ObjectPool<Task<List<Event>, UploadResult>> immMergePool = new ObjectPool<Task<List<Event>,UploadResult>>(1, MAX_SIZE, "ImmMergeTask",new ObjectPool.Factory<Task<List<Event>,UploadResult>>(){
        @Override
        public Task<List<Event>, UploadResult> create() {
            return new ImmMergeTask(immMergePool);
        }
    });
    //立即上报重试任务
    public final ObjectPool<Task<String, UploadResult>> immRetryPool = new ObjectPool<Task<String,UploadResult>>(1, MAX_SIZE, "ImmRetryTask",new ObjectPool.Factory<Task<String,UploadResult>>(){
        @Override
        public Task<String, UploadResult> create() {
            return new ImmRetryTask(immRetryPool);
        }
    });
    //立即上报重试上报任务
    public final ObjectPool<Task<UploadResult, UploadResult>> immRetryUploadPool = new ObjectPool<Task<UploadResult,UploadResult>>(1, MAX_SIZE, "ImmRetryUploadTask",new ObjectPool.Factory<Task<UploadResult,UploadResult>>(){
        @Override
        public Task<UploadResult, UploadResult> create() {
            return new ImmRetryUploadTask(immRetryUploadPool);
        }
    });
    //立即上报重试结果信息处理
    public final ObjectPool<Task<UploadResult, UploadResult>> immRetryResultPool = new ObjectPool<Task<UploadResult,UploadResult>>(1, MAX_SIZE, "ImmRetryUploadTask",new ObjectPool.Factory<Task<UploadResult,UploadResult>>(){
        @Override
        public Task<UploadResult, UploadResult> create() {
            return new ImmRetryResultHandleTask(immRetryResultPool);
        }
    });
    //立即上报上报结果信息处理
    public final ObjectPool<Task<UploadResult, List<Event>>> immResultHandlePool = new ObjectPool<Task<UploadResult,List<Event>>>(1, MAX_SIZE, "ImmResultHandleTask",new ObjectPool.Factory<Task<UploadResult,List<Event>>>(){
        @Override
        public Task<UploadResult, List<Event>> create() {
            return new ImmResultHandleTask(immResultHandlePool);
        }
    });
    //立即上报上报
    public final ObjectPool<Task<UploadResult, UploadResult>> immUploadPool = new ObjectPool<Task<UploadResult,UploadResult>>(1, MAX_SIZE, "ImmUploadTask",new ObjectPool.Factory<Task<UploadResult,UploadResult>>(){
        @Override
        public Task<UploadResult, UploadResult> create() {
            return new ImmUploadTask(immUploadPool);
        }
    });
    /**
     * Like immEventPopPool, this pool takes a String and yields List<Event>, so its output fits
     * the same successors.
     */
    public final ObjectPool<Task<String, List<Event>>> popAllCachePool = new ObjectPool<Task<String,List<Event>>>(1, MAX_SIZE, "PopAllCacheTask",new ObjectPool.Factory<Task<String,List<Event>>>(){
        @Override
        public Task<String, List<Event>> create() {
            return new PopAllCacheTask(popAllCachePool);
        }
    });
    //查询
    public final ObjectPool<Task<Integer, EventSegment>> queryPool = new ObjectPool<Task<Integer,EventSegment>>(1, MAX_SIZE, "QueryTask",new ObjectPool.Factory<Task<Integer,EventSegment>>(){
        @Override
        public Task<Integer, EventSegment> create() {
            return new QueryTask(queryPool);
        }
    });
    //缓存
    public final ObjectPool<Task<List<Event>, Integer>> storagePool = new ObjectPool<Task<List<Event>,Integer>>(1, MAX_SIZE, "StorageTask",new ObjectPool.Factory<Task<List<Event>,Integer>>(){
        @Override
        public Task<List<Event>, Integer> create() {
            return new StorageTask(storagePool);
        }
    });
    //更新数据库状态
    public final ObjectPool<Task<EventSegment, Object>> updateStoragePool = new ObjectPool<Task<EventSegment,Object>>(1, MAX_SIZE, "UpdateStorageTask",new ObjectPool.Factory<Task<EventSegment,Object>>(){
        @Override
        public Task<EventSegment, Object> create() {
            return new UpdateStorageTask(updateStoragePool);
        }
    });

    /**
     * Gives every pool the same trim size, with no check on poolSize here; the pools keep the
     * MAX_SIZE they were built with.
     */
    public void setPoolSize(int poolSize) {
        forbidCheckPool.trim(poolSize);
        dbInitPool.trim(poolSize);
        delayEventPopPool.trim(poolSize);
        delayUploadPool.trim(poolSize);
        eventInitPool.trim(poolSize);
        filterPool.trim(poolSize);
        immEventPopPool.trim(poolSize);
        immMergePool.trim(poolSize);
        immRetryPool.trim(poolSize);
        immRetryUploadPool.trim(poolSize);
        immRetryResultPool.trim(poolSize);
        immResultHandlePool.trim(poolSize);
        immUploadPool.trim(poolSize);
        popAllCachePool.trim(poolSize);
        queryPool.trim(poolSize);
        storagePool.trim(poolSize);
        updateStoragePool.trim(poolSize);
    }

    public ForbidCheckTask obtainForbidCheckTask() {
        // The downcast holds because each pool's factory only creates one concrete class. pools is
        // set on every acquire since Task.reset nulls it. Attaching the chain, setting the worker
        // and supplying params are left to the caller before deliver or run.
        ForbidCheckTask task = (ForbidCheckTask) forbidCheckPool.acquire();
        task.pools = this;
        return task;
    }

    public DbInitTask obtainDbInitTask(TaskScheduler scheduler, TaskChain chain, String tag) {
        // This is the only obtain method that attaches the chain. Unlike attach, it dereferences
        // scheduler directly, so a null scheduler argument fails here.
        DbInitTask task = (DbInitTask) dbInitPool.acquire();
        // attach() must come first. It overwrites scheduler and appId from the chain, and
        // the assignments below then replace them with the explicit argument.
        task.attach(chain);
        task.pools = this;
        task.scheduler = scheduler;
        task.tag = tag;
        task.appId = scheduler.getAppConfig().getAppId();
        return task;
    }

    public DelayUploadTask obtainDelayUploadTask(String tag) {
        DelayUploadTask task = (DelayUploadTask) delayUploadPool.acquire();
        task.pools = this;
        // tag has to be set again on every acquire because Task.reset clears it to null.
        task.tag = tag;
        return task;
    }

    public ImmEventPopTask obtainImmEventPopTask(boolean immediate) {
        ImmEventPopTask task = (ImmEventPopTask) immEventPopPool.acquire();
        task.pools = this;
        // The subclass flag is written on every acquire, so it reflects this caller whatever a
        // previous use of the object left behind.
        task.mImmediateConnectionActive = immediate;
        return task;
    }

    public DelayEventPopTask obtainDelayEventPopTask() {
        DelayEventPopTask task = (DelayEventPopTask) delayEventPopPool.acquire();
        task.pools = this;
        return task;
    }

    public PopAllCacheTask obtainPopAllCacheTask(boolean immediate) {
        PopAllCacheTask task = (PopAllCacheTask) popAllCachePool.acquire();
        task.pools = this;
        task.mImmediateConnectionActive = immediate;
        return task;
    }

    public QueryTask obtainQueryTask(String tag) {
        QueryTask task = (QueryTask) queryPool.acquire();
        task.pools = this;
        task.tag = tag;
        return task;
    }

    public EventInitTask obtainEventInitTask() {
        EventInitTask task = (EventInitTask) eventInitPool.acquire();
        task.pools = this;
        return task;
    }

    public StorageTask obtainStorageTask(boolean limitReport) {
        StorageTask task = (StorageTask) storagePool.acquire();
        task.pools = this;
        // As with the immediate flag, the limit-report switch is set fresh on each acquire from
        // the argument.
        task.mLimitReportEnabled = limitReport;
        return task;
    }

    public UpdateStorageTask obtainUpdateStorageTask(String tag) {
        UpdateStorageTask task = (UpdateStorageTask) updateStoragePool.acquire();
        task.pools = this;
        task.tag = tag;
        return task;
    }

    public FilterTask obtainFilterTask() {
        FilterTask task = (FilterTask) filterPool.acquire();
        task.pools = this;
        return task;
    }

    public ImmMergeTask obtainImmMergeTask() {
        ImmMergeTask task = (ImmMergeTask) immMergePool.acquire();
        task.pools = this;
        return task;
    }

    public ImmResultHandleTask obtainImmResultHandleTask() {
        ImmResultHandleTask task = (ImmResultHandleTask) immResultHandlePool.acquire();
        task.pools = this;
        return task;
    }

    public ImmRetryResultHandleTask obtainImmRetryResultHandleTask() {
        ImmRetryResultHandleTask task = (ImmRetryResultHandleTask) immRetryResultPool.acquire();
        task.pools = this;
        return task;
    }

    public ImmRetryTask obtainImmRetryTask() {
        ImmRetryTask task = (ImmRetryTask) immRetryPool.acquire();
        task.pools = this;
        return task;
    }

    public ImmRetryUploadTask obtainImmRetryUploadTask() {
        ImmRetryUploadTask task = (ImmRetryUploadTask) immRetryUploadPool.acquire();
        task.pools = this;
        return task;
    }

    public ImmUploadTask obtainImmUploadTask() {
        ImmUploadTask task = (ImmUploadTask) immUploadPool.acquire();
        task.pools = this;
        return task;
    }

    /**
     * Calls clear on all seventeen pools, in the same order that setPoolSize trims them.
     */
    public void clearAll() {
        forbidCheckPool.clear();
        dbInitPool.clear();
        delayEventPopPool.clear();
        delayUploadPool.clear();
        eventInitPool.clear();
        filterPool.clear();
        immEventPopPool.clear();
        immMergePool.clear();
        immRetryPool.clear();
        immRetryUploadPool.clear();
        immRetryResultPool.clear();
        immResultHandlePool.clear();
        immUploadPool.clear();
        popAllCachePool.clear();
        queryPool.clear();
        storagePool.clear();
        updateStoragePool.clear();
    }
}
