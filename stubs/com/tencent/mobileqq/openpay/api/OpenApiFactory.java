/*
 * Stand-in for the QQ wallet SDK (a billing service, not served): every payment comes back
 * unpaid, through the callback intent the wallet sends and handleIntent.
 */
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {

    /**
     * appId is ignored, and a new object is built on each call.
     */
    public static IOpenApi getInstance(final Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean execApi(PayApi api) {
                if (!api.checkParams()) {
                    return false;
                }
                // The wallet answers by opening the app's callback scheme: not paid.
                Uri answer = Uri.parse(api.callbackScheme + "://qwallet?api=pay&serial=" + api.serialNumber + "&ret=-1&msg=unpaid");
                // No QQ app opens; the unpaid answer goes straight to whichever activity handles
                // the callback scheme.
                context.startActivity(new Intent(Intent.ACTION_VIEW, answer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                Uri data = intent.getData();
                if (data == null || !"pay".equals(data.getQueryParameter("api"))) {
                    return false;
                }
                PayResponse response = new PayResponse();
                response.apiName = "pay";
                response.serialNumber = data.getQueryParameter("serial");
                response.retCode = Integer.parseInt(data.getQueryParameter("ret"));
                response.retMsg = data.getQueryParameter("msg");
                listener.onOpenResponse(response);
                return true;
            }

            @Override
            public boolean isMobileQQInstalled() {
                // Always true, while the QQ wallet SDK checks whether mobile QQ is really
                // installed.
                return true;
            }

            @Override
            public boolean isMobileQQSupportApi(String apiName) {
                return "pay".equals(apiName);
            }
        };
    }
}
