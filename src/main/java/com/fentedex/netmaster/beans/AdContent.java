/*
 * Holds a cached ad with its load time and show count; isValidAd decides whether it may be shown
 * again.
 */
package com.fentedex.netmaster.beans;

import android.content.Context;

/**
 * A loaded Facebook ad kept in AdContentCache, with when it was loaded and how often it showed.
 */
public class AdContent {
    /** A cached ad is shown again for at most one hour and three times. */
    public static final long VALID_TIME = 60 * 60 * 1000L;
    public static final int MAX_SHOW_COUNT = 3;

    public com.facebook.ads.NativeAd nativeAd;
    public long createTime;
    public int showCount;

    public boolean isValidAd(Context context) {
        // An ad loaded 30 minutes ago and shown twice is valid. A negative age, from a clock set
        // back, counts as invalid.
        long age = System.currentTimeMillis() - createTime;
        return nativeAd != null && age >= 0 && age < VALID_TIME && showCount < MAX_SHOW_COUNT;
    }
}
