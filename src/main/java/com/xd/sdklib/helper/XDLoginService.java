/*
 * Builds form parameters for each sign-in route and posts them through XDHTTPService.post_, and a
 * SignInHandler reads the answer. A token answer becomes the current user through XDUser.setUser,
 * then XDPlatform.checkUser fetches the full user and runs the real-name check. Each route
 * overrides keep to store what signs in again on the next launch, and the password route overrides
 * verify to open the two-step page. The pending two-step uid and the one-time sign-in URL are
 * static and shared by every caller.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationDialog;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

/**
 * The server calls of sign-in: guest, password, two-step code, register, the third-party
 * exchanges, and the one-time sign-in URL the SDK's web pages open with.
 */
public class XDLoginService {

    /** On the vendor's web host, so that a web sign-in's session cookie goes with it. */
    public static final String USER_URL = "https://sdkvendor.example/v1/user";
    public static final String DIAGNOSTICS_URL = "/v1/diagnostics";
    private static final String GUEST_URL = "/oauth/guest";
    private static final String PASSWORD_URL = "/oauth/password";
    private static final String CODE_URL = "/oauth/code";
    private static final String REGISTER_URL = "/oauth/register";
    private static final String WEIXIN_URL = "/oauth/weixin";
    private static final String QQ_URL = "/oauth/qq";
    private static final String TAPTAP_URL = "/oauth/taptap";
    private static final String AUTOLOGIN_URL = "/oauth/autologin_url";
    private static final String GAME_NAME_URL = "/v1/game_name";
    /**
     * The order id is appended to this prefix as given.
     */
    private static final String PAY_URL = "https://www.sdkvendor.example/pay/?order_id=";

    /** The one-time sign-in URL of the current token, "" when there is none. */
    public static String AUTOLOGINURL = "";

    /**
     * Starts as XDCore.gameName when the class loads; fetchGameName may replace it with the
     * server's name.
     */
    private static String GAMENAME = XDCore.gameName;

    /** The user of the pending two-step sign-in. */
    private static String pendingUid = "";

    /**
     * Handles a sign-in answer: a token signs in, a verification request asks for the SMS code,
     * an error is shown.
     */
    private static class SignInHandler extends JsonHttpResponseHandler {
        /**
         * Handed to checkUser, so that the real-name check uses XDCore's register level instead of
         * the login one.
         */
        private final boolean isRegistering;

        SignInHandler(boolean isRegistering) {
            this.isRegistering = isRegistering;
        }

        /** Keeps what lets the next launch sign in again. */
        protected void keep(JSONObject data) {
        }

        /** The server asks for the SMS code of uid. */
        protected void verify(String uid, String phone) {
            // The dialog opens on the newest running activity that ActivityManager tracks.
            Activity activity = ActivityManager.getInstance().currentActivity();
            new VerificationDialog(activity, uid, phone).show();
        }

        @Override
        public void onSuccess(JSONObject data) {
            // Every answer closes the progress first, whichever branch follows.
            XDPlatform.dismissProgressBar();
            // needTwoauth is tested before error, so an answer with both asks for the code; a
            // missing flag reads as false.
            if (data.optBoolean("needTwoauth")) {
                // Saved for loginWithCode, which sends the code for this uid. A later two-step
                // answer from any route overwrites it.
                pendingUid = data.optString("uid");
                verify(pendingUid, data.optString("phone"));
            } else if (data.has("error")) {
                XDView.alert(data.optString("error"));
            } else {
                // keep runs before the user is set and fetched, so the credentials are stored even
                // if the later user fetch fails.
                keep(data);
                XDUser.setUser(data);
                XDPlatform.getInstance().checkUser(isRegistering);
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            XDPlatform.dismissProgressBar();
            // A null body counts as a network failure and shows a toast on XDPlatform._context;
            // otherwise the server's error text is alerted.
            if (errorResponse == null) {
                Toast.makeText(XDPlatform._context, "การเชื่อมต่อเครือข่ายล้มเหลว โปรดลองอีกครั้งในภายหลัง", Toast.LENGTH_SHORT).show();
            } else {
                XDView.alert(errorResponse.optString("error"));
            }
        }
    }

