/*
 * Shows one report entry's icon, name and formatted byte count, building its views in onCreate
 * from the info passed in. Either button closes the dialog. The details button first opens
 * Android's application details screen for the entry's package name.
 */
package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;

import aza.internet.connection.speed.test.R;

/** One app's mobile data, with a way to the system's page of the app (to stop or uninstall it). */
public class TrafficDetailDialog extends Dialog implements View.OnClickListener {
    private final TrafficRankInfo info;

    /** notSaturday is kept as the caller passes it; nothing shown depends on it. */
    public TrafficDetailDialog(Context context, boolean notSaturday, TrafficRankInfo info) {
        super(context);
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This comes before setContentView, because Android requires window features to be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_traffic_detail);
        AppIconLoader.setImage(info.getPname(), getContext().getPackageManager(), (ImageView) findViewById(R.id.iv_app_icon));
        ((TextView) findViewById(R.id.tv_app_name)).setText(info.appName == null ? info.getPname() : info.appName);
        ((TextView) findViewById(R.id.tv_app_traffic)).setText(FileSizeUtils.formatFileSize(getContext(), info.trafficBytes));
        findViewById(R.id.btn_app_details).setOnClickListener(this);
        findViewById(R.id.btn_dialog_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_app_details) {
            // The URI takes the form "package:" plus the name, which
            // ACTION_APPLICATION_DETAILS_SETTINGS reads. The activity starts before the dismiss
            // below, which runs for both buttons.
            getContext().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + info.getPname())));
        }
        dismiss();
    }
}
