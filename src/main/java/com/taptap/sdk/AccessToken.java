/*
 * MAC-type access token parsed from the login result. The current token sits in a static field
 * that the login flow sets and logout clears.
 */
package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapTap 授权得到的 MAC 令牌，登录成功后成为当前令牌
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;

    /**
     * getString throws JSONException for any missing key, so all five fields must be present;
     * LoginResponse turns that failure into an error message.
     */
    AccessToken(JSONObject json) throws JSONException {
        kid = json.getString("kid");
        access_token = json.getString("access_token");
        token_type = json.getString("token_type");
        mac_key = json.getString("mac_key");
        mac_algorithm = json.getString("mac_algorithm");
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
