/*
 * Carries one package name, used by boost records and ignored-app entries.
 */
package com.fentedex.netmaster.database;

public class PackageNameItem {
    private String packagsname;

    public String getPackagsname() {
        return packagsname;
    }

    public void setPackagsname(String packagsname) {
        this.packagsname = packagsname;
    }
}
