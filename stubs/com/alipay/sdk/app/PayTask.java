/*
 * Stand-in for the Alipay payment SDK (billing, not served here): pay answers unpaid
 * (resultStatus 6001) unless a test's own call to setNextResultStatus set another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String nextResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status the next payment answers with. */
    public static void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    /**
     * Answers at once and ignores showLoading, where Alipay's PayTask opens its payment screen.
     */
    public String pay(String orderInfo, boolean showLoading) {
        String status = nextResultStatus;
        nextResultStatus = "6001";
        boolean paid = "9000".equals(status);
        return "resultStatus={" + status + "};memo={" + (paid ? "" : "unpaid") + "};result={"
                + (paid ? orderInfo + "&success=\"true\"" : "") + "}";
    }
}
