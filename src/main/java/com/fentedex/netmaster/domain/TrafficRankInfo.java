/*
 * Holds one report row keyed by a package name or a special key. The caller fills rows with byte
 * counts and builds the special names once with createOsAAndRemoveList. fillAppInfo2 then sets
 * each row's name and type, and trafficComparator sorts the rows by bytes.
 */
package com.fentedex.netmaster.domain;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import aza.internet.connection.speed.test.R;

/**
 * One app's mobile data in a report. pname is a package name, or one of the keys DataUsageManager
 * gives traffic that belongs to no installed app (KEY_SYSTEM, KEY_REMOVED, KEY_TETHERING).
 */
public class TrafficRankInfo implements Serializable {
    public static final String KEY_SYSTEM = "system";
    public static final String KEY_REMOVED = "removed";
    public static final String KEY_TETHERING = "tethering";

    public static final int TYPE_APP = 0;
    public static final int TYPE_SYSTEM = 1;
    public static final int TYPE_REMOVED = 2;

    /** Most bytes first. */
    public static final Comparator<TrafficRankInfo> trafficComparator = new Comparator<TrafficRankInfo>() {
        @Override
        public int compare(TrafficRankInfo a, TrafficRankInfo b) {
            // The arguments are reversed to give descending order, and Long.compare avoids the
            // overflow a subtraction could cause. Example: 500 and 300 bytes give
            // Long.compare(300, 500) = -1, so 500 sorts first.
            return Long.compare(b.trafficBytes, a.trafficBytes);
        }
    };

    private final String pname;
    public String appName;
    /**
     * Filled by the caller; fillAppInfo2 leaves it untouched.
     */
    public long trafficBytes;
    /** TYPE_APP for an installed app, TYPE_SYSTEM for the OS and tethering, TYPE_REMOVED for apps gone. */
    public int appType = TYPE_APP;

    public TrafficRankInfo(String packageName) {
        this.pname = packageName;
    }

    public String getPname() {
        return pname;
    }

    /** The names of the entries that are no app: the OS, removed apps and tethering. */
    public static Map<String, String> createOsAAndRemoveList(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_SYSTEM, context.getString(R.string.data_usage_system));
        map.put(KEY_REMOVED, context.getString(R.string.data_usage_removed));
        map.put(KEY_TETHERING, context.getString(R.string.data_usage_tethering));
        return map;
    }

    /** Sets each entry's name and type; a package no longer installed counts as removed. */
    public static void fillAppInfo2(List<TrafficRankInfo> list, Map<String, String> osAndRemoved, Context context) {
        PackageManager pm = context.getPackageManager();
        for (TrafficRankInfo info : list) {
            // Special keys are checked before the package manager, so "system", "removed" and
            // "tethering" never reach the lookup.
            String special = osAndRemoved.get(info.pname);
            if (special != null) {
                info.appName = special;
                // Only the removed key maps to TYPE_REMOVED; system and tethering both map to
                // TYPE_SYSTEM.
                info.appType = KEY_REMOVED.equals(info.pname) ? TYPE_REMOVED : TYPE_SYSTEM;
                continue;
            }
            try {
                ApplicationInfo ai = pm.getApplicationInfo(info.pname, 0);
                info.appName = String.valueOf(pm.getApplicationLabel(ai));
                info.appType = TYPE_APP;
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be found keeps its package name as its label.
                info.appName = info.pname;
                info.appType = TYPE_REMOVED;
            }
        }
    }
}
