package com.xd.xdsdk;

/**
 * Failures carry a response string. Cancels and most successes carry none.
 */
public interface XDCallback {
    //初始化成功
    void onInitSucceed();
    //初始化失败
    void onInitFailed(String responce);
    //登录成功
    void onLoginSucceed(String responce);
    //登录失败
    void onLoginFailed(String responce);
    //登录取消
    void onLoginCanceled();
    //注销成功
    void onLogoutSucceed();
    //支付成功
    void onPayCompleted();
    //支付失败
    void onPayFailed(String responce);
    //支付取消
    void onPayCanceled();
    //GuestBindSucceed
    void onGuestBindSucceed(String responce);
    //RealNameSucceed
    void onRealNameSucceed();
    //RealNameFailed
    void onRealNameFailed(String responce);
}
