package com.fentedex.netmaster.manager;

import android.content.SharedPreferences;

/** Keeps the time the data-usage report was last refreshed. */
public class RefreshTimeHelper {
    public static final String KEY_REFRESH_TIME = "data_report_refresh_time";

    public static void initRefreshTime(SharedPreferences prefs) {
        prefs.edit().putLong(KEY_REFRESH_TIME, System.currentTimeMillis()).apply();
    }
}
