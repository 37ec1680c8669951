/*
 * Shows the usage-access prompt. Its single button dismisses the dialog and then calls the
 * optional listener set through setListener.
 */
package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import aza.internet.connection.speed.test.R;

/** Asks for usage access; its button leads to the system setting. */
public class PermissionDialog extends Dialog {
    public interface Listener {
        void opensystemsting();
    }

    private Listener listener;

    public PermissionDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permission);
        findViewById(R.id.btn_permission_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener may be set after construction or never; without one, the button
                // only closes the dialog.
                if (listener != null) {
                    listener.opensystemsting();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
