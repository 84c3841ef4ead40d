/*
 * Holds the single login callback. When the host activity forwards onActivityResult, it builds a
 * LoginResponse and passes it, with the callback, to LoginManager.onLoginResult.
 */
package com.taptap.sdk;

import android.content.Intent;

/**
 * 接收宿主 Activity 的 onActivityResult，把登录结果交给 LoginManager 和注册的回调
 */
public class CallBackManager {

    private TapTapLoginCallback<LoginResponse> callback;

    void register(TapTapLoginCallback<LoginResponse> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code, or before register has run, so the host can
        // route the result elsewhere. A second register replaces the earlier callback.
        if (requestCode != LoginManager.REQUEST_CODE_LOGIN || callback == null) {
            return false;
        }
        LoginManager.getInstance().onLoginResult(new LoginResponse(resultCode, data), callback);
        return true;
    }

    public static class Factory {
        public static CallBackManager create() {
            return new CallBackManager();
        }
    }
}
