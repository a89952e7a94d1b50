/*
 * Compares CommonUtils.formatTimeBytes with a SimpleDateFormat in the default zone for one
 * instant. Then four threads each format and parse their own instant 2000 times through TimeUtils.
 * Every mismatch or runtime exception adds to a shared AtomicInteger, which must end at zero.
 */
package com.vivo.analytics.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dates are formatted from the time given, and the default-format helpers give right results when
 * threads use them at once.
 */
@RunWith(RobolectricTestRunner.class)
public class DateFormattingTest {

    @Test
    public void timeBytesShowTheTimeGiven() {
        final long time = 1700000000000L;

        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)),
                new String(CommonUtils.formatTimeBytes(time)));
    }

    @Test
    public void defaultFormatParsesRightOnManyThreads() throws Exception {
        final AtomicInteger wrong = new AtomicInteger();
        final List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Each thread's instant is 400 days (86,400,000 ms each) after the previous one; for t
            // = 3 that is 1,700,000,000,000 + 103,680,000,000 ms.
            final long time = 1700000000000L + t * 86400000L * 400;
            final String text = TimeUtils.formatMillis(time);
            threads.add(new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    try {
                        // Every instant is a whole number of seconds, so the round trip holds even
                        // for a format without milliseconds.
                        if (TimeUtils.parseMillis(text) != time || !text.equals(TimeUtils.formatMillis(time))) {
                            wrong.incrementAndGet();
                        }
                    } catch (RuntimeException e) {
                        // A formatter shared by threads at once can throw instead of giving a
                        // wrong text, so exceptions also count as failures.
                        wrong.incrementAndGet();
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            // Joining every thread before reading the counter ensures all increments have
            // happened.
            thread.join();
        }

        assertEquals(0, wrong.get());
    }
}
