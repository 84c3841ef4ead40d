/*
 * Declares screen-showing calls: login, user center and bind each have an overload taking an
 * AnimationEnum, and bind, QQ login, register and VC login take a showBind flag.
 */
package com.xd.sdklib.helper;

public interface XDViewIF {
    void showLogin(AnimationEnum animationEnum);
    void showLogin();

    void showUserCenter(AnimationEnum animationEnum);

    void showUserCenter();

    void showBind(boolean showBind);
    void showBind(AnimationEnum animationEnum, boolean showBind);

    void showQQLogin(Boolean showBind);

    void showRegister(Boolean showBind);

    void showVCLogin(Boolean showBind);
}
