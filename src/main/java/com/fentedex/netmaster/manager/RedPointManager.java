package com.fentedex.netmaster.manager;

import android.content.Context;

import com.fentedex.netmaster.eventbus.message.EventRedPointChange;
import com.fentedex.netmaster.utils.FormatUtils;

import de.greenrobot.event.EventBus;

/**
 * The red points on the home page's tools: each shows until its screen is opened, and again on
 * the next day. Dismissing one posts EventRedPointChange(id, false).
 */
public class RedPointManager {
    public static final int ID_BOOST = 1001;
    public static final int ID_FIREWALL = 1002;

    private final SettingsManager settings;

    private RedPointManager(Context context) {
        settings = SettingsManager.getSettingInstance(context);
    }

    public static RedPointManager getInstance(Context context) {
        return new RedPointManager(context);
    }

    public boolean isShowModBoost() {
        return isShow(ID_BOOST);
    }

    public void tryDismissRedpointModBoost() {
        tryDismiss(ID_BOOST);
    }

    public void tryDismissRedpointModFirewall() {
        tryDismiss(ID_FIREWALL);
    }

    private boolean isShow(int id) {
        return !FormatUtils.thisTimeIsToday(settings.getLong(key(id), 0));
    }

    private void tryDismiss(int id) {
        if (isShow(id)) {
            settings.setLong(key(id), System.currentTimeMillis());
            EventBus.getDefault().post(new EventRedPointChange(id, false));
        }
    }

    private static String key(int id) {
        return "red_point_dismissed_" + id;
    }
}
