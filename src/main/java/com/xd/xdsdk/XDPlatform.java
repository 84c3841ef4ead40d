/*
 * Keeps the SDK's process-wide state in static fields (game context and activity, result listener,
 * app id, flow flags, one progress dialog) and the picker options on a lazily made singleton.
 * Every sign-in path ends in checkUser: a stored token, a third-party token, a guest id or a
 * finished XDLoginService request all lead to a fetch from USER_URL. After it, the listener hears
 * the bind result or the real-name check runs. getInstance(activity, landscape) and set(lis,
 * appid) must run first, because later calls read _context, lis and appid directly.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDProgressDialogInfo;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform behind XDCore: the game's activity and listener, the SDK's flags and options,
 * the progress dialog, and the login, logout and pay steps the screens share.
 */
public class XDPlatform {
    public static final String TAG = XDPlatform.class.getSimpleName();

    /** The game's activity, as init received it. */
    public static Context _context;

    /**
     * True while another app handles a sign-in or payment. The timeout runnable clears it and
     * closes the progress unless something cleared it first.
     */
    public static boolean isIn3rdActivity = false;
    public static boolean isNeedCallback = true;
    /**
     * While true, XDLoginService.params sends the current guest's id as temp_uid. The next
     * successful checkUser clears the flag and reports the bind instead of running the real-name
     * check.
     */
    public static boolean isBinding = false;
    /** True when WeChat pays through Pingpp with the game's own WeChat app id. */
    public static boolean pingpp_wx_status = false;
    public static Handler pingxxHandler;

    private static XDPlatform instance;
    private static OnResultListener lis;
    /**
     * Empty until set is called; requests send it as client_id.
     */
    private static String appid = "";
    /**
     * openLogin falls back to this activity, and openLoginView and openUserCenter_ always open
     * from it.
     */
    private static Activity activity;
    /**
     * Passed to every XDView that newRootView makes.
     */
    private static boolean landscape = false;

    private static ProgressDialog progressDialog;
    /**
     * Bound to the main looper, so dismissals, timeouts and logout's done() run on the UI thread
     * whichever thread posts them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between a return from another app and the forced close of the progress.
     */
    private static final long THIRD_PARTY_TIMEOUT = 3000;
    private static final Runnable thirdPartyTimeout = new Runnable() {
        @Override
        public void run() {
            // Checked again when the runnable fires: if the flag was cleared during the wait, the
            // progress is left as it is.
            if (isIn3rdActivity) {
                isIn3rdActivity = false;
                dismissProgressBar();
            }
        }
    };

    private boolean hideWX = false;
    private boolean hideQQ = false;
    /**
     * Unlike the other hide flags, this one starts true.
     */
    private boolean hideVC = true;
    private boolean hideGuester = false;
    private boolean useTapTap = true;
    private boolean useWXWeb = false;
    private boolean useQQWeb = false;
    private boolean enableTapdb = false;
    private String[] loginEntries;
    /**
     * Set only by newRootView and cleared by closeRootDialog.
     */
    private XDView rootView;

    /**
     * Synchronized, so two threads asking first still share one instance.
     */
    public static synchronized XDPlatform getInstance() {
        if (instance == null) {
            instance = new XDPlatform();
        }
        return instance;
    }

    public static XDPlatform getInstance(Activity activity, boolean landscape) {
        // The context and orientation are overwritten on every call, even once the instance
        // exists. Unlike setActivity, this does not add the activity to ActivityManager.
        _context = activity;
        XDPlatform.landscape = landscape;
        return getInstance();
    }

    public static void set(OnResultListener lis, String appid) {
        // Replaces the listener and app id used by every later request and result.
        XDPlatform.lis = lis;
        XDPlatform.appid = appid;
    }

    public static OnResultListener getLis() {
        return lis;
    }

    public static String getAppid() {
        return appid;
    }

    public static void setActivity(Activity activity) {
        XDPlatform.activity = activity;
        // Also tracked, so that lookups such as currentActivity can return it.
        ActivityManager.getInstance().addActivity(activity);
    }

    public static Activity getActivity() {
        return activity;
    }

    public static boolean getLandscape() {
        return landscape;
    }

    public static void initFlags() {
        // Puts the four flags back to their field initializer values.
        isIn3rdActivity = false;
        isNeedCallback = true;
        isBinding = false;
        pingpp_wx_status = false;
    }

