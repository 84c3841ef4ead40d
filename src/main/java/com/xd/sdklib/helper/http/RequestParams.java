package com.xd.sdklib.helper.http;

/**
 * loopj 的 RequestParams
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
