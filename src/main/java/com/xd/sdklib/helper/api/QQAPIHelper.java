/*
 * Keeps one lazily created holder for a Tencent QQ SDK handle and one shared login listener. init
 * must run before getQqApi returns anything but null. When the SDK reports completion, the base
 * listener drops null or empty responses and passes the JSON to the subclass. That subclass hands
 * the access token and openid to XDLoginService.getQQUser only when nobody is logged in or the
 * current user is a guest. Errors and cancels clear XDPlatform.isIn3rdActivity and dismiss the
 * progress bar, and errors also show a toast.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {
    /**
     * Created on the first getInstance call and kept for the process, and every static method
     * reaches the QQ handle and listener through it.
     */
    private static QQAPIHelper instance;
    /**
     * Null until init runs.
     */
    private Tencent qqApi;
    public static Tencent getQqApi() {
        return getInstance().qqApi;
    }
    private  static QQAPIHelper getInstance() {
        if (instance == null) {
            instance = new QQAPIHelper();
        }
        return instance;
    }

    public static void init(Context ctx,String qq_appid) {
        // Calling init again replaces the handle held from the earlier call.
        getInstance().qqApi = Tencent.createInstance(qq_appid, ctx);
    }

    public static boolean isQQClientAvailable(Context context) {
        return true;
    }


    /**
     * Only BaseUiListener.onComplete calls doComplete, after it has checked that the response is a
     * non-null, non-empty JSONObject.
     */
    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            // A completed authorization is acted on only when no user is logged in or the
            // logged-in user is a guest, and otherwise nothing happens.
            if(!XDCore.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("เข้าสู่ระบบสำเร็จ","QQ");
                try {
                    // get throws JSONException when a key is missing, and that case is only
                    // printed, so getQQUser is not called.
                    String qq_access_token = (String) values.get("access_token");
                    String openid = (String) values.get("openid");
                    XDLoginService xdLoginService = new XDLoginService();
                    xdLoginService.getQQUser(XDPlatform.getLis(),XDPlatform.getAppid(),qq_access_token,openid,"app");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // super.onError runs first so the error detail is logged before the flag reset and the
        // toast.
        public void onError(UiError e) {
            super.onError(e);
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            Toast.makeText(XDPlatform._context,"การอนุญาตล้มเหลว",Toast.LENGTH_SHORT).show();
        }
        public void onCancel() {
            super.onCancel();
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    };

    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if (response == null) {
                Log.d("คืนค่า","การเข้าสู่ระบบล้มเหลว");
                return;
            }
            // The cast assumes the SDK delivers a JSONObject, and any other type throws
            // ClassCastException.
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                Log.d("คืนค่า","การเข้าสู่ระบบล้มเหลว");
                return;
            }
            // The response carries the access token, so it is not logged
            Log.d("เข้าสู่ระบบสำเร็จ", "QQ");
            doComplete(jsonResponse);
        }

        /**
         * A no-op hook that loginListener overrides to do the real work.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.d("error","onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.d("ยกเลิก","onCancel: ");
        }
    }

    /**
     * Each call returns the same listener object held by the singleton.
     */
    public static IUiListener getLoginListener() {
        return getInstance().loginListener;
    }
}
