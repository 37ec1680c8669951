/*
 * Builds a title-less progress dialog from dialog_download. The caller pushes progress through
 * setProgress and learns of cancelling through the listener.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

/** Shows the update download's progress (0-100) with a cancel button. */
public class DownloadDialog extends Dialog {
    public interface DownloadListener {
        void cancleDoenload();
    }

    private DownloadListener listener;
    private final ProgressBar progressBar;
    private final TextView percentText;

    public DownloadDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);
        // The back key and outside taps do not close it, so only the cancel button or the caller
        // closes it.
        setCancelable(false);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        percentText = (TextView) findViewById(R.id.download_percent);
        findViewById(R.id.download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss and is skipped when none was set.
                if (listener != null) {
                    listener.cancleDoenload();
                }
                dismiss();
            }
        });
        // Starts at 0 and "0%" before any progress arrives.
        setProgress(0);
    }

    public void setOnUpdateDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        // Example: 42 sets the bar to 42 and the text to "42%". The text shows the number as
        // given, while the bar is held within its own max.
        percentText.setText(percent + "%");
    }
}
