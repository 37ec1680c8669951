package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.manager.SettingsManager;

/**
 * Offers real-time protection. Showing it stores the day it was shown; "open" turns protection on,
 * and any other way out reports onCancel.
 */
public class RealTimeProtectDialog extends Dialog implements View.OnClickListener {

    public interface Listener {
        void onOpen();

        void onCancel();
    }

    private final Listener listener;

    public RealTimeProtectDialog(Context context, final Listener listener) {
        super(context);
        this.listener = listener;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_boost);
        ((TextView) findViewById(R.id.dialog_title)).setText(R.string.real_time_protect_title);
        ((TextView) findViewById(R.id.dialog_message)).setText(R.string.real_time_protect_message);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
        SettingsManager.getSettingInstance(getContext()).setLong("show_real_time_protect_time", System.currentTimeMillis());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_ok) {
            SettingsManager.getSettingInstance(getContext()).setRealTimeProtect(true);
            dismiss();
            listener.onOpen();
        } else {
            cancel();
        }
    }
}