    public static String buildMessage(String message) {
        // Example: SDK version 5.0, app id 123 and model M1 turn "timeout" into "[XDSDK 5.0 123
        // M1] timeout".
        return "[XDSDK " + XDCore.getSDKVersion() + " " + appid + " " + Build.MODEL + "] " + message;
    }

    public static Map<String, String> jsonToMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value goes through optString, so {"a":1,"b":true} maps a to "1" and b to
            // "true".
            map.put(key, json.optString(key));
        }
        return map;
    }

    // ---- progress ----

    public static void showProgressBar(Context context) {
        // The Context and Activity forms give a cancelable dialog with no message and no back
        // button.
        showProgressBar(context, null, true, false);
    }

    public static void showProgressBar(Activity activity) {
        showProgressBar(activity, null, true, false);
    }

    public static void showProgressBar(Activity activity, String message, boolean cancelable, boolean returnButtonShow) {
        // The cast selects the private Context overload; without it, this call would resolve back
        // to itself.
        showProgressBar((Context) activity, message, cancelable, returnButtonShow);
    }

    private static void showProgressBar(Context context, String message, boolean cancelable, boolean returnButtonShow) {
        // Any dialog still open is closed before the new one takes the field.
        dismissProgressBar();
        XDProgressDialogInfo info = new XDProgressDialogInfo();
        info.setContext(context);
        info.setContent(message);
        info.setCancelable(cancelable);
        info.setReturnButtonShow(returnButtonShow);
        progressDialog = new ProgressDialog(info.getContext());
        progressDialog.setMessage(info.getContent());
        progressDialog.setCancelable(info.isCancelable());
        if (info.isReturnButtonShow()) {
            // The back button only closes the dialog; the request it waited for is not cancelled
            // here.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "กลับ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissProgressBar();
                }
            });
        }
        progressDialog.show();
    }

    public static void dismissProgressBar() {
        // Off the main thread, the call reposts itself to mainHandler and returns, so the dialog
        // is touched only on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressBar();
                }
            });
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            // dismiss can throw once the dialog's window is gone with its activity; the exception
            // is printed and the field is still cleared below.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        progressDialog = null;
    }

    public boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Back from a third-party app: without its answer in time, the progress closes.
     */
    public static void thirdAuthTimeout() {
        // A pending timeout is removed first, so several returns restart one 3000 ms wait instead
        // of stacking. With the flag false, nothing is scheduled.
        mainHandler.removeCallbacks(thirdPartyTimeout);
        if (isIn3rdActivity) {
            mainHandler.postDelayed(thirdPartyTimeout, THIRD_PARTY_TIMEOUT);
        }
    }

    public static void thirdPayTimeout() {
        // Payments in another app share the same flag and timer.
        thirdAuthTimeout();
    }

    /**
     * Gives a result to whoever waits for one: the TapTap login, the WeChat toolkit and an open
     * pay page.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // The TapTap callback manager is used only once it exists; the WeChat helper and a live
        // pay page each receive the same result too.
        if (TapTapAPIHelper.INSTANCE.getCallbackManager() != null) {
            TapTapAPIHelper.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
        // fetchActivity returns only a running instance of XDPayActivity or a subclass, so the
        // cast holds and finished pay pages are skipped.
        XDPayActivity payActivity = (XDPayActivity) ActivityManager.getInstance().fetchActivity(XDPayActivity.class);
        if (payActivity != null) {
            payActivity.onActivityResultData(requestCode, resultCode, data);
        }
    }

    // ---- login ----

    /**
     * A stored XD token signs in; else a stored third-party token; else the picker opens.
     */
    public void checkLoginUser() {
        XDthirdAccesstoken thirdToken = new XDthirdAccesstoken(_context);
        // A non-empty stored token wins over a valid third-party token, and the picker opens only
        // when neither exists.
        if (!new XDStoreToken(_context).getToken().isEmpty()) {
            checkUser();
        } else if (thirdToken.isTokenValidate()) {
            thirdToken.check();
        } else {
            openLogin();
        }
    }

    /**
     * Fetches the user of the stored token (or of the session cookie), then runs the real-name
     * check; while binding, reports the bind instead.
     */
    public void checkUser() {
        // Applies the login real-name level, not the register one.
        checkUser(false);
    }

    public void checkUser(final boolean isRegistering) {
        RequestParams params = new RequestParams();
        // The stored token is sent even when it is empty.
        params.put("access_token", new XDStoreToken(_context).getToken());
        params.put("client_id", appid);
        XDHTTPService.get(XDLoginService.USER_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgressBar();
                // A web sign-in's session has no stored token yet: keep the one the server gives.
                XDUser.setUser(data);
                XDUser.setUserByToken(data);
                // The picker and the root XDView close before the listener hears anything; this
                // happens on success only.
                ActivityManager.getInstance().finishActivity(XDStartView.class);
                XDView.close();
                if (isBinding) {
                    // The flag is cleared, so the next checkUser runs the real-name check again.
                    isBinding = false;
                    lis.onResult(Constants.XD_ACTION_GUEST_BIND_SUCCESS, "");
                    return;
                }
                // isRegistering chooses which of XDCore's two real-name levels the check applies.
                int strict = isRegistering ? XDCore.getNeedRegisterShiming() : XDCore.getNeedLoginShiming();
                RealNameDialog.checkRealName(ActivityManager.getInstance().currentActivity(), data,
                        XDUser.getUser().isGuester(), isRegistering, lis, strict);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                dismissProgressBar();
                // The listener gets XD_ACTION_RET_LOGIN_FAIL, and the current user is left as it
                // was.
                if (errorResponse == null) {
                    lis.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "การเชื่อมต่อเครือข่ายล้มเหลว โปรดลองอีกครั้งในภายหลัง");
                    return;
                }
                // The server refused the token or session: forget it and offer the picker.
                Log.e(TAG, buildMessage("user refused: " + errorResponse));
                // This branch sends no result to the listener; the game next hears from whichever
                // sign-in the picker leads to.
                XDUser.logout();
                openLogin();
            }
        });
    }

    public void openLogin() {
        Activity current = ActivityManager.getInstance().currentActivity();
        // Falls back to the activity given to setActivity when ActivityManager has no running
        // activity.
        Activity from = current != null ? current : activity;
        from.startActivity(new Intent(from, XDStartView.class));
    }

    public void openLogin(OnResultListener listener) {
        // The listener is shared, so every later result, pay results included, goes to this one.
        lis = listener;
        openLogin();
    }

    public void openLoginView() {
        XDViewActivity.showLogin(activity);
    }

    public void openUserCenter_() {
        XDViewActivity.openUserCenter(activity);
    }

    private XDView newRootView() {
        // The previous root view is dismissed first, so only one XDView is open at a time.
        closeRootDialog();
        rootView = new XDView(ActivityManager.getInstance().currentActivity(), landscape);
        return rootView;
    }

    public void openRegisterView() {
        newRootView().showRegister(false);
    }

    public void openLoginViewAndQQ() {
        newRootView().showQQLoginDirect(true);
    }

    public void openWechatQRCode() {
        newRootView().showWechatQRCode(true);
    }

    public void closeRootDialog() {
        if (rootView != null) {
            rootView.dismiss();
            rootView = null;
        }
    }

    public void loginWithGuester() {
        checkGuester();
    }

    /**
     * The stored guest signs in again; without one, the server makes a new guest.
     */
    public static void checkGuester() {
        // The guest id is read with the current appid, the same key that getGuestUser's handler
        // stores under, so each app id keeps its own guest.
        String guestId = new GuestId(_context, appid).getGuestId();
        // An empty id means no guest yet: the server creates one, and the handler stores its uuid
        // for next time.
        if (guestId.isEmpty()) {
            new XDLoginService().getGuestUser(lis, appid);
        } else {
            getInstance().checkGuester(guestId);
        }
    }

    public void checkGuester(String guestId) {
        try {
            // The current user becomes an object holding only the uuid until checkUser replaces it
            // with the fetched user.
            XDUser.setUser(new JSONObject().put("uuid", guestId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        checkUser();
    }

    public void loginWithQQ() {
        Activity current = ActivityManager.getInstance().currentActivity();
        // The dialog is not cancelable and has no back button, so it closes only through code,
        // such as a sign-in answer or the third-party timeout.
        showProgressBar(current, "กำลังรอการอนุญาตแอป", false, false);
        // Set before the QQ app opens, so that thirdAuthTimeout can arm the 3000 ms close on
        // return.
        isIn3rdActivity = true;
        QQAPIHelper.getQqApi().login(current, "get_user_info", QQAPIHelper.getLoginListener(), true);
    }

    public void loginWithWX(Activity activity) {
        XDWxLoginUitl.getInstance(activity).openWXLoginApk("login", "", activity);
    }

    public void payWithWX(Activity activity, String charge) {
        // Same helper as login, with the pay action and the charge as payload.
        XDWxLoginUitl.getInstance(activity).openWXLoginApk("pay", charge, activity);
    }

    /**
     * Ends the platform's session: the SDK screens close, the TapTap session and the web session
     * end; done() follows on the main thread.
     */
    public void logout(final XDNotification.Logout logout) {
        // SDK screens close first, then the TapTap session and the persisted cookies are cleared.
        // done() is posted, so it runs on the main thread after this method returns, even when
        // logout is called there.
        closeRootDialog();
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        TapTapAPIHelper.INSTANCE.getLoginManager().logout();
        new PersistentCookieStore(_context).clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logout.done();
            }
        });
    }

    // ---- options ----

    public boolean isHideWX() {
        return hideWX;
    }

    public void setHideWX(boolean hideWX) {
        this.hideWX = hideWX;
    }

    public boolean isHideQQ() {
        return hideQQ;
    }

    public void setHideQQ(boolean hideQQ) {
        this.hideQQ = hideQQ;
    }

    public boolean isHideVC() {
        return hideVC;
    }

    public void setHideVC(boolean hideVC) {
        this.hideVC = hideVC;
    }

    public boolean isHideGuester() {
        return hideGuester;
    }

    public void setHideGuester(boolean hideGuester) {
        this.hideGuester = hideGuester;
    }

    public boolean isUseTapTap() {
        return useTapTap;
    }

    public void setUseTapTap(boolean useTapTap) {
        this.useTapTap = useTapTap;
    }

    public boolean isUseWXWeb() {
        return useWXWeb;
    }

    public void setUseWXWeb(boolean useWXWeb) {
        this.useWXWeb = useWXWeb;
    }

    public boolean isUseQQWeb() {
        return useQQWeb;
    }

    public void setUseQQWeb(boolean useQQWeb) {
        this.useQQWeb = useQQWeb;
    }

    public String[] getLoginEntries() {
        // Returns the stored array itself, not a copy; it is null until setLoginEntriesArray is
        // called.
        return loginEntries;
    }

    public void setLoginEntriesArray(String[] loginEntries) {
        this.loginEntries = loginEntries;
    }

    public boolean isEnableTapdb() {
        return enableTapdb;
    }

    public void setEnableTapdb(boolean enableTapdb) {
        this.enableTapdb = enableTapdb;
    }

    /**
     * Sends the SDK version, app id, device id and model to the server and says whether it
     * arrived.
     */
    public void sendUsageAndDiagnosticsInformation() {
        RequestParams params = new RequestParams();
        // The form built here carries only client_id; either answer shows a toast on _context.
        params.put("client_id", appid);
        XDHTTPService.post(XDLoginService.DIAGNOSTICS_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                Toast.makeText(_context, "ส่งข้อมูลการวินิจฉัยแล้ว", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable e) {
                Toast.makeText(_context, "การเชื่อมต่อเครือข่ายล้มเหลว โปรดลองอีกครั้งในภายหลัง", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- pay ----

    public void Pay(Activity activity, Map<String, String> info) {
        String wxAppId = XDCore.getWXAppId();
        // True only when the game set a non-empty WeChat app id that differs from
        // XDStartView.generalWxAppId; a null or empty id, or the general one, leaves it false.
        pingpp_wx_status = !TextUtils.isEmpty(wxAppId) && !wxAppId.equals(XDStartView.generalWxAppId);
        Intent intent = new Intent(activity, XDPayActivity.class);
        // The order reaches XDPayActivity as JSON text under orderInfo; for example, {order_id=7}
        // becomes {"order_id":"7"}.
        intent.putExtra("orderInfo", new JSONObject(info).toString());
        activity.startActivity(intent);
    }

    /**
     * "9000" and "success" are paid, "cancel" cancelled, anything else failed.
     */
    public void triggerPurchase(String result) {
        dismissProgressBar();
        // The constants are compared first, so a null result is neither paid nor cancelled and
        // reaches XD_PAYRESULT_FAIL with null as its text.
        if ("9000".equals(result) || "success".equals(result)) {
            lis.onResult(Constants.XD_PAYRESULT_SUCCESS, "");
        } else if ("cancel".equals(result)) {
            lis.onResult(Constants.XD_PAYRESULT_CANCEL, "");
        } else {
            lis.onResult(Constants.XD_PAYRESULT_FAIL, result);
        }
    }
}
