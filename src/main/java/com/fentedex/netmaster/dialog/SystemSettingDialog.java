/*
 * Fills the shared prompt with the accessibility texts. After the base class dismisses on "open",
 * the optional listener gets opensystemsting; with no listener set, the click only closes the
 * dialog.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;

import aza.internet.connection.speed.test.R;

/** Explains that the strong boost needs the accessibility service; "open" leads to the settings. */
public class SystemSettingDialog extends SpeedBoostPromptDialog {

    public interface Listener {
        void opensystemsting();
    }

    private Listener listener;

    public SystemSettingDialog(Context context) {
        super(context, R.string.accessibility_dialog_title, R.string.accessibility_dialog_message);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onOpen() {
        if (listener != null) {
            listener.opensystemsting();
        }
    }
}
