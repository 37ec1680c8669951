/*
 * Holds one public, mutable array of package names, matching the package of the generated R class
 * the app's other classes import.
 */
package com.fentedex.netmaster.utils;

/** Apps whose external cache folder is kept out of the system cache clean: this app. */
public class CacheFolderNames {
    public static final String[] names = {"aza.internet.connection.speed.test"};
}
