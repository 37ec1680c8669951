/*
 * Holds one app's package, name, uid and firewall bits. The block checks and setBlocked read and
 * change only controltype, and COMPARATOR orders a list for display using isBlocked.
 */
package com.fentedex.netmaster.domain;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An app that uses the network and the firewall's choice for it. controltype holds bits:
 * BLOCK_MOBILE and BLOCK_WIFI block the app on that network; ALLOWED (no block bit) marks an app
 * the user chose to leave open.
 */
public class NetControlInfo implements Serializable {
    public static final int BLOCK_MOBILE = 1;
    public static final int ALLOWED = 2;
    public static final int BLOCK_WIFI = 4;

    /** Blocked apps first, then by name. */
    public static final Comparator<NetControlInfo> COMPARATOR = new Comparator<NetControlInfo>() {
        @Override
        public int compare(NetControlInfo a, NetControlInfo b) {
            boolean ba = a.isBlocked(), bb = b.isBlocked();
            if (ba != bb) {
                return ba ? -1 : 1;
            }
            // String.valueOf turns a null name into "null", so sorting never throws on a missing
            // name.
            return String.valueOf(a.appName).compareToIgnoreCase(String.valueOf(b.appName));
        }
    };

    private String pkgname;
    private String appName;
    private int uid;
    private int controltype;

    public NetControlInfo(String pkgname, String appName, int uid, int controltype) {
        this.pkgname = pkgname;
        this.appName = appName;
        this.uid = uid;
        this.controltype = controltype;
    }

    public String getPkgname() {
        return pkgname;
    }

    public String getAppName() {
        return appName;
    }

    public int getUid() {
        return uid;
    }

    public int getControltype() {
        return controltype;
    }

    public void setControltype(int controltype) {
        this.controltype = controltype;
    }

    public boolean isBlocked() {
        // True if either network is blocked; ALLOWED alone (2) counts as not blocked.
        return (controltype & (BLOCK_MOBILE | BLOCK_WIFI)) != 0;
    }

    public boolean isBlocked(boolean wifi) {
        return (controltype & (wifi ? BLOCK_WIFI : BLOCK_MOBILE)) != 0;
    }

    public void setBlocked(boolean wifi, boolean blocked) {
        int bit = wifi ? BLOCK_WIFI : BLOCK_MOBILE;
        // Blocking sets the network's bit and clears ALLOWED; unblocking clears only that bit.
        // Example: 2 blocked on Wi-Fi gives (2|4)&~2 = 4, and unblocking Wi-Fi then gives 0, so
        // ALLOWED is not restored.
        controltype = blocked ? (controltype | bit) & ~ALLOWED : controltype & ~bit;
    }
}
