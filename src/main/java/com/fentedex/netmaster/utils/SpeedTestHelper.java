/*
 * Downloads from one URL again and again until the time limit passes, counting bytes across all
 * requests. measure runs on the thread httpGetSpeedTest starts, so every Listener call arrives on
 * that thread. Interrupting the returned thread stops further requests once the current one ends.
 * Progress speeds are always the running average since the start, computed by speed, not the rate
 * of the last interval.
 */
package com.fentedex.netmaster.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The download speed test: fetches the URL over and over for the given time and reports the
 * speed in bytes per second on the way (currentSpeed each second, pointerAnimation more often)
 * and at the end testResult(seconds, bytes, error). A test that cannot connect at all ends in
 * handleConnectException.
 */
public class SpeedTestHelper {
    public interface Listener {
        void currentSpeed(long speed);

        void pointerAnimation(long speed);

        void testResult(long totalTime, long bytes, SpeedTestError speedTestError);

        void handleConnectException(SpeedTestError speedTestError);
    }

    /** Why a test failed: the server (country), its URL and the error. */
    public static class SpeedTestError {
        public final String country;
        public final String url;
        public final String message;

        public SpeedTestError(String country, String url, String message) {
            this.country = country;
            this.url = url;
            this.message = message;
        }

        @Override
        public String toString() {
            return message + " (" + country + ", " + url + ")";
        }
    }

    public static Thread httpGetSpeedTest(final String url, final Listener listener, final int timeLimit,
                                          final String country) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                measure(url, listener, timeLimit, country);
            }
        });
        thread.start();
        return thread;
    }

    /**
     * timeLimit is in milliseconds. It is added to the start time and also used as both the
     * connect and the read timeout.
     */
    static void measure(String url, Listener listener, int timeLimit, String country) {
        long start = System.currentTimeMillis();
        long end = start + timeLimit;
        long bytes = 0;
        long lastPointer = start;
        long lastSpeed = start;
        SpeedTestError error = null;
        // One 16 KB buffer is reused for every read. Only the count matters; the data is
        // discarded.
        byte[] buffer = new byte[16384];
        try {
            while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
                // Each pass opens a new connection. When a download finishes before the deadline,
                // the outer loop fetches the file again.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(timeLimit);
                conn.setReadTimeout(timeLimit);
                conn.setUseCaches(false);
                try {
                    // A status other than 200 becomes an IOException, so it follows the same error
                    // path as a network failure.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    InputStream in = conn.getInputStream();
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        bytes += n;
                        long now = System.currentTimeMillis();
                        // Limits the callbacks to pointerAnimation at most every 200 ms and
                        // currentSpeed at most once a second. Both are checked only when a read
                        // returns.
                        if (now - lastPointer >= 200) {
                            lastPointer = now;
                            listener.pointerAnimation(speed(bytes, now - start));
                        }
                        if (now - lastSpeed >= 1000) {
                            lastSpeed = now;
                            listener.currentSpeed(speed(bytes, now - start));
                        }
                        // Stops in the middle of a download at the deadline instead of waiting for
                        // the rest of the file.
                        if (now >= end) {
                            break;
                        }
                    }
                    in.close();
                } finally {
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            // String.valueOf turns an exception without a message into the text "null".
            error = new SpeedTestError(country, url, String.valueOf(e.getMessage()));
            // If no bytes arrived at all, the test counts as a connection failure and testResult
            // is never called. Once some data has arrived, the error is passed along with a
            // partial result instead.
            if (bytes == 0) {
                listener.handleConnectException(error);
                return;
            }
        }
        // max(1, ...) keeps the duration positive. Example: 7,600 ms is reported as 8 seconds.
        long millis = Math.max(1, System.currentTimeMillis() - start);
        // The caller divides the bytes by totalTime, so the time is given in whole seconds.
        listener.testResult(Math.round(millis / 1000.0), bytes, error);
    }

    /** Bytes per second. */
    static long speed(long bytes, long millis) {
        // Example: 3,000,000 bytes in 1,500 ms gives 2,000,000 B/s. Multiplying before dividing
        // keeps precision over short intervals.
        return millis <= 0 ? 0 : bytes * 1000 / millis;
    }
}
