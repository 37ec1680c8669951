/*
 * Detects the vendor ROM from the build manufacturer string, checks the overlay permission, and
 * opens a permission screen. openAppPremissionActivity tries the vendor's own editor intent first
 * and falls back to the standard app-details page when that intent cannot be started.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** MIUI needs the app's popup (overlay) permission before the accessibility boost can show. */
public class MiuiUtils {

    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiuiPopupAllowed(Context context) {
        // Before Android M (API 23), overlay permission is granted at install, so only later
        // versions ask Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Opens MIUI's permission editor for this app, or the app's settings page without it. */
    public static void openAppPremissionActivity(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
