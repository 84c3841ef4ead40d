/*
 * Holds the debug switch that PingppLog checks and launches PaymentActivity. The charge string is
 * put unparsed under EXTRA_CHARGE, so malformed JSON only shows up later as a fail result from the
 * activity.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

/**
 * 支付入口：以 charge 启动 PaymentActivity，结果经 onActivityResult(REQUEST_CODE_PAYMENT) 返回
 */
public class Pingpp {

    public static boolean DEBUG = false;

    public static final int REQUEST_CODE_PAYMENT = 20001;

    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
