/*
 * Stand-in for QQ sign-in (com.tencent.tauth, a sign-in service not served here): the listener
 * a login answers through.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
