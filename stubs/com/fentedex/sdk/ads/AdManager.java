// Stand-in for the maker's ad SDK (com.fentedex.sdk.ads.AdManager): no networking. initAdData
// marks the ad data ready; the show reports are logged.
package com.fentedex.sdk.ads;

import android.content.Context;
import android.util.Log;

public class AdManager {
    private static AdManager instance;
    private boolean dataOk;

    private AdManager() {
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isDataOK(String key) {
        return dataOk;
    }

    public void initAdData(boolean force) {
        dataOk = true;
        Log.i("AdManager", "ad data ready");
    }

    public void onAdShowBegin(String placement, String adId) {
        Log.i("AdManager", "show begin " + placement + " " + adId);
    }

    public void onAdShowSuccess(String placement, AdInfo info) {
        Log.i("AdManager", "show success " + placement + " " + info.adId);
    }
}
