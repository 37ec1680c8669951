package com.fentedex.netmaster.domain;

/** What the app remembers of one Wi-Fi network (by SSID), stored through WifiConfigurationBeanDao. */
public class WifiRecord {
    private Long id;
    private String ssid;
    private String rSSID;
    private String passWord;
    private Integer safeTestResult = 0;
    private long safeTestTime;
    private long historySpeed;
    private long historySpeedTime;
    private double longitude;
    private double latitude;
    private long lastConnectTime;
    private int connectTimes;
    private Integer lastConnectState;
    private Integer lastEncryptionMode;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    /** The access point's BSSID. */
    public String getRSSID() { return rSSID; }
    public void setRSSID(String rSSID) { this.rSSID = rSSID; }
    public String getPassWord() { return passWord; }
    public void setPassWord(String passWord) { this.passWord = passWord; }
    public Integer getSafeTestResult() { return safeTestResult; }
    public void setSafeTestResult(Integer safeTestResult) { this.safeTestResult = safeTestResult; }
    public long getSafeTestTime() { return safeTestTime; }
    public void setSafeTestTime(long safeTestTime) { this.safeTestTime = safeTestTime; }
    public long getHistorySpeed() { return historySpeed; }
    public void setHistorySpeed(long historySpeed) { this.historySpeed = historySpeed; }
    public long getHistorySpeedTime() { return historySpeedTime; }
    public void setHistorySpeedTime(long historySpeedTime) { this.historySpeedTime = historySpeedTime; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public long getLastConnectTime() { return lastConnectTime; }
    public void setLastConnectTime(long lastConnectTime) { this.lastConnectTime = lastConnectTime; }
    public int getConnectTimes() { return connectTimes; }
    public void setConnectTimes(int connectTimes) { this.connectTimes = connectTimes; }
    public Integer getLastConnectState() { return lastConnectState; }
    public void setLastConnectState(Integer lastConnectState) { this.lastConnectState = lastConnectState; }
    public Integer getLastEncryptionMode() { return lastEncryptionMode; }
    public void setLastEncryptionMode(Integer lastEncryptionMode) { this.lastEncryptionMode = lastEncryptionMode; }
}
