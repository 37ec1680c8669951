package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

/** Explains that the strong boost needs the accessibility service; "open" leads to the settings. */
public class SystemSettingDialog extends Dialog implements View.OnClickListener {

    public interface Listener {
        void opensystemsting();
    }

    private Listener listener;

    public SystemSettingDialog(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_boost);
        ((TextView) findViewById(R.id.dialog_title)).setText(R.string.accessibility_dialog_title);
        ((TextView) findViewById(R.id.dialog_message)).setText(R.string.accessibility_dialog_message);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.dialog_ok && listener != null) {
            listener.opensystemsting();
        }
    }
}
