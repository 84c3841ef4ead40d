/*
 * Lazily created process-wide singleton. PaymentActivity.onResume reads qpayErrCode as the qpay
 * outcome, where 0 means success.
 */
package com.pingplusplus.android;

/**
 * 支付的全局设置和 QQ 钱包最近一次的返回码
 */
public class PingppObject {

    private static PingppObject instance;

    public boolean ignoreResultUrl;
    public boolean ignoreTitleBar;
    public String qpayScheme;
    public int qpayErrCode;

    public static synchronized PingppObject getInstance() {
        if (instance == null) {
            instance = new PingppObject();
        }
        return instance;
    }
}
