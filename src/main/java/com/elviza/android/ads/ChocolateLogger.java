/*
 * Wraps android.util.Log behind one static switch. Each method checks the switch and returns
 * silently when it is off.
 */
package com.elviza.android.ads;

import android.util.Log;

/**
 * The SDK's log. It writes to android.util.Log only while enabled through
 * ElviZaAds.enableLogging.
 */
public class ChocolateLogger {

    /**
     * This switch is static, so it holds for the whole process. It is false until enable(true), so
     * by default nothing is logged.
     */
    private static boolean enabled;

    static void enable(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.i(tag, message, throwable);
        }
    }

    public static void e(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }
}
