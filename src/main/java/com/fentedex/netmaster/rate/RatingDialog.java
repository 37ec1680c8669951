package com.fentedex.netmaster.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.CleanStatsHelper;

import aza.internet.connection.speed.test.R;

/**
 * Asks the user to rate the app. Each showing counts in CleanStatsHelper's rate show times;
 * "Rate" opens the app's store page and stops further prompts.
 */
public class RatingDialog extends Dialog {
    private final Activity activity;

    public RatingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rating);
        findViewById(R.id.rating_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.getSettingInstance(activity).setBoolean(CleanStatsHelper.KEY_AGREE_SHOW_DIALOG, false);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    // no store app: nothing to open
                }
                dismiss();
            }
        });
        findViewById(R.id.rating_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        SettingsManager settings = SettingsManager.getSettingInstance(activity);
        settings.setInt(CleanStatsHelper.KEY_RATE_SHOW_TIMES, CleanStatsHelper.getTotalRateShowTimes(activity) + 1);
    }
}
