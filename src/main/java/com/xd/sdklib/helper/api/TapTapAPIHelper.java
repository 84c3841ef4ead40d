/*
 * Wraps the TapTap SDK in an enum singleton. init starts the SDK and creates the callback manager,
 * which stays null until then. The other accessors return the SDK's current login manager, access
 * token and profile. On success the shared callback passes the token fields to
 * XDLoginService.getTapTapUser, but only when nobody is logged in or the user is a guest. Cancel
 * and error both clear XDPlatform.isIn3rdActivity and dismiss the progress bar.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

public enum  TapTapAPIHelper {
    INSTANCE;
    /**
     * Null until init sets it.
     */
    private CallBackManager callbackManager;
    /**
     * A single instance held by the enum constant, and getCallback returns it.
     */
    private TapTapLoginCallback<LoginResponse> callback = new TapTapCallback();

    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    public CallBackManager getCallbackManager() {
        return this.callbackManager;
    }

    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public Profile getProfile() {
        return Profile.getCurrentProfile();
    }

    public TapTapLoginCallback<LoginResponse> getCallback() {
        return this.callback;
    }
    public static void init(Context ctx,String appid) {
        // The application context outlives any Activity passed in as ctx, so the SDK does not hold
        // on to a short-lived screen.
        TapTapSdk.sdkInitialize(ctx.getApplicationContext(), appid);
        INSTANCE.callbackManager = CallBackManager.Factory.create();
    }

    private class TapTapCallback implements TapTapLoginCallback<LoginResponse> {
        @Override
        public void onSuccess(LoginResponse loginResponse) {

            // The same guard as the QQ listener: success is ignored when a non-guest user is
            // already logged in.
            if(!XDCore.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功","TapTap");
                XDLoginService xdLoginService = new XDLoginService();
                // The five token fields go in the order mac_key, kid, token_type, access_token,
                // mac_algorithm, and this must match getTapTapUser's parameter order.
                xdLoginService.getTapTapUser(XDPlatform.getLis(),XDPlatform.getAppid(),loginResponse.token.mac_key,loginResponse.token.kid,loginResponse.token.token_type,loginResponse.token.access_token,loginResponse.token.mac_algorithm,"app");
            }
        }

        @Override
        public void onCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }

        @Override
        public void onError(Throwable throwable) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    }
}
