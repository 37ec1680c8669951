/*
 * Instances are light wrappers, and the local-only reservation lives in a static field, so every
 * instance sees and can close the app's hotspot. Enabling from Android 8 is asynchronous:
 * callbacks on the main looper store or clear the reservation and report to the listener.
 * Disabling, and enabling below Android 8, answer the listener at once on the calling thread.
 * While a reservation is held, the hotspot counts as enabled and its name and password can be
 * read.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * The Wi-Fi hotspot. The system's hotspot state comes from its sticky WIFI_AP_STATE_CHANGED
 * broadcast. Switching: from Android 8 the app runs its own local-only hotspot (the platform lets
 * apps switch no other); below it switches the system hotspot.
 */
public class HotspotManager {
    public static final String ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    /**
     * The value in the sticky broadcast that means enabled; any other value, or no broadcast,
     * reads as off.
     */
    public static final int WIFI_AP_STATE_ENABLED = 13;

    /** Called on the main thread when a switch ends: the hotspot's new state, or failed. */
    public interface Listener {
        void onHotspotChanged(boolean enabled, boolean failed);
    }

    /**
     * Holds a LocalOnlyHotspotReservation that is cast at each use; null when the app runs no
     * hotspot.
     */
    private static Object reservation;

    private final Context context;
    private final WifiManager wifiManager;

    public HotspotManager(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiApEnabled() {
        if (reservation != null) {
            return true;
        }
        // With a null receiver, registerReceiver only returns the last sticky broadcast and
        // registers nothing.
        Intent state = context.registerReceiver(null, new IntentFilter(ACTION_WIFI_AP_STATE_CHANGED));
        return state != null && state.getIntExtra(EXTRA_WIFI_AP_STATE, 0) == WIFI_AP_STATE_ENABLED;
    }

    /** Name and password of the app's hotspot ("" when it has none). */
    public String getHotspotInfo() {
        // From Android 11 the configuration comes as a SoftApConfiguration; versions 8 to 10 use a
        // WifiConfiguration, which may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && reservation != null) {
            android.net.wifi.SoftApConfiguration c =
                    ((WifiManager.LocalOnlyHotspotReservation) reservation).getSoftApConfiguration();
            return c.getSsid() + " / " + c.getPassphrase();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && reservation != null) {
            WifiConfiguration c = ((WifiManager.LocalOnlyHotspotReservation) reservation).getWifiConfiguration();
            return c == null ? "" : c.SSID + " / " + c.preSharedKey;
        }
        return "";
    }

    public void setWifiApEnabled(boolean enable, final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (!enable) {
            // Reports on the calling thread; a hotspot still on afterwards counts as a failure,
            // giving (true, true).
            closeWifiAp();
            boolean on = isWifiApEnabled();
            listener.onHotspotChanged(on, on);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below Android 8 the result is immediate: (true, false) on success and (false, true)
            // otherwise.
            boolean ok = setSystemAp(true);
            listener.onHotspotChanged(ok, !ok);
            return;
        }
        try {
            wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    // Stored in the static field, so other instances and isWifiApEnabled see it.
                    reservation = r;
                    listener.onHotspotChanged(true, false);
                }

                @Override
                public void onStopped() {
                    // Cleared when the system stops the hotspot; otherwise isWifiApEnabled would
                    // keep answering true.
                    reservation = null;
                    listener.onHotspotChanged(false, false);
                }

                @Override
                public void onFailed(int reason) {
                    listener.onHotspotChanged(false, true);
                }
            }, main);
        } catch (RuntimeException e) {
            // e.g. SecurityException without the location permission, or a hotspot already on
            listener.onHotspotChanged(false, true);
        }
    }

    /** Stops the app's hotspot (below Android 8 the system's); false when that failed. */
    public boolean closeWifiAp() {
        if (reservation != null) {
            ((WifiManager.LocalOnlyHotspotReservation) reservation).close();
            // Cleared right away rather than waiting for a callback.
            reservation = null;
            return true;
        }
        // From Android 8 with no reservation, nothing is stopped and true is returned; below it,
        // the system hotspot is switched off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || setSystemAp(false);
    }

    private boolean setSystemAp(boolean enable) {
        try {
            // Called by reflection with a null configuration; any failure to find or invoke the
            // method gives false.
            return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, null, enable);
        } catch (Exception e) {
            return false;
        }
    }
}
