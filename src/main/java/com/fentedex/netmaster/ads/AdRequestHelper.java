/*
 * Gives every AdMob load a fresh, plain AdRequest builder from one place.
 */
package com.fentedex.netmaster.ads;

import com.google.android.gms.ads.AdRequest;

public class AdRequestHelper {
    public static AdRequest.Builder getAdRequestBuilder() {
        return new AdRequest.Builder();
    }
}
