/*
 * Row data for the boost list. The static category and totalRxBytes are shared by every item, so
 * only one list is titled and measured at a time.
 */
package com.fentedex.netmaster.beans;

import android.graphics.drawable.Drawable;

/**
 * One app on the speed-boost list: its received bytes since boot and its TCP connections.
 */
public class AppBoostItem {
    /** Section title of the list: 1 today, 2 since restart, 3 running, 4 background network apps. */
    public static int category = 2;
    /** The bytes that getRate measures against. */
    public static long totalRxBytes;

    public boolean selected;
    public String packageName;
    public String label;
    public Drawable icon;
    public int uid;
    public long rxBytes;
    /** The amount FormatUtils.getBoostPercent turns into a percent: the received bytes. */
    public long boostPercent;

    private int tcpListenCount;
    private int tcpEstablishedCount;

    public int getTcpListenCount() {
        return tcpListenCount;
    }

    public void setTcpListenCount(int count) {
        tcpListenCount = count;
    }

    public int getTcpEstablishedCount() {
        return tcpEstablishedCount;
    }

    public void setTcpEstablishedCount(int count) {
        tcpEstablishedCount = count;
    }

    /** Share of totalRxBytes in percent, 0 to 100. */
    public int getRate() {
        // A total that is unset or zero gives 0 instead of dividing by zero.
        if (totalRxBytes <= 0) {
            return 0;
        }
        // An integer percent, truncated and capped at 100: 250 of 1000 bytes gives 25, and 1500 of
        // 1000 gives 100.
        return (int) Math.min(100, rxBytes * 100 / totalRxBytes);
    }
}
