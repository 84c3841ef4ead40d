/*
 * Builds a test-mode payment screen by inflating the activity_pingpp_payment layout into the given
 * PaymentActivity, setting up a WebView with JavaScript bridges, and loading a mock checkout URL
 * built from the charge JSON. Results reach PaymentActivity.finishPayment through the bridges, the
 * web view client or the back button. The bridges, handleBack and the client share
 * paymentSucceeded and the activity's payResult. Because of this, a success found in page text
 * turns a back press into a finish.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模拟支付页面
 */
public class MockPaymentPage {

    final public int primaryCode = 1;
    final public int secondaryCode = 2;
    public WebViewEx webView;
    public PaymentActivity activity;
    public String payStatus;
    public ValueCallback<Uri> uploadCallback;
    public ValueCallback<Uri[]> uploadCallbackArray;


    private View rootView;
    public ProgressBar progressBar;

    protected FrameLayout titleBar;
    public ImageView backButton;

    /**
     * Both flags are read once from the PingppObject singleton when the page is built, so later
     * changes to the singleton do not affect this page.
     */
    public boolean ignoreResultUrl = PingppObject.getInstance().ignoreResultUrl;
    private boolean hideTitleBar = PingppObject.getInstance().ignoreTitleBar;

    private boolean allowBack = true;
    /**
     * When false, handleBack returns at once, so neither the back button nor a direct call can
     * leave the page.
     */
    public boolean allowClose = true;
    /**
     * Set only by SourceJsBridge; once true, handleBack finishes the activity instead of stepping
     * back in web history.
     */
    public boolean paymentSucceeded;
    public String channel;
    /**
     * The result bridge is registered under two names, so pages using either name reach
     * paymentResult, setResult and testmodeResult.
     */
    static final private String JS_INTERFACE_BRIDGE_NAME = "PingppAndroidSDK";
    static final private String JS_INTERFACE_BRIDGE_NAME_X = "PingppSDK";
    static final private String JS_INTERFACE_BRIDGE_NAME_SOURCE = "local_obj";

