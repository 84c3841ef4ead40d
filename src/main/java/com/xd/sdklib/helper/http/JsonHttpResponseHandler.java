package com.xd.sdklib.helper.http;

import org.apache.http.client.HttpResponseException;

/**
 * loopj 的 JsonHttpResponseHandler，另有只带状态码的 onFailure(int)
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler implements AsyncHttpResponseHandler {

    public void onFailure(int statusCode) {
        onFailure(new HttpResponseException(statusCode, "HTTP " + statusCode));
    }
}
