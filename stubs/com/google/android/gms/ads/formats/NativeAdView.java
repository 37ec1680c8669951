// Stand-in for the Google Mobile Ads SDK (formats.NativeAdView): a FrameLayout that holds the ad's
// asset views; a tap on a registered asset view counts as opening the ad (AdListener.onAdOpened).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    View headlineView;
    View bodyView;
    View callToActionView;
    View imageView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View v) {
        headlineView = v;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View v) {
        bodyView = v;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setCallToActionView(View v) {
        callToActionView = v;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setImageView(View v) {
        imageView = v;
    }

    /**
     * Every non-null asset view gets one shared tap handler that only calls onAdOpened; the real
     * SDK also reports clicks and impressions and opens the ad's destination.
     */
    void bind(final NativeAd ad, View... assets) {
        OnClickListener open = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad.adListener != null) {
                    ad.adListener.onAdOpened();
                }
            }
        };
        for (View v : assets) {
            if (v != null) {
                v.setOnClickListener(open);
            }
        }
    }
}
