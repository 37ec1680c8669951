/*
 * Reuses the shared prompt layout for the real-time protection offer and records the time of each
 * show in settings. "Open" turns the setting on, after which the base class dismisses the dialog
 * and calls onOpen. The cancel button and back both go through cancel(), which reports
 * listener.onCancel.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.manager.SettingsManager;

/**
 * Offers real-time protection. Showing it stores the day it was shown; "open" turns protection on,
 * and any other way out reports onCancel.
 */
public class RealTimeProtectDialog extends SpeedBoostPromptDialog {

    public interface Listener {
        void onOpen();

        void onCancel();
    }

    private final Listener listener;

    public RealTimeProtectDialog(Context context, final Listener listener) {
        super(context, R.string.real_time_protect_title, R.string.real_time_protect_message);
        this.listener = listener;
        // The listener is required, because both callbacks call it without a null check.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Written after super.show on every show, so the stored value is always the latest display
        // time.
        SettingsManager.getSettingInstance(getContext()).setLong("show_real_time_protect_time", System.currentTimeMillis());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_ok) {
            SettingsManager.getSettingInstance(getContext()).setRealTimeProtect(true);
            super.onClick(v);
        } else {
            cancel();
        }
    }

    @Override
    protected void onOpen() {
        listener.onOpen();
    }
}
