/*
 * Stand-in for the outside library com.lib.commonlib (not served by any registry):
 * MLog writes error lines to Android's log.
 */
package com.lib.commonlib.utils;

import android.util.Log;

public class MLog {

    public static void e(String message) {
        Log.e("MLog", message);
    }
}
