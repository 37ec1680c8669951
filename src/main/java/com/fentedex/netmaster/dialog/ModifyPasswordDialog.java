/*
 * Collects a new password for a saved network. On confirm it builds a fresh configuration from the
 * item's SSID and encryption mode and hands it to the connection manager, which connects and
 * removes the old configuration. It then stores the password under the item's BSSID and refreshes
 * the fragment's list. Cancel only closes the dialog.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.beans.WifiItem;
import com.fentedex.netmaster.home.WifiConnectFragment;
import com.fentedex.netmaster.manager.WifiConnectionManager;
import com.fentedex.netmaster.manager.WifiStateStore;

/** Replaces a saved network's password: the old configuration goes, the new one connects. */
public class ModifyPasswordDialog extends Dialog {

    public ModifyPasswordDialog(final Activity activity, final WifiItem item, final WifiConnectionManager manager, final WifiConnectFragment fragment) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_modify_password);
        ((TextView) findViewById(R.id.modify_password_name)).setText(item.getSsid());
        final EditText input = (EditText) findViewById(R.id.modify_password_input);
        findViewById(R.id.modify_password_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.modify_password_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String psw = input.getText().toString();
                // An empty entry shows the hint as an error and keeps the dialog open; nothing is
                // sent to the manager or the store.
                if (psw.isEmpty()) {
                    input.setError(activity.getString(R.string.wifi_password_hint));
                    return;
                }
                dismiss();
                WifiConfiguration config = manager.createWifiInfo(item.getSsid(), psw, item.getEncryptionMode());
                manager.connectNetworkAndDeleteOldConfi(config);
                // The password is recorded by BSSID, while the configuration above is built from
                // the SSID; the list refresh comes last, after both the manager and the store have
                // been told.
                WifiStateStore.getInstance(activity.getApplicationContext()).updatePassword(item.getBssid(), psw);
                fragment.refreshListView();
            }
        });
    }
}
