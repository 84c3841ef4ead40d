/*
 * Static facade through which a game sets up and drives the account and payment SDK, mostly by
 * forwarding to XDPlatform and XDUser. The game must register an XDCallback first. It then calls
 * initSDK, which checks its arguments, stores the appid and fetches per-app settings into the
 * static fields that the getters and helper inits read. These settings include third-party ids,
 * the support key, the shiming levels and the TapDB id. Results go through the private
 * OnResultListener, which turns each code and text into a Message for mainHandler, so XDCallback
 * methods run on the main looper. Later calls such as login, pay, user center and report read
 * login state from XDUser and hand the work to XDPlatform. TapDB tracking calls run only after
 * init has turned TapDB on.
 */
package com.xd.xdsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * All SDK state lives in static fields. The instance returned by getInstance only carries the
 * non-static methods, such as wxLogin, qqLogin, isBinded, exit(Context) and getRetInfo.
 */
public class XDCore {
    public final static String TAG = XDCore.class.getSimpleName();
    public final static String HOST = "http://www.gamesdk.example";
    public final static String OAUTHHOST = "https://account.platform.example/v1";
    public final static String OAUTHHOST_V2 = "https://account.platform.example/v2";


    //------------พื้นที่ใส่ชื่อเกม------------
    // gameName เป็นชื่อภาษาอังกฤษ
    public final static String gameName = "js";
    public final static String gameNameClient = "jsandroid";
    // gameDisplayName เป็นชื่อภาษาจีน
    public final static String gameDisplayName = "将神";
    //------------พื้นที่ใส่ชื่อเกม------------
    public final static String ucentWeb_src = "http://game.gamesdk.example/";
    public final static String ucentWeb_text = "将神官网";
    public final static String ucentBbs_src =
            "http://bbs.gamesdk.example/forum.php";
    public final static String ucentBbs_text = "将神论坛";
    /**
     * openReport appends the kf_app value received at init to this base, so a kf_app of "abc"
     * gives the form address ending in service/form/abc.
     */
    public final static String SERVICE_URL = "https://www.gamesdk.example/service/form/";
    public final static String SOURCE = "";
    public final static boolean DEBUG_MODE = true;
    private static final int REQUEST_EXTERNAL_STORAGE = 99;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /**
     * Internal result sink created by setCallback(XDCallback). Most methods call lis.onResult
     * without a null check, so setCallback must run before init, login, logout or pay.
     */
    private static OnResultListener lis;
    /**
     * Set by goonInitSDK during initSDK and sent with the login and pay requests. It keeps its
     * initial value until then.
     */
    private static String appid = "";
    private static boolean isAccountSwitch = false;
    private static boolean isPaying = false;

    private static boolean isInited = false;
    /**
     * Turned on by setEmulatorPay and read through isEmulatorPay. This class only ever sets it to
     * true.
     */
    private static boolean isAlipayEmulator = false;
    private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;
    /**
     * Game-supplied callback. setCallback sets it once, and this class never replaces it
     * afterwards.
     */
    private static XDCallback xdCallback;
    /**
     * The per-app ids from here to tapdbAppid are filled from the appid_info response in initSDK.
     * Each field keeps its prior value when the response lacks the key or carries the text "null".
     */
    private static String wxAppId = "";
    private static String qqAppId = "";
    private static String taptapId = "";
    private static String pingppAppId = "";
    private static String alipayEname = "";
    private static String wxQrcodeAppid = "";
    private static String kfApp = "";
    private static String kfLink = "";
    private static String relationConfirmed = "";
    private static String tapdbAppid = "";
    /**
     * Defaults that hold until the appid_info response carries need_login_shiming,
     * need_charge_shiming or need_register_shiming, which replace them as integers.
     */
    private static int needLoginShiming = 2;
    private static int needChargeShiming = 1;
    private static int needRegisterShiming = 1;
    private boolean forceLogin = true;
    private static boolean isBundleIdError = false;
    protected static boolean showWelcome = true;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    protected volatile static XDCore platform;
    private String currentApp;
    private String currentSid;
    private String currentServerName;

