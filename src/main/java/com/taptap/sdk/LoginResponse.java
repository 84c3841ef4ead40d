/*
 * LoginManager checks cancel first, then errorMessage, and only then uses token.
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权应用返回的登录结果：取消、错误信息，或权限、state 与令牌
 */
public class LoginResponse {

    public boolean cancel;
    public String errorMessage;
    public String[] permissions;
    public String state;
    public AccessToken token;

    LoginResponse(int resultCode, Intent data) {
        // A null data Intent counts as a cancel even with RESULT_OK, which also keeps the
        // getStringExtra calls below from running on null.
        cancel = resultCode == Activity.RESULT_CANCELED || data == null || data.getBooleanExtra("cancel", false);
        if (cancel) {
            return;
        }
        errorMessage = data.getStringExtra("error");
        permissions = data.getStringArrayExtra("permissions");
        state = data.getStringExtra("state");
        if (errorMessage == null) {
            try {
                // A missing token extra gives a null string and a NullPointerException from
                // JSONObject. That, malformed JSON and missing keys all become an errorMessage, so
                // token is non-null only when errorMessage is null.
                token = new AccessToken(new JSONObject(data.getStringExtra("token")));
            } catch (JSONException | NullPointerException e) {
                errorMessage = "invalid token: " + e.getMessage();
            }
        }
    }
}
