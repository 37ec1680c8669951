/*
 * Wraps the single PackageNameItem of an ignored app. IgnoredAppDao builds and stores these,
 * reading only the name.
 */
package com.fentedex.netmaster.database;

/** A row of the ignored-app table: an app the boost leaves alone. */
public class IgnoredAppEntry {
    private PackageNameItem packageinfo;

    public PackageNameItem getPackageinfo() {
        return packageinfo;
    }

    public void setPackageinfo(PackageNameItem packageinfo) {
        this.packageinfo = packageinfo;
    }
}
