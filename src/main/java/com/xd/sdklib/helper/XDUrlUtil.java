/*
 * Reads one query parameter with Android's Uri; the value comes back decoded, or null when the
 * parameter is absent.
 */
package com.xd.sdklib.helper;

import android.net.Uri;

public class XDUrlUtil {

    /**
     * The value of a query parameter of the url, or null.
     */
    public static String getUrlParams(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }
}