    public MockPaymentPage(Activity activity, JSONObject data) {
        // This WebViewEx is replaced by the one from the inflated layout below and stays in use
        // only if inflation fails.
        this.webView = new WebViewEx(activity);
        this.activity = (PaymentActivity) activity;

        // Resources are looked up by name through getIdentifier, so the host app must ship this
        // layout and the ids used below; a missing layout gives id 0 and the inflate call fails.
        int layoutId = activity.getResources().getIdentifier(
                "activity_pingpp_payment", "layout", activity.getPackageName());

        try {
            rootView = LayoutInflater.from(activity).inflate(layoutId, null);
        } catch (Exception e) {
            Log.e("PING++", "请导入activity_pingpp_payment.xml文件");
            // On failure the page reports fail and returns early, leaving the views, settings and
            // client unset.
            this.activity.finishPayment("fail");
            return;
        }

        this.webView = (WebViewEx) this.rootView.findViewById(activity.getResources().getIdentifier("pingpp_webView", "id", activity.getPackageName()));
        this.progressBar = (ProgressBar) this.rootView.findViewById(activity.getResources().getIdentifier("pingpp_progressbar", "id", activity.getPackageName()));
        this.titleBar = (FrameLayout) this.rootView
                .findViewById(activity.getResources().getIdentifier("pingpp_title", "id", activity.getPackageName()));
        // initial back button
        this.backButton = ((ImageView) rootView.findViewById(activity.getResources().getIdentifier("pingpp_back", "id", activity.getPackageName())));
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                handleBack();
            }
        });

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // enable local storage
        webSettings.setDomStorageEnabled(true);
        String ua = webSettings.getUserAgentString();
        // Appends the SDK name and version to the default user agent, giving for example "<default
        // UA>; PingppAndroidSDK/2.1.11".
        webSettings.setUserAgentString(String.format("%s; %s/%s", ua, "PingppAndroidSDK", "2.1.11"));
        this.webView.addJsBridge(new PaymentJsBridge(activity), JS_INTERFACE_BRIDGE_NAME);
        this.webView.addJsBridge(new PaymentJsBridge(activity), JS_INTERFACE_BRIDGE_NAME_X);
        this.webView.addJsBridge(new SourceJsBridge(), JS_INTERFACE_BRIDGE_NAME_SOURCE);
        // Drops these named JavaScript interfaces from the web view, leaving the three bridges
        // added above exposed to page scripts.
        this.webView.removeJavascriptInterface("accessibility");
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.removeJavascriptInterface("accessibilityTraversal");
        // Must run after titleBar is found; it can only hide the title bar, never show it.
        applyTitleBarVisibility();

        // The client is set before startMockPayment loads the URL, so its progress and error
        // callbacks cover the first load.
        setupWebViewClient();
        try {
            startMockPayment(data);
        } catch (JSONException e) {
            this.activity.finishPayment("fail", "invalid_credential");
            e.printStackTrace();
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public MockPaymentPage setBackButtonVisible(boolean visible) {
        if (visible) {
            this.backButton.setVisibility(View.VISIBLE);
        } else {
            this.backButton.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Scans HTML passed in from page JavaScript; any of the three success phrases marks the
     * payment as succeeded and stores success in the activity without finishing it, so the user
     * leaves through handleBack.
     */
    final public class SourceJsBridge {
        @JavascriptInterface
        public void showSource(String html) {
            if (html.contains("支付成功")) {
                paymentSucceeded = true;
                activity.payResult = "success";
            }
            if (html.contains("您已购买成功") || html.contains("本次消费已计入您的账单")) {
                paymentSucceeded = true;
                activity.payResult = "success";
            }
        }
    }

    public class PaymentJsBridge {

        Context context;

        public PaymentJsBridge(Context c) {
            context = c;
        }

        /**
         * Anything other than the exact string success, including null, finishes as fail with
         * unknown_error; setResult below uses the same mapping.
         */
        @JavascriptInterface
        public void paymentResult(String result) {
            if (result == null) {
                activity.finishPayment("fail", "unknown_error");
            } else {
                if (result.equals("success")) {
                    activity.finishPayment("success");
                } else {
                    activity.finishPayment("fail", "unknown_error");
                }
            }
        }

        @JavascriptInterface
        public void setResult(String result) {
            if (result == null) {
                activity.finishPayment("fail", "unknown_error");
            } else {
                if (result.equals("success")) {
                    activity.finishPayment("success");
                } else {
                    activity.finishPayment("fail", "unknown_error");
                }
            }
        }

        /**
         * Maps test-mode outcomes: success finishes as success, cancel with user_cancelled, fail
         * with channel_returns_fail, error with testmode_notify_failed, and null or any other
         * value with unknown_error.
         */
        @JavascriptInterface
        public void testmodeResult(String result) {
            if (result == null) {
                activity.finishPayment("fail", "unknown_error");
            } else {
                if (result.equals("success")) {
                    activity.finishPayment("success");
                } else if (result.equals("cancel")) {
                    activity.finishPayment("cancel", "user_cancelled");
                } else if (result.equals("fail")) {
                    activity.finishPayment("fail", "channel_returns_fail");
                } else if (result.equals("error")) {
                    activity.finishPayment("fail", "testmode_notify_failed");
                } else {
                    activity.finishPayment("fail", "unknown_error");
                }
            }
        }
    }

    protected void setupWebViewClient() {
        // requireNonNull throws here if the layout had no web view, rather than later inside a
        // callback.
        this.webView.setWebViewClient(new MockWebViewClient(this, Objects.requireNonNull(webView)));
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; failures such as no matching app are
     * printed and otherwise ignored.
     */
    public void openUrlInBrowser(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadPage(String url, byte[] postData) {
        // The content view is set here rather than in the constructor, so the layout appears only
        // once a page is loaded.
        this.activity.setContentView(this.rootView);

        // A null body loads the URL with GET; otherwise the bytes are sent as a POST body.
        if (postData == null) {
            this.webView.loadUrl(url);
        } else {
            this.webView.postUrl(url, postData);
        }
    }

    protected void startMockPayment(JSONObject data) throws JSONException {
        // 获取支付渠道信息
        String channel = data.optString("channel");
        String orderNo = data.optString("order_id");
        String id = data.optString("id");
        this.channel = channel;

        PingppLog.d("模拟支付页面: 支付渠道 " + channel);

        String targetUrl;
        // Without an order id the query has only ch_id and channel, for example id ch_1 and
        // channel alipay give ?ch_id=ch_1&channel=alipay; an order id adds &or_id=.
        if (TextUtils.isEmpty(orderNo)) {
            targetUrl = String.format("https://mock-pay.example/mock.php?ch_id=%s&channel=%s", id, channel);
        } else {
            targetUrl = String.format("https://mock-pay.example/mock.php?ch_id=%s&channel=%s&or_id=%s", id, channel, orderNo);
        }
        PingppLog.d(targetUrl);
        this.loadPage(targetUrl, null);
    }

    public void applyTitleBarVisibility() {
        if (this.hideTitleBar) {
            this.titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: allowClose blocks everything; then no web view, no history or a
     * detected success finishes the activity with its stored payResult; otherwise the web view
     * goes back one page.
     */
    public void handleBack() {
        if (!this.allowClose) {
            return;
        }
        if (this.webView == null || !this.webView.canGoBack() || this.paymentSucceeded) {
            this.activity.finishPayment(this.activity.payResult);
            return;
        }
        this.webView.goBack();
    }

}
