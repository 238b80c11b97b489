package com.alibaba.ariver.kernel.common.utils;

import android.util.Log;

/**
 * Stand-in for the container SDK's logger: writes to android.util.Log.
 */
public class RVLogger {
    private static final String TAG = "AriverKernel";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
