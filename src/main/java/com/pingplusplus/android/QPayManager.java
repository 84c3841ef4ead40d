/*
 * Turns a JSON payment credential into a QQ wallet pay request, sends it through the SDK's
 * IOpenApi, and receives the SDK's reply as its IOpenApiListener. The constructor fixes the app id
 * and, when it is built from a PaymentActivity, remembers that activity as the place where results
 * go. A callback Intent must be passed to handleIntent so the SDK can call onOpenResponse. That
 * method resets the activity's paymentState, stores the return code on the shared PingppObject,
 * and then either closes a pending activity or reports to the original one. Each request takes the
 * next number from a per-instance serial counter.
 */
package com.pingplusplus.android;

import android.content.Context;
import android.content.Intent;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

import org.json.JSONObject;

public class QPayManager implements IOpenApiListener {

    public String appId;
    private IOpenApi openApi;
    private PaymentActivity paymentActivity;
    private PaymentActivity pendingActivity;
    private int serialCounter = 1;

    public QPayManager(Context context, String appId) {
        this.appId = appId;

        // The SDK gets the application context rather than the one passed in. The passed context
        // is kept only when it is a PaymentActivity; otherwise paymentActivity stays null and no
        // results are reported to any activity.
        openApi = OpenApiFactory.getInstance(context.getApplicationContext(), appId);
        if (context instanceof PaymentActivity) {
            paymentActivity = (PaymentActivity) context;
        }
    }

    // 将回调 Intent 交给 QQ 钱包 SDK 处理
    public void handleIntent(Intent intent) {
        openApi.handleIntent(intent, this);
    }

    // 若不是原来的 PaymentActivity，则记下它，收到回调时将其关闭
    public void setPendingActivity(PaymentActivity pendingActivity) {
        // The argument must be non-null, since equals is called on it. Passing the original
        // activity leaves any earlier pending activity in place.
        if (!pendingActivity.equals(this.paymentActivity)) {
            PingppLog.log("qPayEnActivity not equals paymentActivity");
            this.pendingActivity = pendingActivity;
        }
    }

    public void sendPayRequest(JSONObject jsonObject) {
        PayApi req = new PayApi();

        // Serial numbers start at "1" and grow by one per call on this instance, so the third
        // request sends "3".
        req.serialNumber = this.serialCounter + "";
        this.serialCounter ++;

        // A scheme set on PingppObject overrides the default, which is "qwallet" followed by the
        // app id.
        if (PingppObject.getInstance().qpayScheme == null) {
            req.callbackScheme = "qwallet" + appId;
        } else {
            req.callbackScheme = PingppObject.getInstance().qpayScheme;
        }
        req.pubAcc = "";
        req.pubAccHint = "";
        // The timestamp is in whole seconds since the epoch.
        req.timeStamp = System.currentTimeMillis() / 1000;
        req.sigType = "HMAC-SHA1";
        req.bargainorId = jsonObject.optString("bargainor_id");
        req.appId = appId;
        req.nonce = jsonObject.optString("nonce");
        req.sig = jsonObject.optString("sign");
        req.tokenId = jsonObject.optString("token_id");

        // When the parameter check fails, nothing is sent and the payment fails at once.
        if (req.checkParams()) {
            openApi.execApi(req);
        } else if (paymentActivity != null) {
            paymentActivity.onQPayResult(false, "invalid_credential", -1);
        }
    }

    public boolean isQQInstalled() {
        return openApi.isMobileQQInstalled();
    }

    public boolean isQQPaySupported() {
        return openApi.isMobileQQSupportApi("pay");
    }

    @Override
    public void onOpenResponse(BaseResponse baseResponse) {
        // These defaults are what gets reported when the reply is not a PayResponse: failure, an
        // empty message and code 0.
        boolean isSuccess = false;
        String retMsg = "";
        int retCode = 0;
        if (baseResponse instanceof PayResponse) {
            PayResponse response = (PayResponse) baseResponse;
            isSuccess = response.isSuccess();
            retMsg = response.retMsg;
            retCode = response.retCode;
            String debugInfo = " apiName:" + response.apiName +
                               " serialnumber:" + response.serialNumber +
                               " isSucess:" + response.isSuccess() +
                               " retCode:" + response.retCode +
                               " retMsg:" + response.retMsg;
            if (response.isSuccess() && (!response.isPayByWeChat())) {
                debugInfo += " transactionId:" + response.transactionId +
                             " payTime:" + response.payTime+
                             " callbackUrl:" + response.callbackUrl +
                             " totalFee:" + response.totalFee +
                             " spData:" + response.spData;
            }

        }

        if (paymentActivity != null) {
            // paymentState is cleared before any result is dispatched, whatever kind of reply
            // arrived.
            paymentActivity.paymentState = 0;
        }
        PingppObject.getInstance().qpayErrCode = retCode;
        // A pending activity is just closed; onQPayResult is then not called, leaving only the
        // stored qpayErrCode. Without a PaymentActivity only that code is kept.
        if (pendingActivity != null) {
            pendingActivity.finish();
            pendingActivity = null;
        } else if (paymentActivity != null) {
            paymentActivity.onQPayResult(isSuccess, retMsg, retCode);
        }
    }
}
