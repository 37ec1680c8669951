/*
 * Reads and writes usage counters in the SettingsManager store under fixed keys. Each getter falls
 * back to a default when its key was never written. The daily boost count is saved together with
 * the time of its last write, and the getter compares that time's date with today, so the count
 * resets at local midnight without any scheduled job. isOverData reads two data-plan values under
 * keys this class never writes.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;

import com.fentedex.netmaster.manager.SettingsManager;

/** Counters of boosts and cleans, and the rating-prompt state (kept in SettingsManager). */
public class CleanStatsHelper {
    public static final String KEY_CLEAN_TIMES = "clean_times";
    public static final String KEY_TODAY_BOOST_TIMES = "today_boost_times";
    public static final String KEY_TODAY_BOOST_DAY = "today_boost_day";
    public static final String KEY_LAST_BOOST_TIME = "last_boost_time";
    /** Whether the user still accepts the rating prompt (the prompt writes it). */
    public static final String KEY_AGREE_SHOW_DIALOG = "rate_agree_show_dialog";
    /** How often the rating prompt has shown (the prompt writes it). */
    public static final String KEY_RATE_SHOW_TIMES = "rate_show_times";

    private static SettingsManager settings(Context context) {
        return SettingsManager.getSettingInstance(context);
    }

    public static int getCleanTimes(Context context) {
        return settings(context).getInt(KEY_CLEAN_TIMES, 0);
    }

    public static void setCleanTimes(Context context, int times) {
        settings(context).setInt(KEY_CLEAN_TIMES, times);
    }

    /** Boosts today; a count stored on an earlier day reads as 0. */
    public static int getTodayBoostTimes(Context context) {
        SettingsManager s = settings(context);
        // A day that was never written reads as 0, the epoch, which is never today, so a fresh
        // install reports 0 boosts.
        if (!FormatUtils.thisTimeIsToday(s.getLong(KEY_TODAY_BOOST_DAY, 0))) {
            return 0;
        }
        return s.getInt(KEY_TODAY_BOOST_TIMES, 0);
    }

    public static void setTodayBoostTimes(Context context, int times) {
        SettingsManager s = settings(context);
        s.setInt(KEY_TODAY_BOOST_TIMES, times);
        // Every write stamps the current time. On a new day, reading the count (0, since the
        // stored day is stale) and adding one therefore starts the new day from 0.
        s.setLong(KEY_TODAY_BOOST_DAY, System.currentTimeMillis());
    }

    public static long getLastBoostTime(Context context) {
        return settings(context).getLong(KEY_LAST_BOOST_TIME, 0);
    }

    public static void setLastBoostTime(Context context, long time) {
        settings(context).setLong(KEY_LAST_BOOST_TIME, time);
    }

    public static boolean getIsAgreeShowDialog(Context context) {
        // Defaults to true: until the prompt stores false, the user counts as accepting it.
        return settings(context).getBoolean(KEY_AGREE_SHOW_DIALOG, true);
    }

    public static int getTotalRateShowTimes(Context context) {
        return settings(context).getInt(KEY_RATE_SHOW_TIMES, 0);
    }

    /** Whether this month's mobile data use has reached the plan (no plan: false). */
    public static boolean isOverData(Context context) {
        SettingsManager s = settings(context);
        // -1 marks an unset plan. The check total > 0 rejects both an unset plan and a zero plan,
        // so an unset total returns false whatever the usage. With a total of 2 GB and 2 GB used,
        // it returns true.
        long total = s.getLong("total_data_flow", -1);
        return total > 0 && s.getLong("use_data_flow", -1) >= total;
    }
}
