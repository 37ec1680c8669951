/*
 * Holds the remembered state of one Wi-Fi network as plain fields with getters and setters. There
 * are no checks or derived values, so subclasses and their callers decide what each field means
 * and when it is written. The boxed fields (safeTestResult, lastConnectState, lastEncryptionMode)
 * stay null until set, while the primitive ones start at zero.
 */
package com.fentedex.netmaster.domain;

/** What is known of one Wi-Fi network from earlier visits (shared by WifiRecord and WifiItem). */
public abstract class WifiHistory {
    private String ssid;
    private String passWord;
    /**
     * Null until set; WifiRecord sets it to 0 in its constructor, so a fresh WifiRecord returns 0
     * rather than null.
     */
    private Integer safeTestResult;
    private long safeTestTime;
    private long historySpeed;
    private long historySpeedTime;
    /**
     * Longitude and latitude default to 0.0 when never set, which cannot be told apart from a real
     * position at 0,0.
     */
    private double longitude;
    private double latitude;
    private long lastConnectTime;
    /**
     * Starts at 0, and nothing here increments it; callers change it only through the setter.
     */
    private int connectTimes;
    private Integer lastConnectState;
    private Integer lastEncryptionMode;

    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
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
