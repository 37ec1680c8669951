// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): logs each event and
// session with android.util.Log instead of sending it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session start " + context.getPackageName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context.getPackageName());
    }
}
