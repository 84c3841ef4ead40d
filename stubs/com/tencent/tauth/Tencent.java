/*
 * Stand-in for QQ sign-in (com.tencent.tauth, a sign-in service not served here): a login
 * completes, on the main thread, with a new openid and access token.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, final IUiListener listener, boolean qrcode) {
        // Completes without opening QQ or asking the user, unlike the SDK's login; each call gives
        // a new random openid and token.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onComplete(new JSONObject()
                            .put("openid", "qq-" + appId + "-" + UUID.randomUUID())
                            .put("access_token", UUID.randomUUID().toString().replace("-", ""))
                            .put("expires_in", 7776000));
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
        return 0;
    }
}