    /**
     * While a guest binds, the server binds that guest to the account signed in to.
     */
    private static RequestParams params(String appid) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        // Only a current guest is bound. While binding with no user or with a non-guest user, only
        // client_id is sent.
        if (XDPlatform.isBinding && XDUser.getUser() != null && XDUser.getUser().isGuester()) {
            params.put("temp_uid", XDUser.getUser().getID());
        }
        return params;
    }

    public void getGuestUser(OnResultListener lis, final String appid) {
        XDHTTPService.post_(GUEST_URL, params(appid), new SignInHandler(false) {
            @Override
            protected void keep(JSONObject data) {
                // Stores the answer's uuid under this appid, where XDPlatform.checkGuester looks
                // on the next launch to sign the same guest in.
                new GuestId(XDPlatform._context, appid).setGuestId(data.optString("uuid"));
            }
        });
    }

    public void getWXUser(OnResultListener lis, String appid, String code, final String authType) {
        RequestParams params = params(appid);
        params.put("code", code);
        params.put("auth_type", authType);
        XDHTTPService.post_(WEIXIN_URL, params, new SignInHandler(false) {
            @Override
            protected void keep(JSONObject data) {
                // Stores the refresh token with its auth type: the pair that checkWXRefreshToken
                // takes to sign in again without a new code.
                new XDthirdAccesstoken(XDPlatform._context).setWXRefreshToken(data.optString("refresh_token"), authType);
            }
        });
    }

    public void getQQUser(OnResultListener lis, String appid, final String accessToken, final String openid, final String authType) {
        RequestParams params = params(appid);
        params.put("access_token", accessToken);
        params.put("openid", openid);
        params.put("auth_type", authType);
        XDHTTPService.post_(QQ_URL, params, new SignInHandler(false) {
            @Override
            protected void keep(JSONObject data) {
                // Stores the openid and token that were sent, not values read from the answer.
                new XDthirdAccesstoken(XDPlatform._context).setQQOpenIdAndAccessToken(openid, accessToken, authType);
            }
        });
    }

    public void getTapTapUser(OnResultListener lis, String appid, final String macKey, final String kid, final String tokenType,
                              final String accessToken, final String macAlgorithm, final String authType) {
        RequestParams params = params(appid);
        params.put("mac_key", macKey);
        params.put("kid", kid);
        params.put("token_type", tokenType);
        params.put("access_token", accessToken);
        params.put("mac_algorithm", macAlgorithm);
        params.put("auth_type", authType);
        XDHTTPService.post_(TAPTAP_URL, params, new SignInHandler(false) {
            @Override
            protected void keep(JSONObject data) {
                // Stores the six values that were sent, so that checkTapTapAccessToken can send
                // them again.
                new XDthirdAccesstoken(XDPlatform._context).setTapTapMacKeyAndToken(macKey, kid, tokenType, accessToken, macAlgorithm, authType);
            }
        });
    }

    public void checkWXRefreshToken(String refreshToken, String authType) {
        RequestParams params = params(XDPlatform.getAppid());
        params.put("refresh_token", refreshToken);
        params.put("auth_type", authType);
        // Uses a refresh token instead of a code. This plain handler keeps nothing, so the stored
        // refresh token stays as it was.
        XDHTTPService.post_(WEIXIN_URL, params, new SignInHandler(false));
    }

