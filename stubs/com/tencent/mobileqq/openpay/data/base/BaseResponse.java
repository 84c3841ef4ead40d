/*
 * Stand-in for the QQ wallet SDK (a billing service, not served): every payment comes back
 * unpaid, through the callback intent the wallet sends and handleIntent.
 */
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {

    public int retCode;
    public String retMsg;
    public String apiName;
    public String serialNumber;

    public boolean isSuccess() {
        return retCode == 0;
    }
}
