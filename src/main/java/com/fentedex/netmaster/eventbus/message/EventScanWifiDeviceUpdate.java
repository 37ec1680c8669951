package com.fentedex.netmaster.eventbus.message;

import java.util.HashMap;

/**
 * Progress of a device scan of the Wi-Fi: a state (0 scanning, -1 finished, -2 no progress),
 * c the gateway IP, d the SSID, e the number of devices found, devices by MAC, g/h max and current
 * progress, i the tag of the EventDeviceRefresh that asked for it.
 */
public class EventScanWifiDeviceUpdate {
    public int a;
    public String c;
    public String d;
    public int e;
    public HashMap<String, DeviceInfo> devices = new HashMap<>();
    public int g;
    public int h;
    public int i;

    /** One device: a IP, f name, g kind, k mDNS name. */
    public static class DeviceInfo {
        public String a;
        public String f;
        public int g;
        public String k;
    }
}
