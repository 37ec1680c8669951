/*
 * Carries a tag chosen by the sender, so the sender can match the scan result to its request.
 */
package com.fentedex.netmaster.eventbus.message;

/** Asks the device scanner to scan the current Wi-Fi; the tag comes back in EventScanWifiDeviceUpdate.tag. */
public class EventDeviceRefresh {
    public int tag;

    public EventDeviceRefresh(int tag) {
        this.tag = tag;
    }
}
