/*
 * Derives a placement's unit ids by adding a network prefix to its name, so placement "result"
 * gets fb_result, admob_result and adx_result. Both refresh intervals are set to one minute.
 */
package com.fentedex.netmaster.ads;

/**
 * Gives every ad placement its unit ids: one per network, named after the placement.
 */
public class AdUnitConfig {
    public static final long REFRESH_INTERVAL = 60 * 1000L;

    public static void setAdId(BaseAdController controller, String placement) {
        controller.adName = placement;
        controller.fbPlacementId = "fb_" + placement;
        controller.admobUnitId = "admob_" + placement;
        // Empty: NativeAdController falls back to the regular AdMob unit.
        controller.admobHighUnitId = "";
        controller.adxUnitId = "adx_" + placement;
        controller.fbRefreshInterval = REFRESH_INTERVAL;
        controller.admobRefreshInterval = REFRESH_INTERVAL;
    }
}
