/*
 * Plain holder for one report row; nothing is computed here. weekdata tells day rows from week
 * rows, and totals and lists are whatever the report builder stored.
 */
package com.fentedex.netmaster.beans;

import com.fentedex.netmaster.domain.TrafficRankInfo;

import java.util.List;

/** One row of the data-usage report: a day, or a week folded into one row. Bytes of mobile data. */
public class UsageReportBean {
    private String date;
    /**
     * Mobile-data bytes for the whole row, day or week.
     */
    private long totalMoblie;
    /**
     * Per-app entries of the row, held as given.
     */
    private List<TrafficRankInfo> list;
    private boolean weekdata;
    /** For a week: each day's total, and each day's offset from today. */
    private List<Long> weekDataList;
    /**
     * Parallel to weekDataList: the total at index i belongs to the offset at index i, so both
     * lists must have the same length and order.
     */
    private List<Integer> weekDate;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTotalMoblie() {
        return totalMoblie;
    }

    public void setTotalMoblie(long totalMoblie) {
        this.totalMoblie = totalMoblie;
    }

    public List<TrafficRankInfo> getList() {
        return list;
    }

    public void setList(List<TrafficRankInfo> list) {
        this.list = list;
    }

    public boolean isWeekdata() {
        return weekdata;
    }

    public void setWeekdata(boolean weekdata) {
        this.weekdata = weekdata;
    }

    public List<Long> getWeekDataList() {
        return weekDataList;
    }

    public void setWeekDataList(List<Long> weekDataList) {
        this.weekDataList = weekDataList;
    }

    public List<Integer> getWeekDate() {
        return weekDate;
    }

    public void setWeekDate(List<Integer> weekDate) {
        this.weekDate = weekDate;
    }
}
