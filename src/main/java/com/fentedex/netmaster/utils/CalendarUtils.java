/*
 * Converts timestamps to local calendar days and formats them. Every day comparison goes through
 * startOfDay, which zeroes the time fields in the default time zone, so two moments on the same
 * date compare equal. Day offsets count backward from the current moment.
 */
package com.fentedex.netmaster.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Day arithmetic in calendar days of the phone's time zone; a day offset counts back from today. */
public class CalendarUtils {
    /**
     * Milliseconds in a nominal 24-hour day, used only to turn a midnight-to-midnight span into a
     * count of days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Returns midnight at the start of time's local date. It builds a fresh Calendar on each call,
     * so callers share no state.
     */
    private static Calendar startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The month of the year, 1 to 12. */
    public static int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /** Midnight of the first day of time's month. */
    public static long getTimesMonthFirstDay(long time) {
        Calendar c = startOfDay(time);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Calendar days from b's day to a's day (negative when a is earlier). */
    public static int diffDays(long a, long b) {
        // Rounding absorbs the hour a daylight-saving change adds or removes.
        return (int) Math.round((startOfDay(a).getTimeInMillis() - startOfDay(b).getTimeInMillis()) / (double) DAY);
    }

    /** Days since installation: 0 on the install day. */
    public static int getDistanceInstallTime(long installTime) {
        // Both ends are cut to midnight first. For example, an install yesterday at 23:00 read
        // today at 08:00 gives 1, although only nine hours have passed.
        return diffDays(System.currentTimeMillis(), installTime);
    }

    /** Now, dayOffset days ago. */
    public static long getCalculateTimeInMillis(int dayOffset) {
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls across months and years, so an offset that reaches past the
        // start of the year lands in the previous year; the clock time is kept.
        c.add(Calendar.DAY_OF_YEAR, -dayOffset);
        return c.getTimeInMillis();
    }

    /** The day dayOffset days ago, in the pattern. */
    public static String getCalculateTime(int dayOffset, String pattern, Locale locale) {
        // A new SimpleDateFormat is built on every call, because that class keeps mutable state
        // and is not thread-safe.
        return new SimpleDateFormat(pattern, locale).format(new Date(getCalculateTimeInMillis(dayOffset)));
    }

    /** "MM/dd - MM/dd" from the earlier to the later day. */
    public static String getTimeBucket(long start, long end, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd", locale);
        // min and max let callers pass the two ends in either order.
        return format.format(new Date(Math.min(start, end))) + " - " + format.format(new Date(Math.max(start, end)));
    }

    public static boolean isSaturday() {
        return isSaturday(System.currentTimeMillis());
    }

    public static boolean isSaturday(long time) {
        return dayOfWeek(time) == Calendar.SATURDAY;
    }

    public static boolean isSunday(long time) {
        return dayOfWeek(time) == Calendar.SUNDAY;
    }

    /**
     * DAY_OF_WEEK uses Calendar's fixed constants (SUNDAY is 1, SATURDAY is 7), whatever the
     * locale's first day of the week.
     */
    private static int dayOfWeek(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.DAY_OF_WEEK);
    }
}
