/*
 * Lists scanned devices in item_device rows. setData copies the given list, so later changes to
 * the caller's list reach the adapter only through another setData call. Subclasses read and grow
 * the protected data list directly. The static helpers displayName and typeName are shared with
 * DeviceListAdapter2's detail dialog.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;

import java.util.ArrayList;
import java.util.List;

import aza.internet.connection.speed.test.R;

/** A list of devices: name (mDNS name, else stored name or vendor), kind, IP and MAC. */
public class DeviceListAdapter extends BaseAdapter {
    protected final Context context;
    protected final String ssid;
    protected List<EventScanWifiDeviceUpdate.DeviceInfo> data = new ArrayList<>();

    public DeviceListAdapter(Context context, String ssid) {
        this.context = context;
        this.ssid = ssid;
    }

    public void setData(List<EventScanWifiDeviceUpdate.DeviceInfo> list) {
        // A null list gives an empty one, so getCount returns 0 instead of failing.
        data = list == null ? new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>() : new ArrayList<>(list);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public EventScanWifiDeviceUpdate.DeviceInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        EventScanWifiDeviceUpdate.DeviceInfo info = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(displayName(context, info));
        ((TextView) convertView.findViewById(R.id.tv_device_type)).setText(typeName(context, info.type));
        ((TextView) convertView.findViewById(R.id.tv_device_ip)).setText(info.ip);
        ((TextView) convertView.findViewById(R.id.tv_device_mac)).setText(
                info instanceof DeviceDatabase.Device ? ((DeviceDatabase.Device) info).mac : "");
        return convertView;
    }

    /**
     * Takes a non-empty mDNS name first, then a non-empty stored name, and otherwise the
     * device_unknown string.
     */
    static String displayName(Context context, EventScanWifiDeviceUpdate.DeviceInfo info) {
        if (!TextUtils.isEmpty(info.mdnsName)) {
            return info.mdnsName;
        }
        return TextUtils.isEmpty(info.name) ? context.getString(R.string.device_unknown) : info.name;
    }

    static String typeName(Context context, int type) {
        String[] types = context.getResources().getStringArray(R.array.device_types);
        // A type outside the device_types array falls back to entry 0. With five entries, type 7
        // and type -1 both show types[0].
        return types[type >= 0 && type < types.length ? type : 0];
    }
}
