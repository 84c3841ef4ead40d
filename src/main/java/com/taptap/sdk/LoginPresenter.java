/*
 * Starts the authorizing app with the request's implicit Intent through the navigator. If starting
 * throws, it returns an error result and finishes the activity.
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * 把登录请求交给授权应用；没有应用能处理时以错误结束登录
 */
public class LoginPresenter {

    static final int REQUEST_CODE_AUTHORIZE = 0x7a01;

    private final FragmentNavigator navigator;

    public LoginPresenter(FragmentNavigator navigator) {
        this.navigator = navigator;
    }

    public void handleRequest(LoginRequest request) {
        try {
            navigator.startForResult(request.toIntent(), REQUEST_CODE_AUTHORIZE);
        } catch (Exception e) {
            // RESULT_OK with an error extra makes LoginResponse report errorMessage rather than a
            // cancel.
            navigator.setActivityResult(Activity.RESULT_OK, new Intent().putExtra("error", "TapTap app not available: " + e.getMessage()));
            navigator.finishActivity();
        }
    }
}
