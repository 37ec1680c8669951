package com.fentedex.netmaster.manager;

import android.app.Activity;

import com.fentedex.netmaster.activity.ActivityNavigator;
import com.fentedex.netmaster.ads.AdManager;

/**
 * Ends a boost on the result screen when the result ad is already loaded (the screen shows the
 * app's stored "result_page" ad), and closes the boost screen.
 */
public class ResultManager {
    public static void boostToResult(Activity activity, AdManager ad, int boostPercent, int selectedCount,
                                     int connectionCount, boolean enterToolsBar) {
        ActivityNavigator.toSaveResultSpeedBoost(activity, false, 3, boostPercent, enterToolsBar,
                selectedCount, connectionCount);
        activity.finish();
    }
}
