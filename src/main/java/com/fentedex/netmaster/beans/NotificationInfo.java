/*
 * Takes a snapshot of a StatusBarNotification in the constructor: its identity (package, tag, id,
 * key), whether it can be cleared, the post time, the tap intent, the large icon, and the title
 * and text extras. There are no setters. A later update to the same notification therefore needs a
 * new object to be seen here.
 */
package com.fentedex.netmaster.beans;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

/**
 * A posted notification as the lock screen and the history show it.
 */
public class NotificationInfo {
    private Bitmap notificationIcon;
    private String packageName;
    private String notificationTitle;
    private String notificationContent;
    private boolean clearable;
    private String tag;
    private int id;
    private String key;
    private PendingIntent pendingIntent;
    private long postTime;

    /**
     * sbn must carry a notification with extras, because the constructor reads them directly.
     */
    public NotificationInfo(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        packageName = sbn.getPackageName();
        tag = sbn.getTag();
        id = sbn.getId();
        key = sbn.getKey();
        clearable = sbn.isClearable();
        postTime = sbn.getPostTime();
        pendingIntent = n.contentIntent;
        // Notifications without a large icon leave this null.
        notificationIcon = n.largeIcon;
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        // A missing title stays null.
        notificationTitle = title == null ? null : title.toString();
        // The content is never null: String.valueOf turns a missing text into the string "null".
        notificationContent = String.valueOf(text);
    }

    public Bitmap getNotificationIcon() {
        return notificationIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public boolean isClearable() {
        return clearable;
    }

    public String getTag() {
        return tag;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public long getPostTime() {
        return postTime;
    }
}
