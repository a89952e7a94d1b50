/*
 * Static helpers for reading the current time, parsing and formatting date strings, and measuring
 * the span between two dates in a chosen unit. Methods without a format argument delegate to their
 * ...With counterparts using the per-thread yyyy-MM-dd HH:mm:ss pattern. The string span methods
 * parse both inputs to epoch milliseconds, subtract, convert by integer division and return the
 * absolute value. They return -1 when a date does not parse.
 */
package com.vivo.analytics.core.utils;

import com.vivo.analytics.internal.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    public static final int MILLISECOND = 1;
    public static final int SECOND_MILLIS = 1000;
    public static final int MINUTE_MILLIS = 60000;
    public static final int HOUR_MILLIS = 3600000;
    public static final int DAY_MILLIS = 86400000;
    private static final int ZERO = 0;
    private static final String TAG = "TimeUtils";
    private static final int LEAP_YEAR_CYCLE = 4;
    private static final int LEAP_CENTURY_CYCLE = 100;
    private static final int LEAP_400_CYCLE = 400;
    /**
     * Pattern used by every method that takes no format argument. It formats in the device's
     * default time zone. SimpleDateFormat is not thread-safe, so each thread has its own.
     */
    private static final ThreadLocal<SimpleDateFormat> DEFAULT_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                }
            };

    private TimeUtils() {
        // Throws even when the constructor is reached through reflection, so no instance can
        // exist.
        throw new UnsupportedOperationException("");
    }

    public static boolean isLeapYear(int year) {
        // && binds tighter than ||, so a year is leap when it is divisible by 4 and not by 100, or
        // divisible by 400. For example, 2024 and 2000 are leap years and 1900 is not.
        return year % LEAP_YEAR_CYCLE == ZERO && year % LEAP_CENTURY_CYCLE != ZERO ||
                year % LEAP_400_CYCLE == ZERO;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static Date currentDate() {
        return new Date();
    }

    public static long parseMillis(String date) {
        return parseMillisWith(date, DEFAULT_FORMAT.get());
    }

    public static Date parseDate(String date) {
        return parseDateWith(date, DEFAULT_FORMAT.get());
    }

    // Returns -1 when the text cannot be parsed.
    public static long parseMillisWith(String date, SimpleDateFormat format) {
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over instead of failing.
            return format.parse(date).getTime();
        } catch (ParseException e) {
            if (Logger.debugEnabled) {
                Logger.error(TAG, "string2Milliseconds Exception:", e);
            } else {
                Logger.error(TAG,
                        new StringBuilder()
                                .append("string2Milliseconds Exception:")
                                .append(e.getMessage())
                                .toString());
            }
        }
        return -1;
    }

    public static Date parseDateWith(String date, SimpleDateFormat format) {
        // A failed parse gives new Date(-1), one millisecond before the epoch, not null.
        return new Date(parseMillisWith(date, format));
    }

    public static String formatMillis(long millis) {
        return formatMillisWith(millis, DEFAULT_FORMAT.get());
    }

    public static String formatMillisWith(long millis, SimpleDateFormat format) {
        return format.format(new Date(millis));
    }

    public static String formatNow() {
        return formatDate(new Date());
    }

    public static String formatNowWith(SimpleDateFormat format) {
        return formatDateWith(new Date(), format);
    }

    public static String formatDate(Date date) {
        return formatDateWith(date, DEFAULT_FORMAT.get());
    }

    public static String formatDateWith(Date date, SimpleDateFormat format) {
        return format.format(date);
    }

    // Today's date as yyyy-MM-dd in GMT+8.
    public static String formatTodayGmt8() {
        // A new formatter is made on each call, so no ThreadLocal is needed. The fixed GMT+8 zone
        // makes the result independent of the device zone: at 20:00 UTC it already returns the
        // next day's date.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String result = formatter.format(new Date());
        return result;
    }

    public static long toMillis(Date date) {
        return date.getTime();
    }

    public static Date dateFromMillis(long millis) {
        return new Date(millis);
    }

    public static long elapsedSince(String date, TimeUnit2 unit) {
        return elapsedSinceFormatted(date, unit, DEFAULT_FORMAT.get());
    }

    public static long elapsedSinceFormatted(String date, TimeUnit2 unit, SimpleDateFormat format) {
        // The current time is formatted with the default pattern and then parsed with the given
        // format, so that format must read yyyy-MM-dd HH:mm:ss text.
        return elapsedBetweenFormatted(formatNow(), date, unit, format);
    }

    public static long elapsedBetween(String oldDate, String newDate, TimeUnit2 unit) {
        return elapsedBetweenFormatted(oldDate, newDate, unit, DEFAULT_FORMAT.get());
    }

    public static long elapsedBetweenFormatted(String oldDate, String newDate, TimeUnit2 unit, SimpleDateFormat format) {
        long oldMillis = parseMillisWith(oldDate, format);
        long newMillis = parseMillisWith(newDate, format);
        if (oldMillis == -1 || newMillis == -1) {
            // A date that does not parse gives -1, not a span.
            return -1;
        }
        // Math.abs makes argument order irrelevant. Example: 10:00:00 and 12:30:00 on the same day
        // are 9000000 ms apart, which in HOUR is 2 because the division truncates.
        return Math.abs(convert(oldMillis - newMillis, unit));
    }

    public static long elapsedSinceDate(Date date, TimeUnit2 unit) {
        return elapsedBetweenDates(currentDate(), date, unit);
    }

    public static long elapsedBetweenDates(Date oldDate, Date newDate, TimeUnit2 unit) {
        // Date arguments skip parsing, so no -1 failure value arises here.
        return Math.abs(convert(toMillis(newDate) - toMillis(oldDate), unit));
    }

    // Converts a millisecond span into the given unit.
    public static long convert(long millis, TimeUnit2 unit) {
        // Integer division truncates toward zero, so 59999 ms is 0 MIN. A negative span gives a
        // negative result, which the span methods above pass through Math.abs. A null unit throws
        // NullPointerException at the switch.
        switch (unit) {
            case MSEC:
                return millis / MILLISECOND;
            case SEC:
                return millis / SECOND_MILLIS;
            case MIN:
                return millis / MINUTE_MILLIS;
            case HOUR:
                return millis / HOUR_MILLIS;
            case DAY:
                return millis / DAY_MILLIS;
        }
        return -1;
    }


    /**
     * Units accepted by convert; each maps to one of the *_MILLIS divisors.
     */
    public enum TimeUnit2 {
        MSEC, SEC, MIN, HOUR, DAY
    }

}