    // ส่งผลลัพธ์จาก OnResultListener ไปยัง XDCallback บนเธรดหลัก ตามรหัสผลลัพธ์
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Covers a message that arrives while xdCallback is still null; such a message is
            // dropped and reaches no callback.
            if (xdCallback == null) {
                return;
            }
            // msg.what carries the result code and msg.obj the text from onResult. Codes with no
            // case, such as XD_ACTION_RET_PLATFORM_ENTER, XD_ACTION_RET_EXIT_PAGE and
            // XD_ACTION_RET_ACCOUNTSWITCH_FAIL, fall to default and reach no callback.
            switch (msg.what) {
                case Constants.XD_ACTION_RET_INIT_SUCCESS:
                    xdCallback.onInitSucceed();
                    break;
                case Constants.XD_ACTION_RET_INIT_FAIL:
                    xdCallback.onInitFailed((String) msg.obj);
                    break;
                case Constants.XD_ACTION_RET_LOGIN_SUCCESS:
                    // Before the game is told, the user is registered with TapDB when init enabled
                    // it. A guest account is typed as anonymous, any other as registered.
                    if (XDPlatform.getInstance().isEnableTapdb()) {
                        TyrantdbGameTracker.setUser(XDUser.getUser().getID(),
                                XDUser.getUser().isGuester() ? TyrantdbGameTracker.TGTUserType.TGTTypeAnonymous
                                        : TyrantdbGameTracker.TGTUserType.TGTTypeRegistered,
                                TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, XDUser.getUserName());
                    }
                    // The token is read from XDUser when the message is handled, not taken from
                    // msg.obj.
                    xdCallback.onLoginSucceed(XDUser.getUser().getToken());
                    break;
                case Constants.XD_ACTION_RET_LOGIN_CANCEL:
                    xdCallback.onLoginCanceled();
                    break;
                case Constants.XD_ACTION_RET_LOGIN_FAIL:
                    xdCallback.onLoginFailed((String) msg.obj);
                    break;
                case Constants.XD_ACTION_RET_LOGOUT_SUCCESS:
                case Constants.XD_ACTION_RET_LOGOUT_FAIL:
                    xdCallback.onLogoutSucceed();
                    break;
                case Constants.XD_PAYRESULT_SUCCESS:
                    xdCallback.onPayCompleted();
                    break;
                case Constants.XD_PAYRESULT_FAIL:
                    xdCallback.onPayFailed((String) msg.obj);
                    break;
                case Constants.XD_PAYRESULT_CANCEL:
                    xdCallback.onPayCanceled();
                    break;
                case Constants.XD_ACTION_GUEST_BIND_SUCCESS:
                    xdCallback.onGuestBindSucceed(XDUser.getUser().getToken());
                    break;
                case Constants.XD_ACTION_RET_REALNAME_SUCCESS:
                    xdCallback.onRealNameSucceed();
                    break;
                case Constants.XD_ACTION_RET_REALNAME_FAILED:
                    xdCallback.onRealNameFailed((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    public static String getSiteURL(String uri) {
        return HOST + uri;
    }

    /**
     * Written by initSDK from the wx_appid field. When that field is an empty string, initSDK also
     * hides the WeChat login entry.
     */
    public static void setWXAppId(String wxAppId) {
            XDCore.wxAppId = wxAppId;
    }

    public static String getWXAppId() {
        return wxAppId;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static void setQqAppId(String qqAppId) {
        XDCore.qqAppId = qqAppId;
    }

    public static String getTaptapId() {
        return taptapId;
    }

    public static void setTaptapId(String taptapId) {
        XDCore.taptapId = taptapId;
    }

    public static String getPingppAppId() {
        return pingppAppId;
    }

    public static void setPingppAppId(String pingppAppId) {
        XDCore.pingppAppId = pingppAppId;
    }

    public static String getAlipayEname() {
        return alipayEname;
    }

    public static void setAlipayEname(String alipayEname) {
        XDCore.alipayEname = alipayEname;
    }

    public static String getWxQrcodeAppid() {
        return wxQrcodeAppid;
    }

    public static void setWxQrcodeAppid(String wxQrcodeAppid) {
        XDCore.wxQrcodeAppid = wxQrcodeAppid;
    }

    /**
     * Support key that openReport appends to SERVICE_URL to build the report form address.
     */
    protected static String getKfApp() {
        return kfApp;
    }

    protected static void setKfApp(String kfApp) {
        XDCore.kfApp = kfApp;
    }

    public static String getKfLink() {
        return kfLink;
    }

    public static void setKfLink(String kfLink) {
        XDCore.kfLink = kfLink;
    }

    public static String getTapdbAppid() {
        return tapdbAppid;
    }

    public static void setTapdbAppid(String tapdbAppid) {
        XDCore.tapdbAppid = tapdbAppid;
    }

    public static int getNeedLoginShiming() {
        return needLoginShiming;
    }

    public static void setNeedLoginShiming(int needLoginShiming) {
        XDCore.needLoginShiming = needLoginShiming;
    }

    public static int getNeedChargeShiming() {
        return needChargeShiming;
    }

    public static void setNeedChargeShiming(int needChargeShiming) {
        XDCore.needChargeShiming = needChargeShiming;
    }

    public static int getNeedRegisterShiming() {
        return needRegisterShiming;
    }

    public static void setNeedRegisterShiming(int needRegisterShiming) {
        XDCore.needRegisterShiming = needRegisterShiming;
    }

    public static boolean isInited() {
        return isInited;
    }

    /**
     * Paying state is taken from whether XDPlatform's progress dialog is showing. While that
     * dialog is up, pay refuses a new order.
     */
    public static boolean isPaying() {
        return XDPlatform.getInstance().isProgressDialogShowing();
    }

    /**
     * Lazily builds the single instance with double-checked locking. The second null check inside
     * the lock stops two threads that both passed the first check from creating two instances.
     */
    public static XDCore getInstance() {
        if (platform == null) {
            synchronized (XDCore.class) {
                if (platform == null) {
                    platform = new XDCore();
                }
            }
        }
        return platform;
    }

    public static String getRelationConfirmed() {
        return relationConfirmed;
    }

    public static void setRelationConfirmed(String relationConfirmed) {
        XDCore.relationConfirmed = relationConfirmed;
    }

    public static boolean isLogined() {
        return XDUser.hasLoggedin();
    }

    /**
     * Private overload that stores the internal listener. Only setCallback(XDCallback) calls it.
     */
    private static void setCallback(OnResultListener lis) {
        XDCore.lis = lis;
    }

    /**
     * Only the first call takes effect; later calls log and leave both listeners unchanged. lis is
     * stored before xdCallback. Each onResult becomes a Message (what = code, obj = desc) posted
     * to mainHandler, so game callbacks run on the main looper whichever thread reported the
     * result.
     */
    public static void setCallback(XDCallback xdCallback) {
        if (XDCore.xdCallback != null) {
            Log.e(TAG, "ตั้งค่าการโทรกลับแล้ว");
        } else {
            setCallback(new OnResultListener() {
                @Override
                public void onResult(int code, String desc) {
                    Message msg = new Message();
                    msg.what = code;
                    msg.obj = desc;
                    mainHandler.sendMessage(msg);
                }
            });

            XDCore.xdCallback = xdCallback;
        }
    }

    public String getAppId() {
        return appid;
    }

    /**
     * Six-character slice of the last WeChat code that wxLogin accepted. It is static, so it is
     * shared by all instances.
     */
    private static String wxUntiRepeat = "";

    /**
     * Drops a repeated WeChat code by comparing characters 3 through 8. For the code "abcdefghijk"
     * the slice is "defghi", and a later call whose slice matches is ignored. The code must be at
     * least 9 characters long, or substring throws StringIndexOutOfBoundsException.
     */
    public void wxLogin(String wxCode, String authType) {
        XDLoginService service = new XDLoginService();
        if (!wxCode.substring(3, 9).equals(wxUntiRepeat)) {
            wxUntiRepeat = wxCode.substring(3, 9);
            service.getWXUser(lis, appid, wxCode, authType);
        }
    }

    /**
     * Forwards the QQ credentials together with the appid stored at init, so initSDK should have
     * run first. Results come back through lis.
     */
    public void qqLogin(String openid, String accessToekn, String authType) {
        XDLoginService service = new XDLoginService();
        service.getQQUser(lis, appid, accessToekn, openid, authType);
    }

    /**
     * Forwards with no channel or version and with TapDB turned off, so the TapDB argument check
     * in the full overload never fails here.
     */
    public void initSDK(Activity activity, String appid, String appkey, String secretKey, int aOrientation) {
        initSDK(activity, appid, null, null, false, aOrientation);
    }

    /**
     * Checks run in this order, and each failure returns before any UI work: already initialized,
     * no callback, null appid, empty appid, then TapDB requested without a channel or version.
     * isInited becomes true only inside the success handler, so two calls made before the first
     * response both pass the first check.
     */
    @SuppressLint("InlinedApi")
    public static void initSDK(final Activity activity, final String appid, final String channel, final String version, final boolean enableTapdb, final int aOrientation) {

        if (isInited) {
            Log.e(TAG, "เริ่มต้นแล้ว");
            return;
        }

        if (xdCallback == null) {
            if (lis != null) {
                lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "ไม่มีการตั้งค่าการโทรกลับ");
            }
            Log.e(TAG, "ไม่มีการตั้งค่าการโทรกลับ");
            return;
        }
        if (appid == null) {
            lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "ไม่ได้ตั้งค่า appID");
            Log.e(TAG, "ไม่ได้ตั้งค่า appID");
            return;
        } else {
            if (appid.isEmpty()) {
                lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "appID ต้องไม่ว่างเปล่า");
                Log.e(TAG, "appID ต้องไม่ว่างเปล่า");
                return;
            }
        }

        if (enableTapdb && (channel == null || version == null)) {
            lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "channel หรือเวอร์ชันต้องไม่ว่างเปล่า");
            Log.e(TAG, "channel หรือเวอร์ชันต้องไม่ว่างเปล่า");
            return;
        }

        // The rest runs on the UI thread because it sets the orientation, shows a progress bar and
        // builds XDPlatform with the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // XDPlatform receives the listener, appid and activity before
                // getInstance(activity, landscape) builds it.
                XDPlatform.initFlags();
                XDPlatform.set(lis, appid);
                XDPlatform.setActivity(activity);
                // An aOrientation of 0 locks to sensor landscape and passes landscape = true
                // below. Any other value, for example 1, gives sensor portrait and false.
                if (aOrientation == 0) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                XDPlatform.getInstance(activity, aOrientation == 0);
                // Stores appid in XDCore before the request, so pay and the login calls can use it
                // while appid_info is still pending.
                goonInitSDK(appid, aOrientation);
                Pingpp.DEBUG = true;
                // Each of the three response handlers dismisses this progress bar first.
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                // Fetches the per-app settings keyed by the appid. The result decides which
                // third-party logins are set up and whether TapDB is on.
                XDHTTPService.get("https://account.platform.example/apimob/appid_info?client_id=" + appid, null,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                XDPlatform.dismissProgressBar();

                                try {
                                    // Each string field is copied only when it is present and not
                                    // the literal text "null"; otherwise the earlier value stays.
                                    if (data.has("pingpp_appid") && !data.getString("pingpp_appid").equals("null")) {
                                        setPingppAppId(data.getString("pingpp_appid"));
                                    }
                                    if (data.has("wx_appid") && !data.getString("wx_appid").equals("null")) {
                                        setWXAppId(data.getString("wx_appid"));
                                        // An empty wx_appid string hides the WeChat entry. The QQ
                                        // check below works the same way, but it also skips the
                                        // value "0" entirely, leaving qqAppId unchanged and QQ
                                        // shown.
                                        if (TextUtils.isEmpty(getWXAppId())) {
                                            XDCore.hideWX();
                                        }
                                    }
                                    if (data.has("qq_appid") && !data.getString("qq_appid").equals("null")
                                            && !data.getString("qq_appid").equals("0")) {
                                        setQqAppId(data.getString("qq_appid"));
                                        if (TextUtils.isEmpty(getQqAppId())) {
                                            XDCore.hideQQ();
                                        }
                                    }
                                    if (data.has("alipay_ename") && !data.getString("alipay_ename").equals("null")) {
                                        setAlipayEname(data.getString("alipay_ename"));
                                    }
                                    if (data.has("wx_qrcode_appid") && !data.getString("wx_qrcode_appid").equals("null")) {
                                        setWxQrcodeAppid(data.getString("wx_qrcode_appid"));
                                    }
                                    if (data.has("kf_app") && !data.getString("kf_app").equals("null")) {
                                        setKfApp(data.getString("kf_app"));
                                    }
                                    if (data.has("relation_confirmed") && !data.getString("relation_confirmed")
                                            .equals("null")) {
                                        setRelationConfirmed(data.getString("relation_confirmed"));
                                    }
                                    // TapDB is enabled only when the caller asked for it and the
                                    // response carries tapdb_appid; in every other case it is
                                    // switched off. That flag gates setLevel, setServer, onResume,
                                    // onStop and the login tracking. The channel and version
                                    // passed here were checked as non-null earlier.
                                    if (enableTapdb && data.has("tapdb_appid") && !data.getString("tapdb_appid").equals("null")) {
                                        XDPlatform.getInstance().setEnableTapdb(true);
                                        setTapdbAppid(data.getString("tapdb_appid"));
                                        TyrantdbGameTracker.init(activity, getTapdbAppid(), channel, version, false);
                                    } else {
                                        XDPlatform.getInstance().setEnableTapdb(false);
                                    }
                                    if (data.has("taptap_client_id") && !data.getString("taptap_client_id").equals("null")) {
                                        setTaptapId(data.getString("taptap_client_id"));
                                    }
                                    if (data.has("kefu_link") && !data.getString("kefu_link").equals("null")) {
                                        setKfLink(data.getString("kefu_link"));
                                    }
                                    // getInt throws when the value is not a number, and the catch
                                    // below reports that as INIT_FAIL with the exception message.
                                    if (data.has("need_login_shiming")) {
                                        setNeedLoginShiming(data.getInt("need_login_shiming"));
                                    }
                                    if (data.has("need_charge_shiming")) {
                                        setNeedChargeShiming(data.getInt("need_charge_shiming"));
                                    }
                                    if (data.has("need_register_shiming")) {
                                        setNeedRegisterShiming(data.getInt("need_register_shiming"));
                                    }
                                } catch (Exception e) {
                                    lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, e.getMessage());
                                }

                                // The WeChat, QQ and TapTap helpers are set up with whatever ids
                                // are held now. These are the defaults when the response lacked
                                // the matching keys.
                                WXAPIHelper.init(XDPlatform._context, getWXAppId());
                                QQAPIHelper.init(XDPlatform._context, getQqAppId());
                                TapTapAPIHelper.init(XDPlatform._context, getTaptapId());
                                // Success is reported only while isInited is still false. An init
                                // that finishes after another has already succeeded is reported as
                                // an internal error instead.
                                if (!isInited) {
                                    lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                                    isInited = true;
                                } else {
                                    lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "ข้อผิดพลาดภายใน");
                                }

                            }

                            @Override
                            public void onFailure(Throwable e) {
                                XDPlatform.dismissProgressBar();
                                lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, e.getMessage());
                                Toast.makeText(XDPlatform._context, "การเชื่อมต่อเครือข่ายล้มเหลว "
                                        + "โปรดลองอีกครั้งในภายหลัง",
                                        Toast.LENGTH_SHORT).show();
                                isInited = false;
                            }

                            @Override
                            public void onFailure(Throwable e, JSONObject errorResponse) {
                                XDPlatform.dismissProgressBar();
                                lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, e.getMessage());
                                isInited = false;
                            }
                        });
            }
        });
    }

    /**
     * Records the appid for the login and pay requests that follow.
     */
    private static void goonInitSDK(final String appid, int aOrientation) {
        XDCore.appid = appid;
    }

    /**
     * Returns an empty string when nobody is logged in, so callers need not check XDUser.getUser()
     * for null.
     */
    public static String getUserId() {
        return isLogined() ? XDUser.getUser().getID() : "";
    }

    /**
     * Runs even when nobody is logged in; that case only adds a log line. Local user state, the
     * binding flag and any open XDView are cleared first. XDPlatform's done callback then reports
     * LOGOUT_SUCCESS if XDUser no longer has a login, and LOGOUT_FAIL otherwise.
     */
    public static void logout() {
        if (!isLogined()) {
            Log.e(TAG, "ไม่ได้เข้าสู่ระบบ");
        }
        XDUser.logout();
        XDPlatform.isBinding = false;
        XDView.close();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {
            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    lis.onResult(Constants.XD_ACTION_RET_LOGOUT_FAIL, "");
                } else {
                    lis.onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                }
            }
        });
    }

    @Deprecated
    public void logout(Context ctx, int key) {
        logout();
    }

    @Deprecated
    private void enterPlatform(Context ctx) {
        openUserCenter();
    }

    /**
     * Returns true once the user-center work is queued on the UI thread, not when the view has
     * opened. With nobody logged in it returns false and does nothing.
     */
    public static boolean openUserCenter() {
        if (isLogined()) {
            XDPlatform.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XDPlatform.initFlags();
                    XDPlatform.getInstance().openUserCenter_();
                    lis.onResult(Constants.XD_ACTION_RET_PLATFORM_ENTER, "");
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Needs init and login first; when either is missing it only logs and returns. A guest account
     * gets an upgrade prompt: confirming sets isNeedCallback and opens the bind view, while
     * declining does nothing. Any other account opens SERVICE_URL followed by the kf_app value.
     */
    public static void openReport() {

        if (!isInited()) {
            Log.e("XDSDK", "Please init first");
            return;
        }

        if (!isLoggedIn()) {
            Log.e("XDSDK", "Please login first");
            return;
        }

        if (XDUser.getUser() != null && XDUser.getUser().isGuester()) {
            XDView.alert(XDPlatform._context, "ขณะนี้เป็นบัญชีสำหรับนักท่องเที่ยว "
                            + "เพื่อป้องกันการสูญหายของบันทึกเกม "
                            + "โปรดไปที่ศูนย์ผู้ใช้เพื่ออัปเกรดเป็นบัญชีทางการโดยเร็วที่สุด!", "",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            XDPlatform.isNeedCallback = true;
                            XDViewActivity.showBind(XDPlatform._context, false);
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, "กำลังไปตอนนี้", "กลับสู่เกมส์");
        } else {
            XDViewCore.openReport(SERVICE_URL + getKfApp());
        }
    }

    public static boolean isLoggedIn() {
        return isLogined();
    }

    private void showToolBar(int toolBarPlace) {
    }

    private void hideToolBar() {

    }

    /**
     * Logs out and waits for XDPlatform to confirm. If a login still remains, it clears
     * isAccountSwitch and reports ACCOUNTSWITCH_FAIL; otherwise it reopens login so another
     * account can sign in.
     */
    @Deprecated
    private void accountSwitch(Context ctx) {
        isAccountSwitch = true;
        XDUser.logout();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {
            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    isAccountSwitch = false;
                    lis.onResult(Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL, "");
                } else {
                    XDPlatform.getInstance().openLogin();
                }
            }
        });
    }

    /**
     * ctx must be an Activity, or the cast throws ClassCastException. The exit code reaches lis
     * before the activity finishes.
     */
    public void exit(Context ctx) {
        lis.onResult(Constants.XD_ACTION_RET_EXIT_PAGE, "ออกจากเกม");
        ((Activity) ctx).finish();
    }

    public void pause() {
    }

    public void onDestroy(Context ctx) {
    }

    /**
     * Queues the login check on the saved activity's UI thread, so initSDK must have stored that
     * activity. Flags are reset before each check.
     */
    public static void login() {
        XDPlatform.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                XDPlatform.initFlags();
                XDPlatform.getInstance().checkLoginUser();
            }
        });
    }

    @Deprecated
    public void Login(Context ctx, int key) {
        login();
    }

    /**
     * Builds a 32-character hex id from a random UUID with its four dashes removed.
     */
    public static String getOrderId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Refuses while a payment dialog is showing, returning false with no callback, or when nobody
     * is logged in, reporting PAYRESULT_FAIL. Otherwise it maps the game's keys to request keys:
     * Product_Price becomes amount, and OrderId becomes orderid, or a fresh getOrderId when
     * absent. EXT, Sid, Role_Id, Product_Id and Product_Name become lower-case keys when present.
     * true means the request was handed to XDPlatform, not that payment succeeded.
     */
    public static boolean pay(final Map<String, String> info) {
        if (isPaying()) {
            Log.e(TAG, "อยู่ระหว่างดำเนินการชำระเงิน");
            return false;
        }
        if (!isLogined()) {
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "login first");
            Log.v("XDSDK::payForProduct", "login first");
            return false;
        }

        try {
            // The price must be a positive whole-number string. "600" passes as 600 and "0" fails
            // below. "6.5", "abc" or a missing key throw NumberFormatException and report
            // PAYRESULT_FAIL.
            int price = Integer.valueOf(info.get("Product_Price"));
            if (price <= 0) {
                lis.onResult(Constants.XD_PAYRESULT_FAIL, "ข้อผิดพลาดของพารามิเตอร์");
                return false;
            }
            Map<String, String> payInfo = new HashMap<>();
            payInfo.put("amount", String.valueOf(price));
            payInfo.put("appid", appid);
            if (info.get("OrderId") == null) {
                payInfo.put("orderid", getOrderId());
            } else {
                payInfo.put("orderid", info.get("OrderId"));
            }
            if (info.get("EXT") != null) {
                payInfo.put("ext", info.get("EXT"));
            }
            if (info.get("Sid") != null) {
                payInfo.put("sid", info.get("Sid"));
            }
            if (info.get("Role_Id") != null) {
                payInfo.put("role_id", info.get("Role_Id"));
            }
            if (info.get("Product_Id") != null) {
                payInfo.put("product_id", info.get("Product_Id"));
            }
            if (info.get("Product_Name") != null) {
                payInfo.put("product_name", info.get("Product_Name"));
            }

            XDPlatform.getInstance().Pay(ActivityManager.getInstance().currentActivity(), payInfo);

        } catch (NumberFormatException e) {
            e.printStackTrace();
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "ข้อผิดพลาดของพารามิเตอร์");
            return false;
        }

        return true;
    }

    @Deprecated
    public void payForProduct(Map<String, String> info) {
        pay(info);
    }

    public static String getAccessToken() {

        // Returns an empty string instead of a token when nobody is logged in.
        return isLogined() ? XDUser.getUser().getToken() : "";
    }

    /**
     * รับเวอร์ชั่น SDK
     */
    public static String getSDKVersion() {
        return "3.2.8";
    }

    public static final boolean isEmulatorPay() {
        return isAlipayEmulator;
    }

    /**
     * Turns emulator payment on. A null type keeps the current one, which is XD_EMULATOR_WITH_PAY
     * by default.
     */
    public void setEmulatorPay(EmulatorPayType emulatorPayType) {

        isAlipayEmulator = true;
        if (emulatorPayType != null)
            setEmulatorPayType(emulatorPayType);
    }

    public void loginWithGuester() {
        XDPlatform.getInstance().loginWithGuester();
    }


    /**
     * fastLogin WX
     *
     * @param activity
     */
    public void loginWithWX(Activity activity) {
        XDPlatform.getInstance().loginWithWX(activity);
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
    }

    /**
     * fastLogin QQ
     */
    public void loginWithQQ() {
        XDPlatform.getInstance().loginWithQQ();
    }

    public void loginWithXD() {
        XDPlatform.getInstance().openLoginView();
    }

    public boolean isBinded() {
        // Returns false both when nobody is logged in and when the logged-in user has no binding.
        if (!isLogined()) return false;
        return XDUser.getUser().isBinded();
    }

    public static void hideWX() {
        XDPlatform.getInstance().setHideWX(true);
    }

    public static void hideQQ() {
        XDPlatform.getInstance().setHideQQ(true);
    }

    public static void showVC() {
        XDPlatform.getInstance().setHideVC(false);
    }

    public static void hideGuest() {
        XDPlatform.getInstance().setHideGuester(true);
    }

    public static void setWXWeb() {
        XDPlatform.getInstance().setUseWXWeb(true);
    }

    public static void setQQWeb() {
        XDPlatform.getInstance().setUseQQWeb(true);
    }

    public static void openRealName() {
        // Requires a finished init and a current XDUser; if either is missing, it only logs and
        // returns.
        if (!isInited) {
            Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
            return;
        }

        if (XDUser.getUser() == null) {
            Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
            return;
        }

        RealNameDialog.openRealName();
    }

    public static void hideTapTap() {
        XDPlatform.getInstance().setUseTapTap(false);
    }

    /**
     * 'GUEST_LOGIN', 'QQ_LOGIN', 'TAPTAP_LOGIN', 'WX_LOGIN'
     *
     * @param loginEntries null แสดงทุกช่องทาง
     */
    public static void setLoginEntries(String[] loginEntries) {
        XDPlatform.getInstance().setLoginEntriesArray(loginEntries);
        if (loginEntries == null) {
            XDPlatform.getInstance().setHideWX(false);
            XDPlatform.getInstance().setHideQQ(false);
            XDPlatform.getInstance().setHideGuester(false);
            XDPlatform.getInstance().setUseTapTap(true);
            return;
        }
        // Any non-null array shows only the named entries, and unknown names are ignored. For
        // example, {"QQ_LOGIN", "TAPTAP_LOGIN"} hides WeChat and guest and shows QQ and TapTap,
        // while an empty array hides all four.
        List<String> entries = Arrays.asList(loginEntries);
        XDPlatform.getInstance().setHideWX(!entries.contains("WX_LOGIN"));
        XDPlatform.getInstance().setHideQQ(!entries.contains("QQ_LOGIN"));
        XDPlatform.getInstance().setHideGuester(!entries.contains("GUEST_LOGIN"));
        XDPlatform.getInstance().setUseTapTap(entries.contains("TAPTAP_LOGIN"));
    }

    /**
     * Clears the local login before opening registration. No logout result is sent to lis for
     * that.
     */
    public void openRegisterView() {
        XDUser.logout();
        XDPlatform.getInstance().openRegisterView();
    }

    public static EmulatorPayType getEmulatorPayType() {
        return emulatorPayType;
    }

    /**
     * @param emulatorPayType
     */
    public static void setEmulatorPayType(EmulatorPayType emulatorPayType) {
        XDCore.emulatorPayType = emulatorPayType;
    }


    /**
     * The returned listener reads lis each time it fires, so it forwards to whichever listener is
     * set at that moment.
     */
    public final OnResultListener getRetInfo() {
        return new OnResultListener() {
            @Override
            public void onResult(int code, String desc) {
                lis.onResult(code, desc);
            }
        };
    }

    /**
     * Shows a yes/cancel dialog on the current activity. Both buttons call into callback, so it
     * must not be null.
     */
    public static void exit(final ExitCallback callback) {
        XDView.alert(ActivityManager.getInstance().currentActivity(), "คุณแน่ใจหรือที่จะออก?", "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancle();
            }
        }, "ใช่", "ยกเลิก");
    }

    /**
     * Like setServer, onResume and onStop, this does nothing unless init turned TapDB on.
     */
    public static void setLevel(int level) {
        if (XDPlatform.getInstance().isEnableTapdb()) {
            TyrantdbGameTracker.setLevel(level);
        }
    }

    public static void setServer(String server) {
        if (XDPlatform.getInstance().isEnableTapdb()) {
            TyrantdbGameTracker.setServer(server);
        }
    }

    public static void onResume(Activity context) {
        if (XDPlatform.getInstance().isEnableTapdb()) {
            TyrantdbGameTracker.onResume(context);
        }
    }


    public static void onStop(Activity context) {
        if (XDPlatform.getInstance().isEnableTapdb()) {
            TyrantdbGameTracker.onStop(context);
        }
    }

    /**
     * Values for setEmulatorPayType. The default held in emulatorPayType is XD_EMULATOR_WITH_PAY.
     */
    public enum EmulatorPayType {
        XD_EMULATOR_WITH_PAY,
        XD_EMULATOR_NO_PAY,
    }
}
