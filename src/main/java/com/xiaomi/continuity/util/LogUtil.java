/*
 * Each method forwards tag and message unchanged to android.util.Log at its own level.
 */
package com.xiaomi.continuity.util;

import android.util.Log;

/**
 * The SDK's log.
 */
public class LogUtil {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
