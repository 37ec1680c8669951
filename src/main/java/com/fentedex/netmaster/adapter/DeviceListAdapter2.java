/*
 * Extends DeviceListAdapter with a null ssid and a growing list. Scan results arrive through
 * addData or synchronData, which replace the entry with the same IP or append a new one. The
 * caller then calls notifyDataSetChanged, whose override pushes the device count into the
 * DevicePromptView before the list redraws. A tap on a row opens an AlertDialog with that device's
 * details. Only the latest dialog is kept, and closeInfoDialog dismisses it.
 */
package com.fentedex.netmaster.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.utils.DevicePromptView;

import java.util.List;

import aza.internet.connection.speed.test.R;

/** The online devices of the Wi-Fi; scan updates merge in by IP; a tap shows the device's details. */
public class DeviceListAdapter2 extends DeviceListAdapter {
    private final DevicePromptView prompt;
    private AlertDialog infoDialog;

    public DeviceListAdapter2(Context context, DevicePromptView prompt) {
        super(context, null);
        this.prompt = prompt;
    }

    public void addData(List<EventScanWifiDeviceUpdate.DeviceInfo> list) {
        for (EventScanWifiDeviceUpdate.DeviceInfo info : list) {
            synchronData(info);
        }
    }

    public List<EventScanWifiDeviceUpdate.DeviceInfo> getData() {
        // Returns the live list, not a copy, so changes the caller makes appear at the next
        // redraw.
        return data;
    }

    /** Puts the device in place of the one with its IP, or adds it. */
    public void synchronData(EventScanWifiDeviceUpdate.DeviceInfo info) {
        for (int i = 0; i < data.size(); i++) {
            // An entry with a null IP never matches. If the list holds .2 and .5, an update for .5
            // replaces index 1 and the size stays 2, while an update for .9 is appended and the
            // size becomes 3.
            if (data.get(i).ip != null && data.get(i).ip.equals(info.ip)) {
                data.set(i, info);
                return;
            }
        }
        data.add(info);
    }

    @Override
    public void notifyDataSetChanged() {
        prompt.setCount(data.size());
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The click listener is set on every bind so that a recycled row opens the device now at
        // this position, not the one it showed before.
        View view = super.getView(position, convertView, parent);
        final EventScanWifiDeviceUpdate.DeviceInfo info = getItem(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog(info);
            }
        });
        return view;
    }

    private void showInfoDialog(EventScanWifiDeviceUpdate.DeviceInfo info) {
        // Dismisses any earlier dialog first so repeated taps do not stack dialogs.
        closeInfoDialog();
        String mac = "", vendor = "";
        // Only DeviceDatabase.Device entries have a MAC and a vendor; other entries show both
        // empty, and a null vendor also becomes empty.
        if (info instanceof DeviceDatabase.Device) {
            mac = ((DeviceDatabase.Device) info).mac;
            vendor = ((DeviceDatabase.Device) info).vendor;
        }
        infoDialog = new AlertDialog.Builder(context)
                .setTitle(displayName(context, info))
                .setMessage(context.getString(R.string.device_info, typeName(context, info.type), info.ip, mac,
                        vendor == null ? "" : vendor))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void closeInfoDialog() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
    }
}
