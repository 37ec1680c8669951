// Stand-in for the Google Mobile Ads SDK (formats.NativeContentAd).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public NativeContentAd(String unitId, AdListener adListener) {
        super(unitId, adListener);
    }

    public CharSequence getAdvertiser() {
        // This is derived from unitId here, not from the advertiser text that was served.
        return "Sponsor " + unitId;
    }

    public Image getLogo() {
        return getSmallImage();
    }
}
