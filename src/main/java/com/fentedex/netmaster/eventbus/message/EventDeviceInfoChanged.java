package com.fentedex.netmaster.eventbus.message;

/** One scanned device whose details (name, type) have changed. */
public class EventDeviceInfoChanged {
    public EventScanWifiDeviceUpdate.DeviceInfo a;

    public EventDeviceInfoChanged(EventScanWifiDeviceUpdate.DeviceInfo a) {
        this.a = a;
    }
}
