/*
 * Posts a name and an ID number, under name and id_card, through ApiRequest.post. The callback
 * learns only success, or the error.
 */
package com.taptap.sdk;

import com.taptap.sdk.http.ApiRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 以当前令牌向 TapTap 提交实名信息
 */
public class Certify {

    static final String CERTIFY_URL = "https://openapi.taptap.com/account/certify/v1";

    public interface ICertifyCallback {
        void certifyInfo(boolean success, Throwable error);
    }

    public static void certify(String name, String idNumber, final ICertifyCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("id_card", idNumber);
        ApiRequest.post(CERTIFY_URL, params, new ApiRequest.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // The returned JSON is not inspected, so any response that ApiRequest reports as
                // success counts as certified.
                callback.certifyInfo(true, null);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.certifyInfo(false, throwable);
            }
        });
    }
}
