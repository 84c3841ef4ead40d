package com.xd.sdklib.helper.http;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * loopj 的 AsyncHttpClient。设置了 sdk.proxy (host:port) 时，所有请求以明文 http 经该代理发送。
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public AsyncHttpClient() {
        super();
        String proxy = System.getProperty("sdk.proxy");
        if (proxy != null) {
            int colon = proxy.lastIndexOf(':');
            setProxy(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)));
        }
    }

    /**
     * 与 post 相同，另加 Authorization 请求头
     */
    public void postAddHeader(Context context, String url, HttpEntity entity, String contentType,
                              AsyncHttpResponseHandler responseHandler, String header) {
        post(context, url, new Header[]{new BasicHeader("Authorization", header)}, entity, contentType, responseHandler);
    }
}
