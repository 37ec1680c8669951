/*
 * Builds a title-less dialog from dialog_confirm whose two buttons share one click handler, which
 * tells them apart by view id.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

/**
 * Asks before turning smart lock off: OK runs the callback, cancel only closes.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface DisableCallback {
        void doDisable();
    }

    private final DisableCallback callback;
    private TextView contentText;

    public ConfirmDialog(Activity activity, DisableCallback callback) {
        super(activity);
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        contentText = (TextView) findViewById(R.id.tv_confirm_content);
        findViewById(R.id.tv_confirm_ok).setOnClickListener(this);
        findViewById(R.id.tv_confirm_cancel).setOnClickListener(this);
    }

    /**
     * Replaces the layout's text. Until this is called, the dialog shows whatever dialog_confirm
     * holds.
     */
    public void setContent(int resId) {
        contentText.setText(resId);
    }

    @Override
    public void onClick(View v) {
        // Either button dismisses first. doDisable runs only for OK, and only when a callback was
        // given.
        dismiss();
        if (v.getId() == R.id.tv_confirm_ok && callback != null) {
            callback.doDisable();
        }
    }
}
