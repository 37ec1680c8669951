/*
 * Fills the shared prompt layout with the MIUI popup texts and forwards an "open" click to an
 * optional listener after the base class has dismissed the dialog.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;

import aza.internet.connection.speed.test.R;

/** Asks for MIUI's popup permission; "open" leads to the permission screen through the listener. */
public class MiuiPopupDialog extends SpeedBoostPromptDialog {

    public interface PopupListener {
        void openPopupWindow();
    }

    private PopupListener listener;

    public MiuiPopupDialog(Context context) {
        super(context, R.string.miui_popup_title, R.string.miui_popup_message);
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onOpen() {
        // With no listener set, "open" only closes the dialog.
        if (listener != null) {
            listener.openPopupWindow();
        }
    }
}
