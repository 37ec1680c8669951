// Stand-in for the app's cross-promotion ad helper: it shows no ad.
package com.fentedex.netmaster.powerApp.lionads;

import android.app.Activity;
import android.widget.LinearLayout;

public class LionAdHelper {
    /** Fills the container with a cross-promotion ad; the stand-in has none and returns false. */
    public static boolean inflateLionFamilyAdView(Activity activity, LinearLayout container, Object listener) {
        return false;
    }
}
