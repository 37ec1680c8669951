package com.fentedex.netmaster.eventbus.message;

/** Asks the Wi-Fi page to switch Wi-Fi on. */
public class EventWifiOpenRequest {
}
