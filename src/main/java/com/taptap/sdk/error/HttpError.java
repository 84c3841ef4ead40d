/*
 * Exception whose message is the response body and whose code field holds the HTTP status.
 */
package com.taptap.sdk.error;

/**
 * 服务器以错误状态码回答的请求：错误内容和状态码
 */
public class HttpError extends Exception {

    public final int code;

    public HttpError(String body, int code) {
        super(body);
        this.code = code;
    }
}
