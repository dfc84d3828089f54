package com.qb.mon;

import android.util.Log;

/**
 * Debug log of the lock-screen SDK.
 */
public final class LogUtil {
    private static final String TAG = "qb_mon";

    private LogUtil() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
