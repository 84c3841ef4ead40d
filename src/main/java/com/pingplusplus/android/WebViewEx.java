/*
 * Thin WebView subclass: addJsBridge passes straight to addJavascriptInterface, and
 * BaseWebViewClient is a non-static inner class that overrides nothing, so creating one needs an
 * enclosing WebViewEx instance.
 */
package com.pingplusplus.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 支付页面的 WebView：addJsBridge 添加 JavaScript 接口，BaseWebViewClient 为它的 WebViewClient
 */
public class WebViewEx extends WebView {

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addJsBridge(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    public class BaseWebViewClient extends WebViewClient {
    }
}
