/*
 * Tries the placement's ad networks as a fallback chain and shows the first success as a
 * full-screen dialog. Callers set activity and the ids through AdUnitConfig, then call initAd,
 * which reads the priority list. loadAd walks that list from the front: each failure callback
 * starts the next entry, and a success stops the chain and keeps the ad in fbAd or admobAd. showAd
 * builds the dialog from whichever ad is held, then clears both.
 */
package com.fentedex.netmaster.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.List;

/**
 * A full-screen ad: loadAd asks the placement's networks in priority order until one loads,
 * showAd then shows it once over the activity; a tap closes it.
 */
public class InterstitialAdConfig extends BaseAdController {
    /**
     * Must be set before initAd; the settings read, every load and the dialog use it.
     */
    public Activity activity;
    private InterstitialCallback callback;
    /**
     * Null until initAd runs; load does nothing while it is null.
     */
    private List<String> priorityList;
    private com.facebook.ads.NativeAd fbAd;
    private NativeContentAd admobAd;

    /**
     * Called for each network tried, so a chain of three may report two failures and then one
     * load.
     */
    public interface InterstitialCallback {
        void onAdmobLoaded();

        void onAdmobFailed(int code);

        void onFbLoaded();

        void onFbFailed(int code);
    }

    public void setCallback(InterstitialCallback callback) {
        this.callback = callback;
    }

    public void initAd() {
        // adName must already be set, since it selects the priority setting.
        priorityList = AdPriorityManager.initInstance().getPriorityList(activity.getApplicationContext(), adName);
        // With no high unit configured, admob_ecpm_floor entries request the regular AdMob unit.
        if (TextUtils.isEmpty(admobHighUnitId)) {
            admobHighUnitId = admobUnitId;
        }
    }

    public void loadAd() {
        // Both are cleared first, so isAdLoaded turns true only once this round succeeds.
        fbAd = null;
        admobAd = null;
        load(0);
    }

    private void load(final int i) {
        // End of the chain: every network failed, or the list is empty or missing. Nothing more is
        // reported.
        if (priorityList == null || i >= priorityList.size()) {
            return;
        }
        // Lowercased, so "Facebook" matches too. An unknown name such as none starts no request
        // and no next load, so it ends the chain silently.
        String network = priorityList.get(i).toLowerCase();
        if (network.equals("facebook")) {
            final com.facebook.ads.NativeAd ad = new com.facebook.ads.NativeAd(activity, fbPlacementId);
            ad.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onAdClicked(Ad a) {
                }

                @Override
                public void onAdLoaded(Ad a) {
                    // The ad is kept only on success, and no further load is started, so the chain
                    // stops here.
                    fbAd = ad;
                    if (callback != null) {
                        callback.onFbLoaded();
                    }
                }

                @Override
                public void onError(Ad a, AdError error) {
                    if (callback != null) {
                        callback.onFbFailed(error.getErrorCode());
                    }
                    // A failure moves on to the next network in the list.
                    load(i + 1);
                }

                @Override
                public void onLoggingImpression(Ad a) {
                }
            });
            ad.loadAd(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
        } else if (network.equals("admob") || network.equals("admob_ecpm_floor") || network.equals("adx")) {
            // adx uses adxUnitId, admob the regular unit, and admob_ecpm_floor the high unit (the
            // regular one, if initAd filled it in).
            String unitId = network.equals("adx") ? adxUnitId : network.equals("admob") ? admobUnitId : admobHighUnitId;
            new AdLoader.Builder(activity, unitId).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    admobAd = ad;
                    if (callback != null) {
                        callback.onAdmobLoaded();
                    }
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int code) {
                    if (callback != null) {
                        callback.onAdmobFailed(code);
                    }
                    // An AdMob failure falls through to the next entry, just as a Facebook failure
                    // does.
                    load(i + 1);
                }
            }).build().loadAd(AdRequestHelper.getAdRequestBuilder().build());
        }
    }

    public boolean isAdLoaded() {
        // True while a loaded ad waits to be shown; showAd clears it.
        return fbAd != null || admobAd != null;
    }

    public void showAd() {
        // Returns without a loaded ad or with no activity, or one that is finishing, since the
        // dialog needs a live window.
        if (!isAdLoaded() || activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(activity);
        TextView body = new TextView(activity);
        title.setTextSize(22);
        title.setTextColor(Color.BLACK);
        body.setTextColor(Color.DKGRAY);
        ImageView image;
        // The Facebook ad is used whenever it is held; otherwise the check above guarantees
        // admobAd is set.
        if (fbAd != null) {
            title.setText(fbAd.getAdTitle());
            body.setText(fbAd.getAdBody());
            image = new MediaView(activity);
            ((MediaView) image).setNativeAd(fbAd);
        } else {
            title.setText(admobAd.getHeadline());
            body.setText(admobAd.getBody());
            image = new ImageView(activity);
            image.setImageDrawable(admobAd.getImages().get(0).getDrawable());
        }
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(title);
        // The image spans the full width and is half the screen width tall, e.g. 540 px on a
        // screen 1080 px wide.
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().widthPixels / 2));
        layout.addView(body);
        // A tap anywhere on the content closes the dialog.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(layout);
        dialog.show();
        // An interstitial shows once; the next one needs a new load.
        fbAd = null;
        admobAd = null;
    }
}
