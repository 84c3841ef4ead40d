/*
 * Passes the accepted content types straight to loopj's handler under the project's own package.
 */
package com.xd.sdklib.helper.http;

/**
 * loopj 的 BinaryHttpResponseHandler
 */
public class BinaryHttpResponseHandler extends com.loopj.android.http.BinaryHttpResponseHandler {

    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        super(allowedContentTypes);
    }
}
