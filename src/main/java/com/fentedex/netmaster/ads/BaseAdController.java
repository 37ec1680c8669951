/*
 * Holds public fields that AdUnitConfig writes and the ad loaders read. It has no logic, and
 * fields default to null and zero until setAdId runs.
 */
package com.fentedex.netmaster.ads;

/**
 * The ids and refresh intervals of one ad placement, filled by AdUnitConfig.setAdId.
 */
public class BaseAdController {
    public String adName;
    public String admobUnitId;
    public String admobHighUnitId;
    public String adxUnitId;
    public String fbPlacementId;
    /** Minimum time in ms between two loads of the same network. */
    public long admobRefreshInterval;
    public long fbRefreshInterval;
}
