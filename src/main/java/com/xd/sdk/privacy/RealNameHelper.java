/*
 * Posts a real-name form to the server and turns the HTTP outcome into Callback calls. fetch sends
 * the token, the temporary flag and the name and ID. A parsed JSON reply goes to onSuccess. A
 * failure goes to onFailure with either a fixed network message or the error_description from the
 * reply.
 */
package com.xd.sdk.privacy;

import android.util.Log;

import com.xd.sdk.Callback;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

class RealNameHelper {
    public static final String TAG = RealNameHelper.class.getSimpleName();
    private static final String API_REAL_NAME = "https://auth.sdk.example/apimob/user_fcm_set";

    /**
     * callback may be null; each handler checks it before calling.
     */
    static void fetch(String real_name, String id_number, String access_token, boolean isTmp, final Callback callback){
        RequestParams requestParams = new RequestParams();
        requestParams.put("access_token", access_token);
        // The boolean is sent as a string, so true becomes "1" and false becomes "0".
        requestParams.put("is_tmp", isTmp ? "1" : "0");
        requestParams.put("realname", real_name);
        requestParams.put("realid", id_number);
        XDHTTPService.post("https://api.sdk.example/v1/user/user_fcm_set", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.i(TAG, XDPlatform.buildMessage( ""));
                if (null != callback) {
                    callback.onSuccess(data);
                }
            }
            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, XDPlatform.buildMessage( ""));
                if (null != callback) {
                    callback.onFailure("การเชื่อมต่อเครือข่ายล้มเหลว โปรดลองอีกครั้งในภายหลัง!");
                }
            }
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                Log.e(TAG, XDPlatform.buildMessage( ""));
                String error = errorResponse.optString("error_description");
                if (null != callback) {
                    callback.onFailure(error);
                }
            }
        });
    }
}
