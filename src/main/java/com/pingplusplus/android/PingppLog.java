/*
 * Writes debug logs under one fixed tag, and only while Pingpp.DEBUG is true; log just forwards to
 * d.
 */
package com.pingplusplus.android;

import android.util.Log;

/**
 * Pingpp.DEBUG 打开时输出日志
 */
public class PingppLog {

    private static final String TAG = "PING++";

    public static void d(String message) {
        if (Pingpp.DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void log(String message) {
        d(message);
    }
}
