/*
 * Binds the views of a device-list header and keeps three values in step with them: the protection
 * flag, the unread record count and the online count. setDeviceProtectView and setSSID both end in
 * updateRecordUnreadDisplay, so the unread badge is recounted from DeviceDatabase whenever either
 * input changes. The badge shows only when protection is on and something is unread. A tap on the
 * protect text or the badge opens the spy-protect screen when protection is on, and otherwise
 * opens the turn-on dialog. The first branch casts the activity to DevicesNeoActivity.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.manager.SettingsManager;

import aza.internet.connection.speed.test.R;

/**
 * The prompt area of the device list header: the Wi-Fi name, the scan progress bar or the online
 * count, the device-protection state and the unread protect records, which open the spy-protect
 * screen.
 */
public class DevicePromptView {
    private final Activity activity;
    public ProgressBar scanProgressBar;
    /** The whole prompt, shown once the first connection check ran. */
    public View promptView;
    public boolean protectEnabled;
    public int unreadCount;
    public int onlineCount;
    private final TextView ssidView;
    private final TextView countView;
    private final TextView protectView;
    private final TextView unreadView;
    private String ssid;
    private AlertDialog protectDialog;

    /**
     * root must contain all five view ids. The last step applies the stored protection setting, so
     * the labels and badge are right before the first display.
     */
    public DevicePromptView(Activity activity, View root) {
        this.activity = activity;
        promptView = root;
        scanProgressBar = (ProgressBar) root.findViewById(R.id.pb_device_scan);
        ssidView = (TextView) root.findViewById(R.id.tv_device_ssid);
        countView = (TextView) root.findViewById(R.id.tv_device_count);
        protectView = (TextView) root.findViewById(R.id.tv_device_protect);
        unreadView = (TextView) root.findViewById(R.id.tv_protect_unread);
        // One listener serves both texts so they behave the same way. It reads protectEnabled when
        // tapped, not when built.
        View.OnClickListener toSpyProtect = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (protectEnabled) {
                    ((DevicesNeoActivity) DevicePromptView.this.activity).toSpyProtect();
                } else {
                    showProtectDialog(false);
                }
            }
        };
        protectView.setOnClickListener(toSpyProtect);
        unreadView.setOnClickListener(toSpyProtect);
        setDeviceProtectView(AppUtils.isDeviceProtectEnabled(activity));
    }

    /** Offers to turn device protection on. */
    public void showProtectDialog(boolean fromNotification) {
        // Any open dialog is dismissed first, so at most one is on screen and protectDialog always
        // points to the newest one.
        closeProtectDialog();
        protectDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.device_protect_title)
                .setMessage(R.string.device_protect_message)
                .setPositiveButton(R.string.device_protect_turn_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the choice under AppUtils.KEY_DEVICE_PROTECT, then updates the
                        // labels and badge directly with true instead of reading the setting
                        // again.
                        SettingsManager.getSettingInstance(activity).setBoolean(AppUtils.KEY_DEVICE_PROTECT, true);
                        setDeviceProtectView(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void closeProtectDialog() {
        // isShowing skips a dialog that Cancel or the back key has already closed.
        if (protectDialog != null && protectDialog.isShowing()) {
            protectDialog.dismiss();
        }
    }

    public void updateRecordUnreadDisplay() {
        // Without an SSID no database query runs; the count is 0, which hides the badge.
        unreadCount = ssid == null ? 0 : DeviceDatabase.getInstance(activity).getProtectRecordUnreadCount(ssid, 1);
        unreadView.setText(activity.getString(R.string.device_protect_unread, unreadCount));
        // GONE rather than INVISIBLE also removes the badge from the layout.
        unreadView.setVisibility(protectEnabled && unreadCount > 0 ? View.VISIBLE : View.GONE);
    }

    public void setDeviceProtectView(boolean enabled) {
        protectEnabled = enabled;
        protectView.setText(enabled ? R.string.device_protect_on : R.string.device_protect_off);
        updateRecordUnreadDisplay();
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
        // Only the displayed text loses its quote characters. The stored ssid keeps them, and that
        // stored form is the key for the database count.
        ssidView.setText(ssid == null ? "" : ssid.replace("\"", ""));
        updateRecordUnreadDisplay();
    }

    /** Shows the online count of the list. */
    public void setCount(int count) {
        onlineCount = count;
        countView.setText(activity.getString(R.string.device_online_count, count));
    }

    /**
     * The progress bar and the count take turns: the count is hidden while scanning, and
     * setHeaderResultMode brings it back.
     */
    public void setHeaderProgressMode() {
        scanProgressBar.setVisibility(View.VISIBLE);
        countView.setVisibility(View.GONE);
    }

    public void setHeaderResultMode() {
        scanProgressBar.setVisibility(View.GONE);
        countView.setVisibility(View.VISIBLE);
    }

    public void showVpnHint() {
        Toast.makeText(activity, R.string.device_vpn_hint, Toast.LENGTH_LONG).show();
    }
}
