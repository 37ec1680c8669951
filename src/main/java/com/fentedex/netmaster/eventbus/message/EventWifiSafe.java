package com.fentedex.netmaster.eventbus.message;

/** The Wi-Fi safety check result changed. */
public class EventWifiSafe {
}
