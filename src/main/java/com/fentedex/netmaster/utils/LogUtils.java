/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into the text "null".
 * js always writes under the fixed tag.
 */
package com.fentedex.netmaster.utils;

import android.util.Log;

/** Logging of the app. */
public class LogUtils {
    private static final String TAG = "NetMaster";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void js(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
