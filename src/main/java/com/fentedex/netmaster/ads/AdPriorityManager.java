/*
 * Reads a placement's network order from the app settings and splits it into a list. The singleton
 * holds no state of its own.
 */
package com.fentedex.netmaster.ads;

import android.content.Context;
import android.text.TextUtils;

import com.fentedex.netmaster.manager.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The order in which a placement asks the ad networks. The setting "ad_priority_<placement>"
 * holds it as a comma list (facebook, admob, admob_ecpm_floor, adx, none); facebook then admob
 * when unset.
 */
public class AdPriorityManager {
    public static final String DEFAULT_PRIORITY = "facebook,admob";
    private static AdPriorityManager instance;

    public static synchronized AdPriorityManager initInstance() {
        if (instance == null) {
            instance = new AdPriorityManager();
        }
        return instance;
    }

    public List<String> getPriorityList(Context context, String adName) {
        String value = SettingsManager.getSettingInstance(context).getString("ad_priority_" + adName, null);
        // A null or empty setting falls back to the default order.
        if (TextUtils.isEmpty(value)) {
            value = DEFAULT_PRIORITY;
        }
        List<String> list = new ArrayList<>();
        // Entries are trimmed and blank ones dropped: " admob, ,facebook " gives [admob,
        // facebook]. A value of only commas gives an empty list, not the default. Case is kept as
        // written.
        for (String s : Arrays.asList(value.split(","))) {
            if (s.trim().length() > 0) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
