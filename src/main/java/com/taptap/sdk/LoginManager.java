/*
 * Singleton that runs the login flow. logInWithReadPermissions builds a LoginRequest, starts
 * TapTapActivity for REQUEST_CODE_LOGIN and sets logining, which stays true until a result path
 * clears it. CallBackManager later calls onLoginResult: a cancel or an error ends at once, and
 * otherwise the token is stored as current and the profile is fetched before success is reported.
 * The client id is read from TapTapSdk when the request is built, so it is null unless
 * sdkInitialize ran first.
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taptap.sdk.http.ApiRequest;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 发起 TapTap 登录、处理登录结果（保存令牌并获取用户资料）以及登出
 */
public class LoginManager {

    static final int REQUEST_CODE_LOGIN = 0x7a00;
    static final String PROFILE_URL = "https://openapi.taptap.com/account/profile/v1?client_id=";

    private static LoginManager instance;

    private boolean logining;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallBackManager callBackManager, TapTapLoginCallback<LoginResponse> callback) {
        callBackManager.register(callback);
    }

    public void logInWithReadPermissions(Activity activity, String... permissions) {
        logining = true;
        activity.startActivityForResult(loginIntent(activity, permissions), REQUEST_CODE_LOGIN);
    }

    public void logInWithReadPermissions(Fragment fragment, String... permissions) {
        logining = true;
        // fragment.getActivity() supplies the Context, so the fragment must be attached. The
        // result is delivered to the fragment's own onActivityResult.
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions), REQUEST_CODE_LOGIN);
    }

    public void logout() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public boolean isLogining() {
        return logining;
    }

    private Intent loginIntent(Context context, String[] permissions) {
        // Every request gets a fresh random UUID as its state; the response hands it back in
        // LoginResponse.state.
        LoginRequest request = new LoginRequest(TapTapSdk.getClientId(), permissions, UUID.randomUUID().toString());
        return new Intent(context, TapTapActivity.class).putExtra("request", request);
    }

    void onLoginResult(final LoginResponse response, final TapTapLoginCallback<LoginResponse> callback) {
        if (response.cancel) {
            logining = false;
            callback.onCancel();
            return;
        }
        if (response.errorMessage != null) {
            logining = false;
            callback.onError(new Exception(response.errorMessage));
            return;
        }
        // The token becomes current before the profile request, and it stays set even if that
        // request fails and the callback gets onError.
        AccessToken.setCurrentAccessToken(response.token);
        ApiRequest.get(PROFILE_URL + TapTapSdk.getClientId(), null, new ApiRequest.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // The profile is set before logining is cleared and success is reported, so the
                // callback can already read getCurrentProfile.
                Profile.setCurrentProfile(new Profile(json.optJSONObject("data")));
                logining = false;
                callback.onSuccess(response);
            }

            @Override
            public void onError(Throwable throwable) {
                logining = false;
                callback.onError(throwable);
            }
        });
    }
}
