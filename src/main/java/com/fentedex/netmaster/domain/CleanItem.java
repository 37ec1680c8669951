/*
 * Holds a clean step's key and display title as two public, mutable fields.
 */
package com.fentedex.netmaster.domain;

/** An extra clean step shown after the boost, such as the system cache. */
public class CleanItem {
    public String key;
    public String title;

    public CleanItem(String key, String title) {
        this.key = key;
        this.title = title;
    }
}
