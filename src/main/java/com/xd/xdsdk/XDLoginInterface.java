/*
 * Contract for a login SDK. initSDK takes a JSON configuration, and five setters register
 * listeners for start-game, login, registration, purchase and logout events. The open methods show
 * the login, user-centre and recharge screens. openLogin also has an overload that reports through
 * an OnResultListener. Every nested listener receives JSON event data except OnLogout, which takes
 * none.
 */
package com.xd.xdsdk;

import org.json.JSONObject;

public interface XDLoginInterface
{
    void initSDK(JSONObject params);

    void setOnStartGameListener(OnStartGameListener listener);

    void setOnLoggedinListener(OnLoggedinListener listener);

    void setOnRegisteredListener(OnRegisteredListener listener);

    void setOnPurchaseListener(OnPurchaseListener listener);

    void setOnLogoutListener(OnLogoutListener listener);

    void openLogin(OnResultListener listener);

    void openLogin();

    void openUserCenter();

    /**
     * 进入充值界面
     */
    void openRecharge();

    /**
     * 启动充值
     */
    void gotoRecharge();

    interface OnStartGameListener
    {
        void OnStartGame(JSONObject data);
    }

    interface OnLoggedinListener
    {
        void OnLoggedin(JSONObject data);
    }

    interface OnRegisteredListener
    {
        void OnRegistered(JSONObject data);
    }

    interface OnPurchaseListener
    {
        void OnPurchase(JSONObject data);
    }

    interface OnLogoutListener
    {
        void OnLogout();
    }
}
