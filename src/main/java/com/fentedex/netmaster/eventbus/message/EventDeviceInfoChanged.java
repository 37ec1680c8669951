/*
 * Wraps one scanned device record so that receivers can update that device's name or type.
 */
package com.fentedex.netmaster.eventbus.message;

/** One scanned device whose details (name, type) have changed. */
public class EventDeviceInfoChanged {
    public EventScanWifiDeviceUpdate.DeviceInfo info;

    public EventDeviceInfoChanged(EventScanWifiDeviceUpdate.DeviceInfo info) {
        this.info = info;
    }
}
