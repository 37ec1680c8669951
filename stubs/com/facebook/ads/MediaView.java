// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.MediaView): shows the ad's
// cover image as a solid colour.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaView extends ImageView {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        setImageDrawable(new ColorDrawable(nativeAd.getAdCoverImage().color));
    }
}
