/*
 * Loads one native ad through the Facebook SDK for a placement and records whether it arrived.
 * initAd must run first, because it fills fbPlacementId through AdUnitConfig. loadAd then starts a
 * request and reports success or failure to the listener, and isAdLoaded lets the caller poll the
 * result.
 */
package com.fentedex.netmaster.ads;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;

/**
 * Preloads the Facebook ad of a result page, so the result screen can tell whether one is ready.
 */
public class AdManager extends BaseAdController {
    private NativeAd nativeAd;
    private boolean adLoaded;

    public void initAd(Activity activity, String placement) {
        AdUnitConfig.setAdId(this, placement);
    }

    public void loadAd(Activity activity, final AdLoadListener listener) {
        // Reset so that isAdLoaded stays false while the new request is pending.
        adLoaded = false;
        nativeAd = new NativeAd(activity, fbPlacementId);
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only the latest request counts: a reply for an ad that a later loadAd call
                // replaced is ignored.
                if (ad == nativeAd) {
                    adLoaded = true;
                    listener.onFbLoaded();
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                listener.onFbFailed(adError.getErrorCode());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Both callbacks do nothing by default, so callers override only the ones they need.
     */
    public static class AdLoadListener {
        public void onFbLoaded() {
        }

        public void onFbFailed(int code) {
        }
    }
}
