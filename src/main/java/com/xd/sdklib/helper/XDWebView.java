/*
 * Hosts a full-screen web page for login, payment and customer-service flows, selected by the
 * launching intent's "url", "userFeedback" and "callback" extras. In service mode a menu of three
 * links is shown first and the web view replaces it once one is picked; otherwise cookies are
 * wiped and the URL loads directly. A WebViewClient watches navigations to report payment results,
 * capture login tokens and arm a load timeout, while a WebChromeClient drives the title, progress
 * bar and image upload picker. Upload callbacks are held in fields until onActivityResult delivers
 * a choice, and finish tears the web view down before closing.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EncodingUtils;

public class XDWebView extends Activity {
    public static final String TAG = XDWebView.class.getSimpleName();

    private WebView webview;
    private Context mContext;
    private String url;
    private String questionUrl = "form/";
    private String issuesUrl = "my_issues/";
    private String appealUrl = "appeal_search/";

    /**
     * True only in service mode; it makes the back button return to the menu instead of closing
     * the activity.
     */
    private Boolean isOpenServicePage = false;

    private LinearLayout xd_service_content_layout;
    private TextView xd_service_title;

    /**
     * Request code that ties onActivityResult back to openImageChooserActivity.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Pending upload callbacks from the older and newer chooser hooks; each is cleared after one
     * delivery so a later result cannot answer a stale request.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Set once a navigation reaches the payment host; while set, a jump to the SDK domain reports
     * success, and closing or backing out reports cancel.
     */
    private boolean isPaidflag = false;

    private static void setCookie(Context context, String url, String cookie) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On releases before Lollipop the sync manager instance is created before the cookie
            // manager is used.
            CookieSyncManager.createInstance(context);
        }
        int startIndex = url.indexOf("://");
        if (startIndex > 0) {
            startIndex += 3;
        } else {
            startIndex = 0;
        }

        int endIndex = url.indexOf("/", startIndex);
        if (endIndex <= startIndex) {
            endIndex = url.length();
        }

        String domain = url.substring(startIndex, endIndex);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(domain, cookie);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The url is read before setUpWebView because that method picks the user agent from it.
        url = getIntent().getExtras().getString("url", "");
        loginFinished=false;
        // The layout must be set before the button and web view lookups below, which would
        // otherwise find nothing.
        setContentView(Res.layout("xd_service"));

        setUpCloseButton();
        setUpWebView();

        xd_service_content_layout = (LinearLayout) findViewById(Res.id("xd_service_content_layout"));
        xd_service_title = (TextView) findViewById(Res.id("xd_service_title"));

        CookieManager cookieManager = CookieManager.getInstance();

        if (getIntent().getExtras().getBoolean("userFeedback")) {
            xd_service_title.setText("บริการลูกค้า");
            isOpenServicePage = true;
            setButtonListener();
        } else {
            setUpBackButton();
            changeLayout(xd_service_content_layout, webview);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later removal is asynchronous, so the page loads only inside the
                // callback, once old cookies are gone.
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        webview.loadUrl(url);
                    }
                });
            } else {
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                webview.loadUrl(url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any load, then notifies the callback named in the intent, if one was given, that
        // the page closed.
        if (webview != null) {
            webview.stopLoading();
        }
        String callback = getIntent().getStringExtra("callback");
        if (callback != null) {
            Callbacks.onSuccess(callback);
        }
        super.onDestroy();
    }

    /**
     * 加载网络失败页面
     */
    private void loadFailedPage() {
        // Reads the whole asset into one buffer sized by available(), then loads it with the asset
        // folder as base URL so relative references inside the page resolve to bundled files.
        if (webview != null) {
            String fileName = "xd_network_fail.html";
            try {
                InputStream in = getResources().getAssets().open(fileName);
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                in.close();
                String data = EncodingUtils.getString(buffer, "UTF-8");
                webview.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重新加载
     */
    public void webviewReload() {
        // Posting runs the load on the view's thread, so this may be called from any thread.
        if (webview != null) {
            webview.post(new Runnable() {
                public void run() {
                    webview.loadUrl(url);
                }
            });
        }
    }

    private void setButtonListener() {
        final LinearLayout xd_service_question = (LinearLayout) findViewById(Res.id("xd_service_question"));
        final LinearLayout xd_service_workorder = (LinearLayout) findViewById(Res.id("xd_service_workorder"));
        final LinearLayout xd_service_appeal = (LinearLayout) findViewById(Res.id("xd_service_appeal"));

        // One listener serves all three menu rows; it builds the target from the base url and the
        // row's suffix, sets the header, and then swaps the menu out for the web view.
        View.OnClickListener viewlistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmpUrl = url;
                int clickid = v.getId();
                if (clickid == Res.id("xd_service_question")) {
                    // A non-empty service link from XDCore replaces the form URL entirely;
                    // otherwise the form suffix plus the game name is appended.
                    if (XDCore.getKfLink() != null && !XDCore.getKfLink().equals("")) {
                        tmpUrl = XDCore.getKfLink();
                    } else {
                        tmpUrl += questionUrl + XDLoginService.getGAMENAME();
                        System.out.println("tempURL:" + tmpUrl + " questionUrl:" + questionUrl + " gameName:" + XDLoginService.getGAMENAME());
                    }

                    xd_service_title.setText("ข้อเสนอแนะ");
                } else if (clickid == Res.id("xd_service_workorder")) {
                    tmpUrl += issuesUrl;
                    xd_service_title.setText("สอบถามการสั่ง");
                } else if (clickid == Res.id("xd_service_appeal")) {
                    tmpUrl += appealUrl;
                    xd_service_title.setText("สอบถามเรื่องร้องเรียน");
                }

                webview.loadUrl(tmpUrl);
                setUpBackButton();
                changeLayout(xd_service_content_layout, webview);
            }
        };

        xd_service_question.setOnClickListener(viewlistener);
        xd_service_workorder.setOnClickListener(viewlistener);
        xd_service_appeal.setOnClickListener(viewlistener);
    }

    private void changeLayout(View hidden, View shown) {
        hidden.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
    }

    protected void setUpBackButton() {
        final ImageButton back = (ImageButton) findViewById(Res.id("xd_service_back"));
        back.setVisibility(View.VISIBLE);

        // Checks the previous history entry so the back press never returns to the blank page used
        // to reset the service view.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
                String historyUrl = "about:blank";
                // Index 0 has no previous entry, so historyUrl stays blank and the web view does
                // not go back.
                if (mWebBackForwardList.getCurrentIndex() > 0) {
                    historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                }

                if(webview.canGoBack() && !historyUrl.equals("about:blank")) {
                    webview.goBack();
                } else if (!isOpenServicePage) {
                    if (isPaidflag) {
                        XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_CANCEL, "");
                        isPaidflag = false;
                    }
                    finish();
                } else {
                    webview.loadUrl("about:blank");
                    // History is cleared after a 200 ms delay, once the blank load has started, so
                    // the menu's next link starts with an empty back list.
                    webview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webview.clearHistory();
                        }
                    }, 200);
                    back.setVisibility(View.GONE);
                    changeLayout(webview, xd_service_content_layout);
                    xd_service_title.setText("บริการลูกค้า");
                }
            }
        });
    }

    protected void setUpCloseButton() {
        ImageButton closeButton = (ImageButton) findViewById(Res.id("xd_service_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPaidflag) {
                    XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_CANCEL, "");
                    isPaidflag = false;
                }
                finish();
            }
        });
    }

    /**
     * Guards the two token callbacks so a repeated finished event logs in only once; onCreate
     * resets it for each launch.
     */
    private boolean loginFinished=false;
    /**
     * Delay in milliseconds before a page that has not reached 50% progress is replaced by the
     * failure page.
     */
    private final int TIMEOUTMESSAGE = 10000; // 10秒的超时
    private final int TIMEOUT = 10000;
    private Timer timer = null;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void setUpWebView() {

        final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
        webview = (WebView) findViewById(Res.id("xd_web"));

        WebSettings webSettings = webview.getSettings();
        webSettings.setSavePassword(false);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is handled here and true is returned, so the web view never
                // follows a link on its own; only the final else branch loads the URL.
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                    isPaidflag = true;
                }
                // On the login callback the web view's cookies for the SDK domain are copied into
                // the persistent store used by the HTTP client, the user is checked again, and the
                // page closes without loading the callback.
                if (url.contains("/m/oauth_callback")) {
                    PersistentCookieStore cookieStore = new PersistentCookieStore(XDPlatform._context);
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookies = cookieManager.getCookie("http://www.sdkvendor.example/");
                    String[] allCookies = cookies == null ? new String[0] : cookies.split(";");
                    for (String tempCookie : allCookies) {
                        // Splitting with limit 2 keeps '=' inside values: " b=x=y" trims to name
                        // "b" and value "x=y", while a part with no '=' gets an empty value.
                        String[] cookiekv = tempCookie.trim().split("=", 2);
                        BasicClientCookie newCookie = new BasicClientCookie(cookiekv[0], cookiekv.length > 1 ? cookiekv[1] : "");
                        newCookie.setVersion(0);
                        newCookie.setDomain(".sdkvendor.example");
                        newCookie.setPath("/");
                        cookieStore.addCookie(newCookie);
                    }
                    XDHTTPService.inistallize_client().setCookieStore(cookieStore);
                    //重新获取用户信息，auth授权
                    XDPlatform.getInstance().checkUser();
                    finish();
                } else {
                    // Reaching the SDK domain after the payment host counts as success; the flag
                    // is cleared first so the close path does not also report cancel.
                    if (isPaidflag && url.matches("^(http|https)://.*\\.sdkvendor\\.example/.*")) {
                        isPaidflag = false;
                        Toast.makeText(XDWebView.this, "ชำระเงินสำเร็จ", Toast.LENGTH_SHORT).show();
                        XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_SUCCESS, "");
                        finish();
                    } else {
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("onPageStarted", url);
                // Only one timer is armed at a time; a redirect chain's later starts reuse the one
                // armed by the first.
                if (timer == null) {
                    timer = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            int netProgress = progressbar.getProgress();
                            // Below 50% after the delay the load is treated as failed; the UI work
                            // is posted because TimerTask runs on the timer thread.
                            if (netProgress < 50) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Custom the webview when time out
                                        if (webview != null) {
                                            //Stop loading first!
                                            webview.stopLoading();
                                            // 加载自定义页面
                                            loadFailedPage();
                                        }
                                    }
                                });
                            }
                            // onPageFinished may have cleared the field on the main thread meanwhile
                            Timer current = timer;
                            // The task cancels its timer but leaves the field set; onPageFinished
                            // nulls it, which lets the next page start arm a new one.
                            if (current != null) {
                                current.cancel();
                                current.purge();
                            }
                        }
                    };
                    timer.schedule(tt, TIMEOUTMESSAGE);
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("onPageFinished", url);
                // Finishing within the delay cancels the pending timeout check.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // The landscape QR-connect page gets a scale matching the screen to its 892-pixel
                // layout; all other pages use wide viewport at 57%.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                        url.startsWith("http://open.weixin.qq.com/connect/qrconnect")) {
                    view.getSettings().setUseWideViewPort(false);
                    view.setInitialScale(getScale(getWindowManager(), 892));
                } else {
                    view.getSettings().setUseWideViewPort(true);
                    view.setInitialScale(57);
                }
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                    view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                }

                if (url.contains("oauth/sdk_qq_token")) {
                    if(loginFinished){
                        return;
                    }else{
                        loginFinished=true;
                    }
                    // A "failed=true" parameter shows a toast and closes the page.
                    if(XDUrlUtil.getUrlParams(url, "failed")!=null&&XDUrlUtil.getUrlParams(url,"failed").equals("true")){
                        // 授权失败
                        Toast.makeText(XDPlatform.getActivity(),"การอนุญาตล้มเหลว",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    // The openid and access_token parameters of the callback URL are passed to
                    // XDCore as a web login.
                    String openid = XDUrlUtil.getUrlParams(url, "openid");
                    String access_token = XDUrlUtil.getUrlParams(url, "access_token");
                    XDCore.getInstance().qqLogin(openid, access_token, "web");
                    finish();
                }
                if (url.contains("oauth/sdk_weixin_callback")) {
                    if(loginFinished){
                        return;
                    }else{
                        loginFinished=true;
                    }
                    // The "code" parameter of the callback URL is handed to XDCore for the web
                    // login.
                    String code = XDUrlUtil.getUrlParams(url, "code");
                    Log.d(TAG,"Web WeChat Login");
                    XDCore.getInstance().wxLogin(code,"web");
                    finish();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("Web", "Error: " + description);
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title != null) {
                    // Long titles are cut to 18 characters plus "...", so a 25-character title
                    // shows as 21; titles containing about:blank are ignored so the header keeps
                    // its current text.
                    if (title.length() > 18) {
                        title = title.substring(0, 18) + "...";
                    }
                    if (!title.contains("about:blank")) {
                        xd_service_title.setText(title);
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The bar hides at 100 and reappears on any lower value, so each new load shows it
                // again.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            // These overloads are not overrides; they are looked up by name on older platforms,
            // and all of them store the single-Uri callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String
                    acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });

        String ua = webview.getSettings().getUserAgentString();
        // A URL containing "pay" gets a desktop-style user agent; any other keeps the default with
        // a marker appended.
        if (url.contains("pay")) {
            webSettings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
        } else {
            webSettings.setUserAgentString(ua + "  XDCustomUA/1");
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The page's scripts reach XDWebAppInterface through the name "Android".
        webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    /**
     * Scales the display width against a reference width as a percentage: 1080 pixels against 892
     * gives 108000 / 892 = 121.
     */
    private static int getScale(WindowManager wm, int width) {
        Display display = wm.getDefaultDisplay();
        return (int) (display.getWidth() * 100.0 / width);
    }

    /**
     * Opens a picker limited to openable image content; the result returns through
     * onActivityResult with FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results for other request codes, or with no pending callback, are ignored.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && (uploadMessage != null || uploadMessageAboveL != null)) {
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            // The newer callback takes priority; only one of the two is expected to be pending.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                // A cancelled choice gives null; a picture without a file path gives its own uri.
                String picturePath = result == null ? null : getRealPathFromURI(XDWebView.this, result);
                uploadMessage.onReceiveValue(picturePath == null ? result : Uri.fromFile(new File(picturePath)));
                uploadMessage = null;
            }
        }
    }

    /**
     * Queries the media store's data column for the URI and returns the first row's value.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else {
                return "";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        // Results stay null unless the pick succeeded, which the newer callback treats as a
        // cancelled choice.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data URI replaces any list built from the clip data.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    public void finish() {
        // The web view is detached from its parent and stopped before it is destroyed; nulling the
        // field makes later calls skip this teardown, and the timeout callback already checks for
        // null.
        if (webview != null) {
            ViewParent parent = webview.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webview);
            }

            webview.stopLoading();
            webview.getSettings().setJavaScriptEnabled(false);
            webview.clearHistory();
            webview.clearView();
            webview.removeAllViews();

            try {
                webview.destroy();
            } catch (Throwable ex) {

            }
            webview = null;
        }

        try {
            super.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
