/*
 * The first test sends one immediate event through the whole SDK and waits for the server to
 * receive it on reportSingleImd. After another second of settling it expects no rows in the 102
 * events database. The second test drives ImmEventPopTask alone. A proxied TaskScheduler hands it
 * an "imme" EventCache, a "white" EventCache and an AtomicInteger counter. Each of two process
 * calls must pop one event, while the counter drops only once.
 */
package com.vivo.analytics.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.a.cache.EventCache;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.dispatch2.TaskScheduler;
import com.vivo.analytics.event.task.ImmEventPopTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job: an immediate event is sent at once (its failure path is ImmediateEventRetryTest: the SDK is
 * one per process, so each class starts it once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImmediateEventTest {
    private final PipelineRig rig = new PipelineRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void immediateEventIsSentAtOnceAndNotKept() throws Exception {
        rig.startServer().startSdk(true);
        VivoTracker.onImmediateEvent(DelayEventTest.event("I01|001"));

        PipelineRig.await(() -> rig.received("I01|001") == 1, 20);
        assertEquals("reportSingleImd", rig.server.getReceived().get(0).report);
        // Gives any late write time to land, so a zero is not read too early.
        PipelineRig.settle(1000);
        assertEquals(0, rig.storedEvents(102, PipelineRig.APP_ID));
    }

    @Test
    public void aPopTaskTakesOneImmediateConnectionForAllItsCalls() {
        EventCache<Event> imme = new EventCache<>(PipelineRig.APP_ID, "imme");
        EventCache<Event> white = new EventCache<>(PipelineRig.APP_ID, "white");
        imme.add(DelayEventTest.event("I01|002"), 100);
        white.add(DelayEventTest.event("I01|003"), 100);
        // Starts at 2 so a single decrement reads 1; a second decrement would show 0.
        AtomicInteger connections = new AtomicInteger(2);
        ImmEventPopTask task = new ImmEventPopTask(null);
        // getCounter yields the counter, and any other call picks a cache by its second argument:
        // true gives white, false gives imme.
        task.scheduler = (TaskScheduler) Proxy.newProxyInstance(TaskScheduler.class.getClassLoader(),
                new Class<?>[]{TaskScheduler.class}, (proxy, method, args) ->
                        "getCounter".equals(method.getName()) ? connections : (boolean) args[1] ? white : imme);

        // The two caches hold one event each, and each call returns one.
        assertEquals(1, task.process("").size());
        assertEquals(1, task.process("").size());
        assertEquals(1, connections.get());
    }
}
