package com.vivo.analytics.warn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vivo.analytics.TestDevice;
import com.vivo.analytics.core.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The SDK's exception counts are reported at once when the SDK version changed, then once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionReportOnceADayTest {

    @Test
    public void afterAVersionChangeReportCountsAreKeptForTheDay() throws Exception {
        TestDevice.awaitDispatcher();
        WarnExceptionCache cache = new WarnExceptionCache(RuntimeEnvironment.getApplication(), "test");
        // counts begun today by an older SDK version
        cache.sdkVersion = "3400";
        cache.exceptDate = TimeUtils.formatTodayGmt8();

        WarnExceptionCache.doRecordException(cache, "e1", new IOException());
        assertNull(cache.exceptInfo);
        WarnExceptionCache.doRecordException(cache, "e1", new IOException());
        assertEquals("{\"e1\":\"{\\\"IOException\\\":1}\"}", cache.exceptInfo);
    }
}
