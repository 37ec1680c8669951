/*
 * Adds one network's scan and list state to WifiHistory, so a row holds both the stored history
 * and the live signal. A label row uses only isLabel and labelText. The numeric codes in the class
 * comment are the only meaning type, status and encryptionMode carry; WifiListAdapter reads
 * status, encryptionMode, level and frequency.
 */
package com.fentedex.netmaster.beans;

import com.fentedex.netmaster.domain.WifiHistory;

/**
 * One row of the Wi-Fi list: a label row (isLabel, labelText) or a network. type: 1 saved, 2 open,
 * 3 password needed. status: 5 connecting, 4 connected, 2 saved, 1 other, -1 no connection info.
 * encryptionMode: 1 none, 2 WEP, 3 WPA. Items sort strongest signal first.
 */
public class WifiItem extends WifiHistory implements Comparable<WifiItem> {
    private int type;
    private int status;
    private String bssid;
    private boolean savePassword;
    private boolean isLabel;
    private String labelText;
    /**
     * A flag separate from isLabel; WifiListAdapter reads only isLabel.
     */
    private boolean title;
    private int level;
    private int encryptionMode;
    /**
     * Kept as text and shown unchanged in the status line.
     */
    private String frequency;

    @Override
    public int compareTo(WifiItem other) {
        // Descending by level: comparing level 80 with 60 gives 60 - 80 = -20, so the 80 item
        // sorts first.
        return other.level - level;
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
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
}
