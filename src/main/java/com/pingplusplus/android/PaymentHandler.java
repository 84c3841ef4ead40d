/*
 * Contract for a payment handler bound to PaymentActivity: it reports readiness, starts payments
 * from JSON, takes intent results matched by request code, and finishes with a result and an
 * error.
 */
package com.pingplusplus.android;

import android.content.Intent;

import org.json.JSONObject;

public interface PaymentHandler {
    boolean isReady();
    void attachActivity(com.pingplusplus.android.PaymentActivity activity);
    void onIntentResult(Intent intent);
    int getRequestCode();
    void startPayment(JSONObject data);

    void finishPayment(String result, String error);
}
