/*
 * Single-method callback through which an ApiResponse is delivered to its receiver.
 */
package com.pingplusplus.android;

public interface ResponseCallback {

    void onResponse(ApiResponse response);
}
