/*
 * Hosts a forum page in a WebView and lets the page call native login, logout and close-button
 * control through named JavaScript bridge handlers. onCreateView reads the app id from the
 * arguments. onViewCreated wires the views, registers the handlers through setupJsBridge and then
 * loads the topic list for that id. Close-button visibility changes go through a ForumHandler, so
 * a delayed "show" can be queued and later cancelled. onActivityResult sends the image-picker
 * result to the WebView's pending file callback and every other request code to the login callback
 * manager; onDestroy cancels queued messages and tears down the WebView.
 */
package com.taptap.sdk.forum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.SdkUtils;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建一个论坛界面
 */

public class ForumFragment extends Fragment {
    /**
     * Request code that onActivityResult uses to tell the image-picker result apart from results
     * that belong to the login flow.
     */
    private static final int FILE_REQUEST_CODE = 10000;
    /**
     * Filled from the "app_id" argument in onCreateView and substituted into the forum URL in
     * onViewCreated.
     */
    private String appId = "";
    /**
     * Hidden and restored by the chrome client around full-screen custom views, and set to null in
     * onDestroy, which is the state handleBackPressed checks.
     */
    private JavaScriptBridgeWebView webView;
    /**
     * Root layout that receives full-screen custom views shown by the page.
     */
    private FrameLayout container;
    /**
     * Hidden together with the WebView while a custom view is on screen.
     */
    private RelativeLayout forumContainer;
    /**
     * Finishes the host activity when clicked; its visibility changes only through ForumHandler
     * messages.
     */
    private Button closeButton;
    //调用系统文件选择器
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending callback for the array-based file chooser; set in onShowFileChooser and cleared once
     * a result has been delivered.
     */
    private ValueCallback<Uri[]> fileCallbackApi21;
    /**
     * Created in onViewCreated; the bridge handlers post show and hide messages to it.
     */
    private ForumHandler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires arguments to be set before the view is created; a missing "app_id" leaves null
        // here, and String.format then writes the text null into the URL.
        appId = getArguments().getString("app_id");
        // The layout is looked up by name at runtime through SdkUtils instead of a generated
        // resource constant.
        return inflater.inflate(SdkUtils.getLayoutId(getActivity(), "fragment_forum"), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new ForumHandler(this);
        // Resize mode makes the window shrink for the soft keyboard, so input fields in the page
        // stay visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        webView = (JavaScriptBridgeWebView) view.findViewById(SdkUtils.getViewId(getActivity(),"web_view"));
        container = (FrameLayout) view.findViewById(SdkUtils.getViewId(getActivity(),"root"));
        forumContainer = (RelativeLayout) view.findViewById(SdkUtils.getViewId(getActivity(),"sdk_fg_forum_container"));
        closeButton = (Button)view.findViewById(SdkUtils.getViewId(getActivity(),"close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Handlers are registered before loadUrl, so they already exist when the page starts
        // calling them.
        setupJsBridge();
        // Prepends an SDK marker to the WebView's default user agent; ApiRequest sends the same
        // prefix on its own requests.
        webView.getSettings().setUserAgentString("TapTapAndroidSDK/1.0 " + webView.getSettings().getUserAgentString());
        // %1$s is replaced by appId, giving one topic list per app.
        webView.loadUrl(String.format("https://innerapp.taptap.com/bbs/sdk/%1$s/topic/list",appId));
    }

    /**
     * 返回键处理事件，如果能返回上一级页面则先返回
     * @return true 表示已经处理完毕， false 表示未处理
     */
    public boolean handleBackPressed() {
        // webView is null after onDestroy; returning false tells the caller to fall back to
        // default back handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Created in setupJsBridge; it receives login activity results, which onActivityResult
     * forwards for any request code other than FILE_REQUEST_CODE.
     */
    CallBackManager callbackManager = null;
    private void setupJsBridge() {
        callbackManager = CallBackManager.Factory.create();
        // Answers in one of three ways: an error while a login is already running, the current
        // token if one exists, or otherwise it starts a login and answers from that login's
        // callback.
        webView.registerHandler("getOauthInfo", new JavaScriptBridgeWebView.JsHandler() {
            @Override
            public void handle(Object o, final JavaScriptBridgeWebView.JsResponder responder) {
                if (LoginManager.getInstance().isLogining()) {
                    responder.respond(errorJson("still login now"));
                } else {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        responder.respond(tokenJson(AccessToken.getCurrentAccessToken()));
                    } else {
                        // The callback is registered before the login starts so no result is
                        // missed, and each of its three outcomes responds to the page exactly
                        // once.
                        LoginManager.getInstance().registerCallback(callbackManager, new TapTapLoginCallback<LoginResponse>() {
                            @Override
                            public void onSuccess(LoginResponse loginResponse) {
                                responder.respond(tokenJson(AccessToken.getCurrentAccessToken()));
                            }

                            @Override
                            public void onCancel() {
                                responder.respond(errorJson("cancel"));
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                responder.respond(errorJson(throwable.toString()));
                            }
                        });
                        // Starting the login from this fragment routes its activity result to this
                        // fragment's onActivityResult, which forwards it to callbackManager.
                        LoginManager.getInstance().logInWithReadPermissions(ForumFragment.this, "public_profile");
                    }
                }
            }
        });

        //logout
        webView.registerHandler("logout",new JavaScriptBridgeWebView.JsHandler() {
            @Override
            public void handle(Object o, JavaScriptBridgeWebView.JsResponder jsResponder) {
                LoginManager.getInstance().logout();
                // Logs out and replies at once; this reply text is written by hand rather than
                // built with JSONObject.
                jsResponder.respond("{status:\"ok\"}");
            }
        });

        //显示关闭按钮
        webView.registerHandler("showCloseButton", new JavaScriptBridgeWebView.JsHandler() {
            @Override
            public void handle(Object o, JavaScriptBridgeWebView.JsResponder responder) {
                // handler is null until onViewCreated; because it was created on the main thread,
                // the visibility change runs there whichever thread calls this handler.
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(ForumHandler.MSG_SHOW));
                }
            }
        });

        //隐藏关闭按钮
        webView.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.JsHandler() {
            @Override
            public void handle(Object o, JavaScriptBridgeWebView.JsResponder responder) {
                // Expects a JSONObject with an integer "duration" in milliseconds; any other
                // argument is ignored, and a missing or non-integer duration is only logged.
                if (o instanceof JSONObject && handler != null) {
                    try {
                        JSONObject config = (JSONObject)o;
                        int timeout = config.getInt("duration");
                        // Clearing queued messages first cancels an earlier delayed show. For
                        // example, calls with duration 3000 and then 5000 leave only the later
                        // one, so the button reappears 5000 ms after the second call.
                        handler.removeCallbacksAndMessages(null);
                        handler.sendMessage(handler.obtainMessage(ForumHandler.MSG_HIDE));
                        handler.sendMessageDelayed(handler.obtainMessage(ForumHandler.MSG_SHOW), timeout);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // customView and customViewCallback are shared state between onShowCustomView and
        // onHideCustomView.
        webView.setWebChromeClient(new WebChromeClient() {
            private View customView;
            private CustomViewCallback customViewCallback;

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Instead of creating a new WebView window, opens the link under the last touch in
                // another activity with ACTION_VIEW; returning false tells the WebView that no
                // window was created.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                Context context = view.getContext();
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browser);
                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams) {
                // Keeps the callback so onActivityResult can deliver the picked file; returning
                // true tells the WebView the callback will be answered.
                fileCallbackApi21 = filePathCallback;
                ForumFragment.this.openFileChooser();
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one custom view is allowed at a time; a second request is refused at once
                // by reporting its view as hidden.
                if (this.customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // Swaps the page out for the custom view, such as full-screen video, by hiding
                // both the WebView and the forum container.
                this.customView = view;
                container.addView(this.customView);
                webView.setVisibility(View.GONE);
                forumContainer.setVisibility(View.GONE);
                this.customView.setVisibility(View.VISIBLE);
                this.customView.bringToFront();
                this.customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                // Restores the page only if a custom view is showing; the stored callback is told
                // the view is hidden before the reference is cleared.
                if (this.customView != null) {
                    container.removeView(this.customView);
                    webView.setVisibility(View.VISIBLE);
                    forumContainer.setVisibility(View.VISIBLE);
                    this.customViewCallback.onCustomViewHidden();
                    this.customView = null;
                    super.onHideCustomView();
                }
            }
        });

        // The listener consumes no keys: returning false passes every key event on to default
        // handling.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    private void openFileChooser() {
        // Opens a system chooser limited to openable image content; the result comes back under
        // FILE_REQUEST_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_REQUEST_CODE) {
            // Nothing to deliver when no chooser callback is pending.
            if(fileCallback == null && fileCallbackApi21 == null) {
                return;
            }
            // A cancelled or empty result becomes null, which the single-Uri callback receives as
            // "no file".
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            // The array callback takes precedence, and handleFileChooserResult builds its value.
            if(fileCallbackApi21 != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (fileCallback != null) {
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }
        } else {
            // Every other request code, such as the login flow started in getOauthInfo, goes to
            // the callback manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intentData) {
        // results stays null on cancel or on missing data, which tells the WebView that no file
        // was chosen.
        if(requestCode != FILE_REQUEST_CODE || fileCallbackApi21 == null) {
            return;
        }
        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK && null != intentData) {

            String dataString = intentData.getDataString();

            ClipData clipData = intentData.getClipData();
            // Clip data can carry several picked items, one Uri each.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            // A non-null data string replaces the clip-data array with a single-element array, so
            // when both are present only the data string is delivered.
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        fileCallbackApi21.onReceiveValue(results);
        // Cleared so that a later result with this request code hits the early return in
        // onActivityResult.
        fileCallbackApi21 = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending show and hide messages so none touch closeButton after destruction.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            // Detaches the WebView from its parent before destroying it; after this,
            // handleBackPressed returns false because webView is null.
            webView.removeAllViews();
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Builds {"err": message} for bridge responses and falls back to "{}" if JSONObject rejects
     * the value.
     */
    private String errorJson(String errorString) {
        String json = "{}";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("err", errorString);
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends the client id and the token's kid, access_token and mac_key to the page, with relogin
     * always true; token must be non-null.
     */
    private String tokenJson(AccessToken token) {
        String json = "{}";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", TapTapSdk.getClientId());
            jsonObject.put("kid", token.kid);
            jsonObject.put("access_token", token.access_token);
            jsonObject.put("mac_key", token.mac_key);
            jsonObject.put("relogin", true);
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Holds the fragment only weakly, so queued delayed messages do not keep a destroyed fragment
     * reachable.
     */
    private static class ForumHandler extends Handler {
        public static final int MSG_HIDE = 16;
        public static final int MSG_SHOW = 17;
        private final WeakReference<ForumFragment> fragmentRef;

        ForumHandler(ForumFragment fragment) {
            fragmentRef = new WeakReference<ForumFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, in which case the message is dropped.
            final ForumFragment fragment = fragmentRef.get();
            switch (msg.what) {
                case MSG_SHOW: {
                    if (fragment != null) {
                        fragment.closeButton.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case MSG_HIDE: {
                    if (fragment != null) {
                        fragment.closeButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }
        }
    }
}
