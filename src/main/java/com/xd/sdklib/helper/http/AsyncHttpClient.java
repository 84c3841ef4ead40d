/*
 * Subclasses loopj's client in two places. The constructor reads the sdk.proxy system property
 * once and, when it is present, routes every request through that host and port. The resulting
 * proxied flag is then consulted for each request in sendRequest before loopj sends it.
 */
package com.xd.sdklib.helper.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * loopj 的 AsyncHttpClient。设置了 sdk.proxy (host:port) 时，所有请求以明文 http 经该代理发送，
 * 主机、路径和参数不变。
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    private final boolean proxied;

    public AsyncHttpClient() {
        super();
        String proxy = System.getProperty("sdk.proxy");
        proxied = proxy != null;
        if (proxied) {
            // The port is whatever follows the last colon, so proxy.local:8888 splits into host
            // proxy.local and port 8888.
            int colon = proxy.lastIndexOf(':');
            setProxy(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)));
        }
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                        String contentType, ResponseHandlerInterface responseHandler, Context context) {
        if (proxied && "https".equals(uriRequest.getURI().getScheme()) && uriRequest instanceof HttpRequestBase) {
            ((HttpRequestBase) uriRequest).setURI(URI.create("http" + uriRequest.getURI().toString().substring(5)));
        }
        return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
    }

    /**
     * 与 post 相同，另加 Authorization 请求头
     */
    public void postAddHeader(Context context, String url, HttpEntity entity, String contentType,
                              AsyncHttpResponseHandler responseHandler, String header) {
        // The header value is sent exactly as given, so the caller supplies any scheme prefix.
        post(context, url, new Header[]{new BasicHeader("Authorization", header)}, entity, contentType, responseHandler);
    }
}
