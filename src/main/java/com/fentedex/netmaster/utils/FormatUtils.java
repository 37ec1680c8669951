/*
 * Small stateless helpers: locale-aware number text, digit normalization so user input can be
 * parsed, speed and signal formatting, and the point scores shown for boosting and cache cleaning.
 * Besides the Context lookups, only levelPercentAndSingleImprove and thisTimeIsToday depend on
 * outside state, through WifiUtils and the current clock.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.NumberFormat;
import java.util.Calendar;

/** Number formats of the app and the small rules behind its percentages. */
public class FormatUtils {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that
            // exception is the "not installed" answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.75 is 44 px; Math.round picks the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The number in the app's locale, without grouping, with at most one decimal ("5", "2.5"). */
    public static String formatNumber(Context context, float number) {
        NumberFormat format = NumberFormat.getInstance(LayoutUtils.getLocale(context));
        format.setGroupingUsed(false);
        // The minimum number of fraction digits stays 0, so a whole number prints without a
        // decimal point.
        format.setMaximumFractionDigits(1);
        return format.format(number);
    }

    /** Turns Arabic-Indic and Persian digits (and the Arabic decimal mark) into ASCII ones. */
    public static String Arabic2IntString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Arabic-Indic digits U+0660 to U+0669 and the extended Persian digits U+06F0 to
            // U+06F9 map by offset to '0' to '9'. U+066B is the Arabic decimal separator.
            if (c >= '\u0660' && c <= '\u0669') {
                sb.append((char) ('0' + c - '\u0660'));
            } else if (c >= '\u06f0' && c <= '\u06f9') {
                sb.append((char) ('0' + c - '\u06f0'));
            } else if (c == '\u066b') {
                sb.append('.');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Makes a decimal comma a point, so Float.parseFloat reads the text. */
    public static String formatPoint(String text) {
        // Every comma becomes a point, so the input must not contain grouping separators.
        return text == null ? null : text.replace(',', '.').replace('\u066b', '.');
    }

    /** A speed in bytes per second, e.g. "850 B/s", "1.5 MB/s". */
    public static String formatSpeed(long bytesPerSecond) {
        String[] units = {"B/s", "KB/s", "MB/s", "GB/s"};
        double value = bytesPerSecond;
        int unit = 0;
        // Unlike FileSizeUtils, this steps up at 1024 and stops at GB/s. Example: 1,572,864 B/s is
        // divided twice to give "1.5 MB/s".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes print as a whole number. Scaled values always have one decimal and use
        // Locale.US, so the point never turns into a comma.
        return unit == 0 ? bytesPerSecond + " " + units[0] : String.format(java.util.Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Signal percent of an RSSI: -100 dBm or less is 0, -50 dBm or more is 100, linear between. */
    public static int levelPercent(int rssi) {
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -50) {
            return 100;
        }
        // Example: -75 dBm gives 2 * 25 = 50 percent; each dBm is worth two points.
        return 2 * (rssi + 100);
    }

    /** The signal percent, 5 points higher (at most 100) on a network whose signal was improved. */
    public static int levelPercentAndSingleImprove(Context context, int rssi, String bssid) {
        int percent = levelPercent(rssi);
        if (WifiUtils.isImproved(context, bssid)) {
            // min stops the bonus from pushing 98 up to 103.
            percent = Math.min(100, percent + 5);
        }
        return percent;
    }

    public static boolean thisTimeIsToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Both the year and the day of the year must match, so the same date one year earlier is
        // not today.
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /** The speed gain of freeing an app's traffic (or cache): 1 point per MB, from 1 to 10. */
    public static int getBoostPercent(long bytes) {
        // Integer division rounds down, so 2.9 MB scores 2. Anything under 1 MB still scores 1,
        // and 10 MB or more scores 10.
        return (int) Math.min(10, Math.max(1, bytes / (1024 * 1024)));
    }

    /** The speed gain of clearing the system cache: none for an empty cache. */
    public static int computeSpeedimprove(long cacheSize) {
        // A zero or negative size scores 0, not the minimum of 1 that getBoostPercent would give.
        return cacheSize > 0 ? getBoostPercent(cacheSize) : 0;
    }
}
