/*
 * Turns byte counts into localized text with a unit taken from string resources, and reads per-app
 * traffic counters. formatFileSizeValueSuffix does the scaling and rounding. The formatFileSize
 * overloads join its two parts through the fileSizeSuffix resource, with an optional replacement
 * text for exactly zero. The traffic readers return 0 in place of negative or unreadable values.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.NumberFormat;

import aza.internet.connection.speed.test.R;

/**
 * Byte counts as text: "number+unit" without a space ("850B", "1.2KB"). A value moves to the next
 * unit (1024 times larger) once it passes 900.
 */
public class FileSizeUtils {
    /**
     * The index into this array is the number of divisions by 1024 done so far, so the array's
     * length caps the largest unit at TB.
     */
    private static final int[] UNITS = {R.string.byteShort, R.string.kilobyteShort, R.string.megabyteShort,
            R.string.gigabyteShort, R.string.terabyteShort};

    /** [value, unit]; shortForm keeps fewer decimals. Negative sizes keep their sign. */
    public static String[] formatFileSizeValueSuffix(Context context, long bytes, boolean shortForm) {
        double value = Math.abs((double) bytes);
        int unit = 0;
        // The 900 threshold moves up a unit before 1024 is reached: 950 bytes becomes 0.93 KB, not
        // 950 B. A value above 900 TB stays in TB.
        while (value > 900 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getInstance(LayoutUtils.getLocale(context));
        format.setGroupingUsed(false);
        int decimals;
        // Fewer decimals are kept as the value grows. 1536 bytes is 1.5 KB and prints "1.50"
        // ("1.5" in short form). 15360 bytes prints "15.0" ("15" in short form). Plain bytes never
        // show decimals.
        if (unit == 0 || value >= 100) {
            decimals = 0;
        } else if (value >= 10) {
            decimals = shortForm ? 0 : 1;
        } else {
            decimals = shortForm ? 1 : 2;
        }
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        // The sign was dropped for scaling and is put back only here, so -2048 gives "-2.00" with
        // KB.
        String number = format.format(bytes < 0 ? -value : value);
        return new String[] {number, context.getString(UNITS[unit])};
    }

    public static String formatFileSize(Context context, long bytes, boolean shortForm, String zeroText) {
        // zeroText replaces only an exact 0. With null, a 0 goes through the normal formatting.
        if (bytes == 0 && zeroText != null) {
            return zeroText;
        }
        String[] parts = formatFileSizeValueSuffix(context, bytes, shortForm);
        return context.getString(R.string.fileSizeSuffix, parts[0], parts[1]);
    }

    public static String formatFileSize(Context context, long bytes, String zeroText) {
        return formatFileSize(context, bytes, false, zeroText);
    }

    public static String formatFileSize(Context context, long bytes) {
        return formatFileSize(context, bytes, false, null);
    }

    /** A data amount as [whole megabytes, MB] below 1 GB, else [gigabytes with up to 2 decimals, GB]. */
    public static String[] formatFileSizeInteger(Context context, long bytes) {
        NumberFormat format = NumberFormat.getInstance(LayoutUtils.getLocale(context));
        format.setGroupingUsed(false);
        // Example: 512 MB worth of bytes gives "512" with MB. 1.5 GB gives "1.5" with GB, because
        // a maximum of two fraction digits drops trailing zeros.
        if (bytes < 1024L * 1024 * 1024) {
            format.setMaximumFractionDigits(0);
            return new String[] {format.format(bytes / (1024.0 * 1024)), context.getString(R.string.megabyteShort)};
        }
        format.setMaximumFractionDigits(2);
        return new String[] {format.format(bytes / (1024.0 * 1024 * 1024)), context.getString(R.string.gigabyteShort)};
    }

    /** Bytes an app has received: from the system's counters, or else from /proc/uid_stat. */
    public static long getRxBytesManual(int uid, boolean useSystemStats) {
        // TrafficStats returns UNSUPPORTED (-1) where counts are unavailable, and positive maps
        // that to 0.
        return useSystemStats ? positive(TrafficStats.getUidRxBytes(uid)) : readUidStat(uid, "tcp_rcv");
    }

    /** Bytes an app has sent, as getRxBytesManual. */
    public static long getTxBytesManual(int uid, boolean useSystemStats) {
        return useSystemStats ? positive(TrafficStats.getUidTxBytes(uid)) : readUidStat(uid, "tcp_snd");
    }

    private static long positive(long value) {
        return value < 0 ? 0 : value;
    }

    private static long readUidStat(int uid, String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/uid_stat/" + uid + "/" + name))) {
            return Long.parseLong(reader.readLine().trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
