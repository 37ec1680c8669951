/*
 * Holds one boost entry for BoostRecordDao. After an insert, the id is set from the new row id.
 * The package list starts empty, so it is not null until a setter replaces it.
 */
package com.fentedex.netmaster.database;

import java.util.ArrayList;
import java.util.List;

/** One boost: its type, description, time and the packages it boosted. */
public class BoostRecord {
    private long id;
    private int type;
    private String description;
    private long timestamp;
    /**
     * setPackageinfo replaces this reference with the list passed in. The caller's list is then
     * shared, not copied.
     */
    private List<PackageNameItem> packageinfo = new ArrayList<PackageNameItem>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<PackageNameItem> getPackageinfo() {
        return packageinfo;
    }

    public void setPackageinfo(List<PackageNameItem> packageinfo) {
        this.packageinfo = packageinfo;
    }
}
