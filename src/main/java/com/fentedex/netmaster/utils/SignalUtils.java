/*
 * Maps a signal percentage to a number of bars.
 */
package com.fentedex.netmaster.utils;

/** Signal bars. */
public class SignalUtils {
    /** Bars (0..levels) of a signal strength in percent: any signal shows at least one bar. */
    public static int getSignalLevel(int strength, int levels) {
        if (strength <= 0) {
            return 0;
        }
        // Rounds up: 10% with 4 levels gives 1 bar, and 76% gives ceil(3.04) = 4.
        return Math.min(levels, (int) Math.ceil(strength * levels / 100.0));
    }
}
