/*
 * Base class of the two-button prompts. Subclasses pass only string ids, and the layout is
 * inflated and bound in onCreate, which runs when the dialog is first shown.
 */
package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

/**
 * A title, a message and "open"/"cancel" in the speed boost dialog layout. Any click closes it;
 * "open" then calls onOpen.
 */
public abstract class SpeedBoostPromptDialog extends Dialog implements View.OnClickListener {
    /**
     * These resource ids are kept until onCreate sets them on the views.
     */
    private final int titleRes;
    private final int messageRes;

    protected SpeedBoostPromptDialog(Context context, int titleRes, int messageRes) {
        super(context);
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    /** "open" was clicked (the dialog is already dismissed). */
    protected abstract void onOpen();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_boost);
        ((TextView) findViewById(R.id.dialog_title)).setText(titleRes);
        ((TextView) findViewById(R.id.dialog_message)).setText(messageRes);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismiss rather than cancel is called here, so a cancel listener does not fire;
        // RealTimeProtectDialog overrides this method so that its cancel button cancels instead.
        dismiss();
        if (v.getId() == R.id.dialog_ok) {
            onOpen();
        }
    }
}
