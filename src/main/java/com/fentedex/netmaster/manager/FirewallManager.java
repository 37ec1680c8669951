/*
 * Each screen gets its own manager from initInstance and owns its receiver: it registers while
 * listening and unregisters before going away. Opening asks for VPN consent through the listener
 * when the system requires it. The screen must then start that intent and pass the result to
 * getVpnResult with request code 0, which starts the service. Starting and stopping both show an
 * animation first and then send an action to FirewallVpnService. The outcome comes back only as an
 * ACTION_STATE broadcast that carries one of the state codes.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;

import com.fentedex.netmaster.service.FirewallVpnService;

/**
 * Turns the firewall (FirewallVpnService) on and off for a screen and tells the screen's listener
 * how it went: the service answers through a broadcast that registerFirewallReceiver listens to.
 */
public class FirewallManager {
    /**
     * Action and extra of the state broadcast; the codes below are its values, and any other value
     * is ignored.
     */
    public static final String ACTION_STATE = "com.fentedex.netmaster.FIREWALL_STATE";
    public static final String EXTRA_STATE = "state";
    public static final int OPEN_SUCCESS = 1;
    public static final int OPEN_FAILED = 2;
    public static final int CLOSE_SUCCESS = 3;

    public interface FirewallListener {
        void closeFirewallAnimation();

        void openFirewallAnimation();

        void closeFirewalllSuccess();

        void openFirewallSuccess();

        void openFirewalllFailed();

        void authorizationSuccess();

        void authorizationFailed();

        void authorizationVpn(Intent intent);
    }

    private final Context context;
    private FirewallListener listener;
    private BroadcastReceiver receiver;

    private FirewallManager(Context context) {
        this.context = context;
    }

    /** A manager for this screen. */
    public static FirewallManager initInstance(Context context) {
        // Not a singleton: each call returns a new manager with no listener and no receiver.
        return new FirewallManager(context);
    }

    public void setFirewallListener(FirewallListener listener) {
        this.listener = listener;
    }

    public void registerFirewallReceiver() {
        // A second register call does nothing, so the receiver is never added twice.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts that arrive with no listener are dropped, not kept for later.
                if (listener == null) {
                    return;
                }
                // A missing extra reads as 0 and matches no case.
                switch (intent.getIntExtra(EXTRA_STATE, 0)) {
                    case OPEN_SUCCESS:
                        listener.openFirewallSuccess();
                        break;
                    case OPEN_FAILED:
                        listener.openFirewalllFailed();
                        break;
                    case CLOSE_SUCCESS:
                        listener.closeFirewalllSuccess();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STATE);
        // From Android 13 the not-exported flag keeps broadcasts from other apps away from this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterFirewallReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Nulled so a later register creates a new receiver and a second unregister does
            // nothing.
            receiver = null;
        }
    }

    /** Asks for the VPN consent when needed (request code 0), else starts the firewall. */
    public void openFirewallVpn() {
        // prepare returns a consent intent while the app lacks VPN permission and null once it is
        // granted.
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            if (listener != null) {
                // Nothing starts here; the flow continues only when the screen reports the consent
                // result to getVpnResult.
                listener.authorizationVpn(consent);
            }
            return;
        }
        startVpn();
    }

    public void closeFirewallVpn() {
        if (listener != null) {
            listener.closeFirewallAnimation();
        }
        // Success of the close is reported later by the broadcast, not here.
        context.startService(new Intent(context, FirewallVpnService.class).setAction(FirewallVpnService.ACTION_STOP));
    }

    /** The answer of the consent screen. */
    public void getVpnResult(int requestCode, int resultCode) {
        // Other request codes belong to other results of the screen and are ignored.
        if (requestCode != 0 || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // authorizationSuccess comes before startVpn, so the listener learns of the consent
            // before the open animation starts.
            listener.authorizationSuccess();
            startVpn();
        } else {
            listener.authorizationFailed();
        }
    }

    private void startVpn() {
        if (listener != null) {
            listener.openFirewallAnimation();
        }
        // Success or failure arrives later through the ACTION_STATE broadcast.
        context.startService(new Intent(context, FirewallVpnService.class).setAction(FirewallVpnService.ACTION_START));
    }
}
