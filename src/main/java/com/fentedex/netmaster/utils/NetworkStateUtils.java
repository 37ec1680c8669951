/*
 * Reads connectivity, Wi-Fi, telephony and airplane-mode state from system services and packs it
 * into an EventConnectionTypeChanged. getCurrentNetworkType builds the event and sets
 * isConnectionChanged by comparing its type with the sticky event last posted on the default
 * EventBus. It does not post the new event itself, so the comparison is against whatever a caller
 * posted last. getNetworkLabel and getNetworkState turn an event's fields into display text and
 * one of the three STATE_ codes. A null system manager is treated as the feature being absent.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;

import aza.internet.connection.speed.test.R;
import de.greenrobot.event.EventBus;

/** The phone's connection, as the app's type codes (see EventConnectionTypeChanged). */
public class NetworkStateUtils {
    /**
     * The codes returned by getNetworkState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_JUST_CONNECTED = 2;

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and having no active network both give null.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        return EventConnectionTypeChanged.typeOf(activeInfo(context)) == EventConnectionTypeChanged.TYPE_WIFI;
    }

    /** The SSID of the connected Wi-Fi without quotes, or null when there is none or it is hidden. */
    public static String getWifiSsid(Context context) {
        if (!isWifi(context)) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // UNKNOWN_SSID is the placeholder the system returns when it cannot give the name; it
        // becomes null here rather than display text.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        String ssid = info.getSSID();
        // A quoted name loses its surrounding quotation marks. The length check stops a lone quote
        // character from reaching substring(1, 0), which would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isSimNormal(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts. An absent, locked or unknown SIM gives false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * The current connection with its name (carrier or SSID); isConnectionChanged tells whether
     * its type differs from the last posted one.
     */
    public static EventConnectionTypeChanged getCurrentNetworkType(Context context) {
        EventConnectionTypeChanged event;
        // Airplane mode is reported only while nothing is connected, so Wi-Fi turned back on
        // during airplane mode reports as Wi-Fi.
        if (isAirplaneModeOn(context) && !isNetworkAvailable(context)) {
            event = new EventConnectionTypeChanged(EventConnectionTypeChanged.TYPE_FLIGHT, null);
        } else {
            event = new EventConnectionTypeChanged(activeInfo(context));
            if (event.isMobile()) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String operator = tm == null ? null : tm.getNetworkOperatorName();
                // An empty carrier name is stored as null, so getNetworkLabel prints only the
                // generation, such as "4G".
                event.networkName = TextUtils.isEmpty(operator) ? null : operator;
            } else if (event.connectionType == EventConnectionTypeChanged.TYPE_WIFI) {
                event.networkName = getWifiSsid(context);
            }
        }
        EventConnectionTypeChanged last = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        // With no sticky event yet, the check counts as a change, so the first check after start
        // reports the connection as new.
        event.isConnectionChanged = last == null || last.connectionType != event.connectionType;
        return event;
    }

    /** The label of a connection: the SSID, the carrier with 2G/3G/4G, or no network / airplane mode. */
    public static String getNetworkLabel(Context context, int connectionType, String networkName) {
        String name = networkName == null ? "" : networkName;
        switch (connectionType) {
            case EventConnectionTypeChanged.TYPE_WIFI:
                // Wi-Fi with no known SSID falls back to the generic Wi-Fi label.
                return name.isEmpty() ? context.getString(R.string.core_network_wifi) : name;
            case EventConnectionTypeChanged.TYPE_2G:
                // trim removes the leading space when there is no carrier name.
                return (name + " 2G").trim();
            case EventConnectionTypeChanged.TYPE_3G:
                return (name + " 3G").trim();
            case EventConnectionTypeChanged.TYPE_4G:
                return (name + " 4G").trim();
            case EventConnectionTypeChanged.TYPE_FLIGHT:
                return context.getString(R.string.core_network_flight);
            // Any other code, including no connection and unknown values, reads as "no network".
            default:
                return context.getString(R.string.core_network_none);
        }
    }

    /** STATE_NONE without a network, STATE_JUST_CONNECTED right after a change, else STATE_CONNECTED. */
    public static int getNetworkState(Context context, boolean isConnectionChanged, boolean isNetworkAvailable) {
        // Availability is checked first, so a changed type with no network still gives STATE_NONE.
        if (!isNetworkAvailable) {
            return STATE_NONE;
        }
        return isConnectionChanged ? STATE_JUST_CONNECTED : STATE_CONNECTED;
    }
}
