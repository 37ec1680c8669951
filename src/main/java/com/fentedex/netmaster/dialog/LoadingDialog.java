/*
 * Shows a blocking progress dialog whose layout and text view are bound once in the constructor;
 * setLoadingText changes the line while it shows, and callers must dismiss it themselves.
 */
package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

/** A spinner with a line of text; the user cannot dismiss it. */
public class LoadingDialog extends Dialog {
    private final TextView textView;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        // Back presses and outside taps do nothing, so only a dismiss call closes it.
        setCancelable(false);
        textView = (TextView) findViewById(R.id.tv_loading_text);
    }

    public void setLoadingText(int resId) {
        textView.setText(resId);
    }
}
