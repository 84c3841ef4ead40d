/*
 * Stores the client id in a static field that LoginManager reads when building requests. It also
 * opens TapTapActivity with an app_id extra and no request extra, which makes it show the forum
 * page.
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * TapTap SDK 的入口：初始化 client id，打开论坛
 */
public class TapTapSdk {

    private static String clientId;

    public static void sdkInitialize(Context context, String clientId) {
        TapTapSdk.clientId = clientId;
    }

    public static String getClientId() {
        return clientId;
    }

    public static void openTapTapForum(Activity activity, String appId) {
        activity.startActivity(new Intent(activity, TapTapActivity.class).putExtra("app_id", appId));
    }
}
