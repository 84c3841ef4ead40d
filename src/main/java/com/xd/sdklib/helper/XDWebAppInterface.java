package com.xd.sdklib.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class XDWebAppInterface {
    /**
     * Must be an XDWebView, or refreshPage throws ClassCastException when the page calls it.
     */
    Context mContext;

    /** Instantiate the interface and set the context */
    XDWebAppInterface(Context c) {
        mContext = c;
    }


    /** Reload the hosting web view from the web page */
    @JavascriptInterface
    public void refreshPage() {
        ((XDWebView)mContext).webviewReload();
    }

}
