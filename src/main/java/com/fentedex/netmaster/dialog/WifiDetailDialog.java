/*
 * Shows a scanned network's name, a summary line and, for a secured network, a password field.
 * Encryption mode 1 counts as open throughout: the summary says open, the field is hidden and no
 * password is required. "Connect" validates the entry, dismisses the dialog and passes the item,
 * the typed text (empty for an open network) and the item's type to onclick. onclick does nothing
 * here, so a subclass must override it to act.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.beans.WifiItem;
import com.fentedex.netmaster.utils.FormatUtils;

/**
 * A network's details (signal, security, band) and, for a secured one, the password field.
 * "Connect" closes the dialog and calls onclick(item, password, item type).
 */
public class WifiDetailDialog extends Dialog {
    private final WifiItem detailItem;
    private final EditText passwordInput;

    public WifiDetailDialog(Activity activity, WifiItem item) {
        super(activity);
        detailItem = item;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wifi_detail);
        ((TextView) findViewById(R.id.wifi_detail_name)).setText(item.getSsid());
        ((TextView) findViewById(R.id.wifi_detail_info)).setText(activity.getString(R.string.wifi_detail_info,
                FormatUtils.levelPercent(item.getLevel()), activity.getString(item.getEncryptionMode() == 1 ? R.string.wifi_open : R.string.wifi_secured),
                item.getFrequency()));
        passwordInput = (EditText) findViewById(R.id.wifi_detail_password);
        passwordInput.setVisibility(item.getEncryptionMode() == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.wifi_detail_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.wifi_detail_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String psw = passwordInput.getText().toString();
                // A secured network with an empty field shows the hint as an error and keeps the
                // dialog open.
                if (detailItem.getEncryptionMode() != 1 && psw.isEmpty()) {
                    passwordInput.setError(getContext().getString(R.string.wifi_password_hint));
                    return;
                }
                dismiss();
                onclick(detailItem, psw, detailItem.getType());
            }
        });
    }

    /** Called with the typed password when the user taps "Connect". */
    public void onclick(WifiItem wifiItem, String psw, int type) {
    }
}
