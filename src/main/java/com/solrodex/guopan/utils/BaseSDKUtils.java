/*
 * Gate for debug logging: logD writes to Logcat only while the static flag is set, and isLog
 * changes that flag for all callers.
 */
package com.solrodex.guopan.utils;

import android.util.Log;

public class BaseSDKUtils {

    public static final String TAG = "guopan";

    private static boolean sLog = true;

    public static void isLog(boolean log) {
        sLog = log;
    }

    public static void logD(String tag, String msg) {
        if (sLog) {
            Log.d(tag, msg);
        }
    }
}
