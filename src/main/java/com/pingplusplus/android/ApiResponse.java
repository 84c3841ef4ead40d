/*
 * Bundles a numeric code, a message and multi-valued headers with the ResponseCallback meant to
 * receive them; every field is public and can be reassigned.
 */
package com.pingplusplus.android;

import java.util.List;
import java.util.Map;

public class ApiResponse {

    public int code;
    public String message;
    public Map<String, List<String>> headers;
    public ResponseCallback callback;

    public ApiResponse(int code, String message, Map<String, List<String>> headers,
                       ResponseCallback callback) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.callback = callback;
    }

}
