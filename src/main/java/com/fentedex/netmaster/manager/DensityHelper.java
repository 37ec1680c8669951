/*
 * Converts dp to whole pixels with the system resources' density, so no Context is needed; e.g. 10
 * dp at density 2.75 rounds to 28.
 */
package com.fentedex.netmaster.manager;

import android.content.res.Resources;

/** dp to pixels at the screen's density. */
public class DensityHelper {
    public static int dp2Px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