    public void checkQQOpenIdAndAccessToken(String openid, String accessToken, String authType) {
        // getQQUser takes the access token before the openid, so the two swap places in this call.
        getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(), accessToken, openid, authType);
    }

    public void checkTapTapAccessToken(String macKey, String kid, String tokenType, String accessToken, String macAlgorithm, String authType) {
        // Goes through getTapTapUser, so a successful check stores the same credentials again.
        getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), macKey, kid, tokenType, accessToken, macAlgorithm, authType);
    }

    /**
     * A token signs in; a two-step account opens the two-step page; an error is shown.
     */
    public static void loginWithUsername(final String username, final String password) {
        RequestParams params = params(XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        // SignInHandler closes this progress on every answer, failures included.
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post_(PASSWORD_URL, params, new SignInHandler(false) {
            @Override
            protected void verify(String uid, String phone) {
                // The two-step page gets the username and password along with uid and phone, in
                // place of the SMS dialog.
                XDViewActivity.showTwoAuth(ActivityManager.getInstance().currentActivity(), uid, phone, username, password);
            }
        });
    }

    /**
     * Sends the code of the pending two-step sign-in; the caller's handler gets the answer too,
     * then onFinish.
     */
    public static void loginWithCode(String code, final JsonHttpResponseHandler handler) {
        RequestParams params = params(XDPlatform.getAppid());
        // The uid saved by the last needTwoauth answer; before any such answer, the empty string
        // is sent.
        params.put("uid", pendingUid);
        params.put("code", code);
        XDHTTPService.post_(CODE_URL, params, new SignInHandler(false) {
            @Override
            public void onSuccess(JSONObject data) {
                // The sign-in handling runs first, so the user is set or the error shown before
                // the caller's handler sees the answer. The caller's onFinish is called by hand
                // because only this wrapper goes through the HTTP client.
                super.onSuccess(data);
                handler.onSuccess(data);
                handler.onFinish();
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
                handler.onFailure(e, errorResponse);
                handler.onFinish();
            }
        });
    }

    public static void register(String username, String password, String areaCode, String phone, String code) {
        RequestParams params = params(XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        params.put("area_code", areaCode);
        params.put("mobile", phone);
        params.put("code", code);
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        // true makes checkUser apply the register real-name level after sign-up.
        XDHTTPService.post_(REGISTER_URL, params, new SignInHandler(true));
    }

    public static void register(String username, String password, String confirm) {
        RequestParams params = params(XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        // This form sends a confirm field instead of area code, mobile and code.
        params.put("confirm", confirm);
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post_(REGISTER_URL, params, new SignInHandler(true));
    }

    public static void fetchAutoLoginUrl() {
        // Without a runnable, only AUTOLOGINURL is refreshed, for later
        // getAutoLoginUrlWithRedirect calls.
        fetchAutoLoginUrl(null);
    }

    /**
     * Asks the server for a one-time sign-in URL of the current token, then runs the runnable.
     */
    public static void fetchAutoLoginUrl(final Runnable runnable) {
        RequestParams params = new RequestParams();
        // With no current user, an empty token is sent.
        params.put("access_token", XDUser.getUser() == null ? "" : XDUser.getUser().getToken());
        params.put("client_id", XDPlatform.getAppid());
        XDHTTPService.post_(AUTOLOGIN_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                // A missing url field stores the empty string, so pages then open unwrapped.
                AUTOLOGINURL = data.optString("url");
                if (runnable != null) runnable.run();
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // A failure clears the URL rather than keeping an old one, and the runnable still
                // runs.
                AUTOLOGINURL = "";
                if (runnable != null) runnable.run();
            }
        });
    }

    /**
     * The page's URL wrapped in the one-time sign-in URL, or the page's own URL without one.
     */
    public static String getAutoLoginUrlWithRedirect(String url) {
        if (AUTOLOGINURL == null || AUTOLOGINURL.isEmpty()) {
            return url;
        }
        // Uri.encode escapes the page URL's own ? and & so that it stays a single parameter value.
        // Example: with AUTOLOGINURL /auto?t=1 the suffix is &redirect= plus the encoded URL; with
        // /auto it is ?redirect= plus the same.
        return AUTOLOGINURL + (AUTOLOGINURL.contains("?") ? "&" : "?") + "redirect=" + Uri.encode(url);
    }

    /**
     * Opens the web pay page of the order, signed in.
     */
    public static void fetchAutoLoginUrlandPay(final String orderId) {
        fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                // Runs on either answer: the progress closes and the pay page opens once
                // AUTOLOGINURL has been refreshed or cleared.
                XDPlatform.dismissProgressBar();
                XDViewCore.openWebView(PAY_URL + orderId);
            }
        });
    }

    public static void fetchGameName() {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        XDHTTPService.get(GAME_NAME_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                // The old name is the fallback when the answer lacks a name; a failed request
                // leaves it unchanged too.
                GAMENAME = data.optString("name", GAMENAME);
            }
        });
    }

    public static String getGAMENAME() {
        return GAMENAME;
    }
}
