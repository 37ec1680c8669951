package com.fentedex.netmaster.beans;

/**
 * One row of the Wi-Fi list: a label row (isLabel, labelText) or a network. type: 1 saved, 2 open,
 * 3 password needed. status: 5 connecting, 4 connected, 2 saved, 1 other, -1 no connection info.
 * encryptionMode: 1 none, 2 WEP, 3 WPA. Items sort strongest signal first.
 */
public class WifiItem implements Comparable<WifiItem> {
    private int type;
    private int status;
    private String ssid;
    private String bssid;
    private boolean savePassword;
    private boolean isLabel;
    private String labelText;
    private boolean title;
    private int level;
    private int encryptionMode;
    private String frequency;
    private long historySpeed;
    private long historySpeedTime;
    private long safeTestTime;
    private Integer safeTestResult;
    private String passWord;
    private double longitude;
    private double latitude;
    private long lastConnectTime;
    private int connectTimes;
    private Integer lastConnectState;
    private Integer lastEncryptionMode;

    @Override
    public int compareTo(WifiItem other) {
        return other.level - level;
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }
    public String getBssid() { return bssid; }
    public void setBssid(String bssid) { this.bssid = bssid; }
    public boolean isSavePassword() { return savePassword; }
    public void setSavePassword(boolean savePassword) { this.savePassword = savePassword; }
    public boolean isLabel() { return isLabel; }
    public void setIsLabel(boolean isLabel) { this.isLabel = isLabel; }
    public String getLabelText() { return labelText; }
    public void setLabelText(String labelText) { this.labelText = labelText; }
    public boolean isTitle() { return title; }
    public void setTitle(boolean title) { this.title = title; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getEncryptionMode() { return encryptionMode; }
    public void setEncryptionMode(int encryptionMode) { this.encryptionMode = encryptionMode; }
    public String getFrequency() { return frequency; }
    public void setFrequency(String frequency) { this.frequency = frequency; }
    public long getHistorySpeed() { return historySpeed; }
    public void setHistorySpeed(long historySpeed) { this.historySpeed = historySpeed; }
    public long getHistorySpeedTime() { return historySpeedTime; }
    public void setHistorySpeedTime(long historySpeedTime) { this.historySpeedTime = historySpeedTime; }
    public long getSafeTestTime() { return safeTestTime; }
    public void setSafeTestTime(long safeTestTime) { this.safeTestTime = safeTestTime; }
    public Integer getSafeTestResult() { return safeTestResult; }
    public void setSafeTestResult(Integer safeTestResult) { this.safeTestResult = safeTestResult; }
    public String getPassWord() { return passWord; }
    public void setPassWord(String passWord) { this.passWord = passWord; }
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
