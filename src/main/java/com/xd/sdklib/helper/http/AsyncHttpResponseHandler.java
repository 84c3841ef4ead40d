package com.xd.sdklib.helper.http;

import com.loopj.android.http.ResponseHandlerInterface;

/**
 * A response handler the project's HTTP calls take; JsonHttpResponseHandler is one.
 */
public interface AsyncHttpResponseHandler extends ResponseHandlerInterface {
}
