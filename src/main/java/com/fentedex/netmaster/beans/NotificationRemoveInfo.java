/*
 * Identifies a notification by package, tag and id. The constructor leaves key null until a caller
 * assigns it. Being Serializable lets it be put in an Intent extra.
 */
package com.fentedex.netmaster.beans;

import java.io.Serializable;

/**
 * Names the notification that the delete broadcast asks the notification service to remove.
 */
public class NotificationRemoveInfo implements Serializable {
    public String pkg;
    public String tag;
    public int id;
    public String key;

    public NotificationRemoveInfo(String pkg, String tag, int id) {
        this.pkg = pkg;
        this.tag = tag;
        this.id = id;
    }
}
