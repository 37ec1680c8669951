/*
 * Measures name-resolution time by resolving three hosts one after another on a new thread, then
 * reports once through Callback. The callback always runs on that worker thread, so any UI work
 * inside it needs its own hand-off to the main thread.
 */
package com.fentedex.netmaster.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Times the DNS look-up of three hosts on a background thread. The callback gets the mean time
 * in milliseconds of the look-ups that succeeded and, as responseCode, how many succeeded (0: none).
 */
public class SpeedDnsChecker {
    public interface Callback {
        void onSpeedDnsCheckSuccess(long speed, long responseCode);
    }

    private final Callback callback;

    public SpeedDnsChecker(Callback callback) {
        this.callback = callback;
    }

    public void startCheck(final String host1, final String host2, final String host3) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long total = 0;
                int resolved = 0;
                for (String host : new String[] {host1, host2, host3}) {
                    // Only successful look-ups add to total, so a failed one neither lengthens nor
                    // shortens the mean.
                    long start = System.currentTimeMillis();
                    try {
                        InetAddress.getAllByName(host);
                        total += System.currentTimeMillis() - start;
                        resolved++;
                    } catch (UnknownHostException e) {
                        // Counts as a failed look-up.
                    }
                }
                // Example: 40 ms and 60 ms with one failure report a speed of 50 and a
                // responseCode of 2. With no successes the speed is 0, which avoids dividing by
                // zero.
                callback.onSpeedDnsCheckSuccess(resolved == 0 ? 0 : total / resolved, resolved);
            }
        }).start();
    }
}
