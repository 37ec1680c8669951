// Stand-in for the Google Mobile Ads SDK (formats.NativeContentAdView).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {
    private View logoView;
    private View advertiserView;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLogoView(View v) {
        logoView = v;
    }

    public View getLogoView() {
        return logoView;
    }

    public void setAdvertiserView(View v) {
        advertiserView = v;
    }

    public void setNativeAd(NativeContentAd ad) {
        // As in the install view, this only wires taps; the real SDK also tracks impressions.
        bind(ad, headlineView, bodyView, callToActionView, imageView, logoView, advertiserView);
    }
}
