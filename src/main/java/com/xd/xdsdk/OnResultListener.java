/*
 * Receives one result as an integer code plus a string parameter.
 */
package com.xd.xdsdk;

public interface OnResultListener {
    void onResult(int code, String param);
}
