package app.detect.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;

import app.detect.worker.LightWorkerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Job 9, memory detection: the widget process's memory notice reaches the detector's receiver,
 * which records a process over its PSS limit at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryDetectTest {
    static final String PKG = "com.vivo.ese.widget";

    @After
    public void tearDown() {
        DetectConstants.ProcessWhitelist.packages.clear();
    }

    private static void sendMemory(Context context, int otherPssKb) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        info.otherPss = otherPssKb;
        Intent intent = new Intent("com.vivo.widget.memory_action_" + PKG);
        intent.putExtra("key_memory_info", info);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(LightWorkerThread.getInstance().handler.getLooper()).idle();
    }

    @Test
    public void overLimitIsRecordedOncePerDayAndListedPackagesGetMore() {
        Context context = RuntimeEnvironment.getApplication();
        LightWorkerThread.instance = null;
        DetectManager manager = new DetectManager();
        DetectParam param = new DetectParam(PKG, -1, 10430, "1.4.3", 10079, "10079_10", "10079_20", "10079_30");
        manager.detectParam = param;
        manager.packageName = param.packageName;
        manager.ffpmCollector = new FFPMCollector(param);
        assertEquals(true, manager.ffpmCollector.enabled && manager.ffpmCollector.memoryDetectEnabled);
        new MemoryReceiverRegistrar(manager, context).run();
        ShadowSystemClock.advanceBy(Duration.ofHours(25));

        // 30000 KB is under the 35 MB limit of an unlisted package: nothing is recorded.
        sendMemory(context, 30000);
        assertEquals(0, manager.ffpmCollector.lastReportTime);

        // 40000 KB is over it: recorded, and stamped.
        sendMemory(context, 40000);
        long first = manager.ffpmCollector.lastReportTime;
        assertEquals(SystemClock.elapsedRealtime(), first);

        // Within 24 hours a second excess is not recorded again.
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        sendMemory(context, 50000);
        assertEquals(first, manager.ffpmCollector.lastReportTime);

        // A listed package may use up to 100 MB, so 50000 KB is fine even a day later.
        DetectConstants.ProcessWhitelist.packages.add(PKG);
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        sendMemory(context, 50000);
        assertEquals(first, manager.ffpmCollector.lastReportTime);
        sendMemory(context, 110000);
        assertEquals(SystemClock.elapsedRealtime(), manager.ffpmCollector.lastReportTime);

        new MemoryReceiverUnregistrar(manager, context).run();
    }
}
