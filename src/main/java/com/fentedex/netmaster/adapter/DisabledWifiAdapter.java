/*
 * Fills the Wi-Fi list with one row that cannot be clicked while Wi-Fi is off. Each bind reads
 * this month's used data and the plan size from WifiConnectFragment. The row's open button calls
 * back into that fragment to turn Wi-Fi on.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.home.WifiConnectFragment;
import com.fentedex.netmaster.utils.FileSizeUtils;

/** The list while Wi-Fi is off: this month's mobile data use and a button that turns Wi-Fi on. */
public class DisabledWifiAdapter extends BaseAdapter {
    private final Activity activity;
    private final WifiConnectFragment fragment;

    public DisabledWifiAdapter(Activity activity, WifiConnectFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The single row has no backing item, so null is returned.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The row itself takes no list clicks; the open button inside it still receives its own
        // clicks.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_wifi_disabled, parent, false);
        String used = FileSizeUtils.formatFileSize(activity, fragment.getUsedDataSize());
        // A plan total above 0 shows usage against the plan in wifi_month_usage_plan. A total of 0
        // or less shows only the used amount in wifi_month_usage.
        long total = fragment.getTotalMonthFlow();
        ((TextView) convertView.findViewById(R.id.wifi_disabled_usage)).setText(total > 0
                ? activity.getString(R.string.wifi_month_usage_plan, used, FileSizeUtils.formatFileSize(activity, total))
                : activity.getString(R.string.wifi_month_usage, used));
        convertView.findViewById(R.id.wifi_disabled_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openWifi();
            }
        });
        return convertView;
    }
}
