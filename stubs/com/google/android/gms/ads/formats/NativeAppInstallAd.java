// Stand-in for the Google Mobile Ads SDK (formats.NativeAppInstallAd).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAppInstallAd(String unitId, AdListener adListener) {
        super(unitId, adListener);
    }

    @Override
    public CharSequence getCallToAction() {
        // This is fixed here; the real ad returns the text that was served with it.
        return "Install";
    }

    public Image getIcon() {
        return getSmallImage();
    }
}
