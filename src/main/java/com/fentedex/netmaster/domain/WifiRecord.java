/*
 * Adds a storage id and the BSSID to the shared history fields; a new record starts with
 * safeTestResult 0 instead of null.
 */
package com.fentedex.netmaster.domain;

/** What the app remembers of one Wi-Fi network (by SSID), stored through WifiConfigurationBeanDao. */
public class WifiRecord extends WifiHistory {
    private Long id;
    private String rSSID;

    public WifiRecord() {
        setSafeTestResult(0);
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    /** The access point's BSSID. */
    public String getRSSID() { return rSSID; }
    public void setRSSID(String rSSID) { this.rSSID = rSSID; }
}
