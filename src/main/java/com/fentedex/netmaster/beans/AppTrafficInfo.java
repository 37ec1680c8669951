/*
 * Per-app record for the traffic monitor. It keeps the byte counters and time of the last sample
 * together with the current speeds, each speed stored both as display text and as a number.
 * Ordering looks only at the numeric speeds, so those must be set for sorting to mean anything;
 * the text forms are for display. TCP counts and app details are stored as given, and nothing here
 * is derived from them.
 */
package com.fentedex.netmaster.beans;

/** A running app's traffic: byte counters at the last sample, speeds, and its TCP connections. Fastest first. */
public class AppTrafficInfo implements Comparable<AppTrafficInfo> {
    /**
     * Time of the sample whose counters lastDownData and lastUpData hold.
     */
    private long lastRefreshTime;
    private int uid;
    private long lastDownData;
    private long lastUpData;
    private String downSpeed;
    /**
     * Numeric download speed; compareTo reads this and upSpeedLong, never the strings.
     */
    private long downSpeedLong;
    private String upSpeed;
    private long upSpeedLong;
    private String pName;
    private String name;
    private String vresion;
    private long date;
    private boolean systemApp;
    private boolean ignoreApp;
    private int tcpEstablishedCount;
    private int tcpListenCount;

    @Override
    public int compareTo(AppTrafficInfo other) {
        // Long.compare with the arguments swapped gives descending order without subtraction
        // overflow. An app at 300 + 100 sorts before one at 200 + 150, and equal sums keep their
        // input order under a stable sort such as Collections.sort.
        return Long.compare(other.downSpeedLong + other.upSpeedLong, downSpeedLong + upSpeedLong);
    }

    public long getLastRefreshTime() { return lastRefreshTime; }
    public void setLastRefreshTime(long lastRefreshTime) { this.lastRefreshTime = lastRefreshTime; }
    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public long getLastDownData() { return lastDownData; }
    public void setLastDownData(long lastDownData) { this.lastDownData = lastDownData; }
    public long getLastUpData() { return lastUpData; }
    public void setLastUpData(long lastUpData) { this.lastUpData = lastUpData; }
    public String getDownSpeed() { return downSpeed; }
    public void setDownSpeed(String downSpeed) { this.downSpeed = downSpeed; }
    public long getDownSpeedLong() { return downSpeedLong; }
    public void setDownSpeedLong(long downSpeedLong) { this.downSpeedLong = downSpeedLong; }
    public String getUpSpeed() { return upSpeed; }
    public void setUpSpeed(String upSpeed) { this.upSpeed = upSpeed; }
    public long getUpSpeedLong() { return upSpeedLong; }
    public void setUpSpeedLong(long upSpeedLong) { this.upSpeedLong = upSpeedLong; }
    public String getpName() { return pName; }
    public void setpName(String pName) { this.pName = pName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVresion() { return vresion; }
    public void setVresion(String vresion) { this.vresion = vresion; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
    public boolean isSystemApp() { return systemApp; }
    public void setSystemApp(boolean systemApp) { this.systemApp = systemApp; }
    public boolean isIgnoreApp() { return ignoreApp; }
    public void setIgnoreApp(boolean ignoreApp) { this.ignoreApp = ignoreApp; }
    public int getTcpEstablishedCount() { return tcpEstablishedCount; }
    public void setTcpEstablishedCount(int tcpEstablishedCount) { this.tcpEstablishedCount = tcpEstablishedCount; }
    public int getTcpListenCount() { return tcpListenCount; }
    public void setTcpListenCount(int tcpListenCount) { this.tcpListenCount = tcpListenCount; }
}
