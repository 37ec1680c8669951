/*
 * Shows update notes with two actions that are reported to an optional listener. "Update" only
 * calls updateApp and leaves the dialog open. "Cancel" and the back key both go through cancel(),
 * so the single cancel listener reports CancleupdateApp for either.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

/** Offers an update: its title and notes, "Update" and "Cancel" (back counts as cancel). */
public class UpdateDialog extends Dialog {
    public interface UpdateListener {
        void updateApp();

        void CancleupdateApp();
    }

    private UpdateListener listener;
    private final TextView titleView;
    private final TextView descriptionView;

    public UpdateDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        titleView = (TextView) findViewById(R.id.update_title);
        descriptionView = (TextView) findViewById(R.id.update_description);
        // Outside taps do not close the dialog, but it stays cancelable, so back still triggers
        // the cancel path.
        setCanceledOnTouchOutside(false);
        findViewById(R.id.update_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.updateApp();
                }
            }
        });
        findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // If no listener is set, cancelling just closes the dialog.
                if (listener != null) {
                    listener.CancleupdateApp();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overridden because the window has no title bar; the text goes into the layout's own
        // title view.
        titleView.setText(title);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    /**
     * This may be called before or after show, since each click reads the field at the moment it
     * happens.
     */
    public void setOnUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }
}
