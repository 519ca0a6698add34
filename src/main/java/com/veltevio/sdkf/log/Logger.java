/*
 * Static helpers that write debug, warning and error lines to Logcat under one fixed tag, with no
 * switch to turn them off.
 */
package com.veltevio.sdkf.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "veltevio";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
