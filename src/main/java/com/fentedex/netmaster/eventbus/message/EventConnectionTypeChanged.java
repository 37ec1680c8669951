/*
 * Describes the current connection for event bus receivers. It is built either from a type code
 * and a name, or from a NetworkInfo that typeOf maps to a code and whose extra info becomes the
 * name. isNetworkAvailable is computed once in the constructor from the code, and
 * isConnectionChanged starts false for the sender to set.
 */
package com.fentedex.netmaster.eventbus.message;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The current connection. connectionType: 4096 Wi-Fi; 8193, 8194, 8196 mobile 2G, 3G, 4G
 * (bit 0x2000 marks mobile); 268435457 none; 268435458 airplane mode. networkName is the
 * carrier name on mobile and the SSID on Wi-Fi.
 */
public class EventConnectionTypeChanged {
    public static final int TYPE_WIFI = 4096;
    public static final int TYPE_2G = 8193;
    public static final int TYPE_3G = 8194;
    public static final int TYPE_4G = 8196;
    public static final int TYPE_NONE = 268435457;
    public static final int TYPE_FLIGHT = 268435458;

    public int connectionType;
    public String networkName;
    public boolean isConnectionChanged;
    public boolean isNetworkAvailable;

    public EventConnectionTypeChanged(int connectionType, String networkName) {
        this.connectionType = connectionType;
        this.networkName = networkName;
        // True only for Wi-Fi and the three mobile codes; TYPE_NONE and TYPE_FLIGHT give false.
        // typeOf never returns TYPE_FLIGHT, so that code arrives only through this constructor.
        // Later changes to connectionType do not update this flag.
        this.isNetworkAvailable = connectionType == TYPE_WIFI || isMobile();
    }

    public EventConnectionTypeChanged(NetworkInfo info) {
        // A null info becomes TYPE_NONE with a null name.
        this(typeOf(info), info != null ? info.getExtraInfo() : null);
    }

    public boolean isMobile() {
        return connectionType == TYPE_2G || connectionType == TYPE_3G || connectionType == TYPE_4G;
    }

    /** Maps a connection to its type code; a missing or unconnected one is TYPE_NONE. */
    public static int typeOf(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any other connected transport, such as Ethernet, also counts as TYPE_NONE.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TYPE_NONE;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return TYPE_4G;
            // Every other mobile subtype, including UMTS, HSPA and unknown ones, is reported as
            // 3G.
            default:
                return TYPE_3G;
        }
    }
}
