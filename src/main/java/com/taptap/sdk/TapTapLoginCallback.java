package com.taptap.sdk;

import android.support.annotation.Keep;

/**
 * 该接口为TapTap登陆回调接口
 *
 * @param <RESULT> 登陆成功的返回结果类型
 */
@Keep
public interface TapTapLoginCallback<RESULT> {
    /**
     * 登陆成功的回调
     * @param result 登陆结果
     */
    void onSuccess(RESULT result);

    /**
     * 登陆取消的回调
     */
    void onCancel();

    /**
     * 登陆失败的回调
     * @param error 错误
     */
    void onError(Throwable error);
}
