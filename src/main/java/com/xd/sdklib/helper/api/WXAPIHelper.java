/*
 * Lazily holds one WeChat IWXAPI handle. init creates it with signature checking off and registers
 * the app id with it, and getWxApi returns null until init has run.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIHelper {
    private static WXAPIHelper instance;
    private IWXAPI wxApi;

    public static IWXAPI getWxApi()
    {
        return WXAPIHelper.getInstance().wxApi;
    }

    private static WXAPIHelper getInstance() {
        if (instance == null) {
            instance = new WXAPIHelper();
        }
        return instance;
    }

    public static void init(Context ctx,String wx_appid) {
        WXAPIHelper.getInstance().wxApi = WXAPIFactory.createWXAPI(ctx, wx_appid, false);
        getInstance().wxApi.registerApp(wx_appid);
    }
}
