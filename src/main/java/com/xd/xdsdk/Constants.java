/*
 * Integer result codes for SDK events: init, login, logout, platform centre, pause and exit,
 * real-name, account switch, payment and guest binding. The values run from 0 to 26 with no gaps
 * or repeats, so each code names exactly one outcome.
 */
package com.xd.xdsdk;

public class Constants {
    //初始化
    public static final int XD_ACTION_RET_INIT_SUCCESS = 0;
    public static final int XD_ACTION_RET_INIT_FAIL = 1;

    //登录
    public static final int XD_ACTION_RET_LOGIN_SUCCESS = 2;
    public static final int XD_ACTION_RET_LOGIN_TIMEOUT = 3;
    public static final int XD_ACTION_RET_LOGIN_NO_NEED = 4;
    public static final int XD_ACTION_RET_LOGIN_CANCEL = 5;
    public static final int XD_ACTION_RET_LOGIN_FAIL = 6;

    //注销
    public static final int XD_ACTION_RET_LOGOUT_SUCCESS = 7;
    public static final int XD_ACTION_RET_LOGOUT_FAIL = 8;

    //进入平台中心
    public static final int XD_ACTION_RET_PLATFORM_ENTER = 9;
    public static final int XD_ACTION_RET_PLATFORM_BACK  = 10;	//从平台中心返回游戏

    //暂停，退出
    public static final int XD_ACTION_RET_PAUSE_PAGE = 11;
    public static final int XD_ACTION_RET_EXIT_PAGE  = 12;

    //实名信息查询方式
    public static final int XD_ACTION_RET_ANTIADDICTIONQUERY = 13;	//实名返回方式
    //实名注册
    public static final int XD_ACTION_RET_REALNAMEREGISTER   = 14;
    //账号切换
    public static final int XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS = 15;
    public static final int XD_ACTION_RET_ACCOUNTSWITCH_FAIL    = 16;

    //充值
    public static final int XD_PAYRESULT_SUCCESS = 17;
    public static final int XD_PAYRESULT_FAIL = 18;
    public static final int XD_PAYRESULT_CANCEL = 19;
    public static final int XD_PAYRESULT_NETWORK_ERROR = 20;
    public static final int XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE = 21;	//充值信息不完整
    public static final int XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED = 22;	//这次的orderserial之前已经被提交了

    /**
     * Codes 23 to 26 come after the payment codes, so the event groups are not all in numeric
     * order.
     */
    public static final int XD_ACTION_RET_LOGIN_GUESTMODE = 23;		//游客模式登录成功
    public static final int XD_ACTION_GUEST_BIND_SUCCESS = 24;		//游客绑定成功
    public static final int XD_ACTION_RET_REALNAME_SUCCESS = 25;		//实名认证成功
    public static final int XD_ACTION_RET_REALNAME_FAILED = 26;		//实名认证失败
}
