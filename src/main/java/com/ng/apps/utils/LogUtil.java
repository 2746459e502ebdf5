/*
 * Writes error-level messages to the Android log under one fixed tag.
 */
package com.ng.apps.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "AppsFlyerModule";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
