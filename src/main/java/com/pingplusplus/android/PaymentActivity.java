/*
 * Runs one payment for a charge JSON passed in the launching Intent and returns the outcome to the
 * caller through setResult. onCreate either hands a callback Intent that carries data to the
 * stored QPayManager, or parses the charge and picks a path: a charge with livemode false gets a
 * MockPaymentPage, a live qpay charge starts a QPayManager request and sets paymentState to 1, and
 * any other channel finishes as invalid. The static qPayManager links the instance that sent the
 * qpay request with a later instance created by the callback Intent. Every exit goes through
 * finishPayment.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按 charge 完成一次支付：测试模式显示模拟支付页面，qpay 交给 QQ 钱包，其余渠道返回 invalid。
 * 结果以 pay_result、error_msg、extra_msg 返回给调用者
 */
public class PaymentActivity extends Activity {

    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    /** QQ 钱包的回调 Intent 可能启动另一个 PaymentActivity，它经此找到等待结果的支付 */
    private static QPayManager qPayManager;

    /** 按返回键离开时的结果 */
    public String payResult = "cancel";

    /** 1：等待 QQ 钱包的结果 */
    public int paymentState;

    private MockPaymentPage mockPaymentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A data Uri while qPayManager is set means this instance was started by the qpay
        // callback, not by createPayment. It registers itself as the pending activity and stops,
        // because there is no charge to parse.
        if (intent.getData() != null && qPayManager != null) {
            qPayManager.setPendingActivity(this);
            qPayManager.handleIntent(intent);
            return;
        }
        JSONObject charge;
        try {
            // A missing extra makes getStringExtra return null, and the JSONObject constructor
            // then throws NullPointerException. That is why it is caught together with malformed
            // JSON; both end as fail with invalid_charge.
            charge = new JSONObject(intent.getStringExtra(EXTRA_CHARGE));
        } catch (JSONException | NullPointerException e) {
            finishPayment("fail", "invalid_charge");
            return;
        }
        String channel = charge.optString("channel");
        PingppLog.d("charge " + charge.optString("id") + " channel " + channel);
        // optBoolean returns false when livemode is absent, so a charge without that key also
        // takes the mock path.
        if (!charge.optBoolean("livemode")) {
            mockPaymentPage = new MockPaymentPage(this, charge);
        } else if ("qpay".equals(channel)) {
            JSONObject credential = charge.optJSONObject("credential");
            JSONObject qpay = credential == null ? null : credential.optJSONObject("qpay");
            if (qpay == null) {
                finishPayment("fail", "invalid_credential");
                return;
            }
            qPayManager = new QPayManager(this, qpay.optString("app_id"));
            // While paymentState stays 1, onResume skips its fallback read of qpayErrCode.
            paymentState = 1;
            qPayManager.sendPayRequest(qpay);
        } else {
            finishPayment("invalid", "unsupported_channel");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回调由另一个 PaymentActivity 收到时，只留下了返回码
        if (qPayManager != null && paymentState == 0 && !isFinishing()) {
            // Only a code of 0 counts as success; any other code goes into the fail message, so -1
            // gives error_msg "qpay -1 " with the empty message at the end.
            int code = PingppObject.getInstance().qpayErrCode;
            onQPayResult(code == 0, "", code);
        }
    }

    @Override
    public void onBackPressed() {
        if (mockPaymentPage != null) {
            mockPaymentPage.handleBack();
        } else {
            // Without a mock page, back finishes with payResult, which is "cancel" unless
            // something has changed it.
            finishPayment(payResult);
        }
    }

    public void onQPayResult(boolean success, String message, int code) {
        // Cleared first so that a later onCreate with data, or a later onResume, no longer treats
        // this payment as pending.
        qPayManager = null;
        if (success) {
            finishPayment("success");
        } else {
            finishPayment("fail", "qpay " + code + " " + message);
        }
    }

    public void finishPayment(String result) {
        finishPayment(result, "");
    }

    public void finishPayment(String result, String error) {
        Intent data = new Intent();
        data.putExtra("pay_result", result);
        data.putExtra("error_msg", error);
        data.putExtra("extra_msg", "");
        // RESULT_OK is used even for failures and cancellation, so callers must read pay_result
        // rather than the result code.
        setResult(RESULT_OK, data);
        finish();
    }
}
