// Stand-in for the maker's ad SDK (com.fentedex.sdk.ads.AdInfo): the id of a shown ad.
package com.fentedex.sdk.ads;

public class AdInfo {
    public String adId;

    public AdInfo(String adId) {
        this.adId = adId;
    }
}
