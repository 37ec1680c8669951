/*
 * Carries a reload request of the given type with an enable flag, plus an optional target app.
 */
package com.fentedex.netmaster.eventbus.message;

/** Asks the firewall to reload its data (type), optionally for one app. */
public class EventFirewallUpdataData {
    public int type;
    public String packageName;
    public int uid;
    public boolean enable;

    public EventFirewallUpdataData(int type, String packageName, int uid, boolean enable) {
        this.type = type;
        this.packageName = packageName;
        this.uid = uid;
        this.enable = enable;
    }

    public EventFirewallUpdataData(int type, boolean enable) {
        // The short form targets no app: it uses a null package and uid -1.
        this(type, null, -1, enable);
    }
}
