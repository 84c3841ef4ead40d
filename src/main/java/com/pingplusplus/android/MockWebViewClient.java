/*
 * Web view client for the mock payment page that hides the progress bar when a load finishes and
 * ends the payment as fail on any load error, leaving page start and URL overrides to
 * BaseWebViewClient.
 */
package com.pingplusplus.android;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

class MockWebViewClient extends WebViewEx.BaseWebViewClient {

    final MockPaymentPage mockPaymentPage;

    MockWebViewClient(MockPaymentPage mockPaymentPage, WebViewEx webView) {
        // BaseWebViewClient is an inner class of WebViewEx, so its constructor must be invoked on
        // the given web view instance.
        webView.super();
        this.mockPaymentPage = mockPaymentPage;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.mockPaymentPage.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.mockPaymentPage.activity.finishPayment("fail");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }
}
