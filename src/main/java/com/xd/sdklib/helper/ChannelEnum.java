/*
 * Bare constants with no fields or methods; each value names one payment route.
 */
package com.xd.sdklib.helper;

/**
 * 充值方式
 */
enum ChannelEnum {

    UPPAY,//银联支付
    ALIPAY,//支付宝支付
    WX,//微信支付
}
