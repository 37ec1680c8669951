package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

/** Asks for MIUI's popup permission; "open" leads to the permission screen through the listener. */
public class MiuiPopupDialog extends Dialog implements View.OnClickListener {

    public interface PopupListener {
        void openPopupWindow();
    }

    private PopupListener listener;

    public MiuiPopupDialog(Context context) {
        super(context);
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_boost);
        ((TextView) findViewById(R.id.dialog_title)).setText(R.string.miui_popup_title);
        ((TextView) findViewById(R.id.dialog_message)).setText(R.string.miui_popup_message);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.dialog_ok && listener != null) {
            listener.openPopupWindow();
        }
    }
}
