// Stand-in for the Google Mobile Ads SDK (formats.NativeAppInstallAdView).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
    private View iconView;

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View v) {
        iconView = v;
    }

    public View getIconView() {
        return iconView;
    }

    public void setNativeAd(NativeAppInstallAd ad) {
        // Here this only wires taps; the real call also tracks impressions.
        bind(ad, headlineView, bodyView, callToActionView, imageView, iconView);
    }
}
