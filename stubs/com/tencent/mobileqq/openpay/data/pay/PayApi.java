/*
 * Stand-in for the QQ wallet SDK (a billing service, not served): every payment comes back
 * unpaid, through the callback intent the wallet sends and handleIntent.
 */
package com.tencent.mobileqq.openpay.data.pay;

public class PayApi {

    public String serialNumber;
    public String callbackScheme;
    public String pubAcc;
    public String pubAccHint;
    public long timeStamp;
    public String sigType;
    public String bargainorId;
    public String appId;
    public String nonce;
    public String sig;
    public String tokenId;

    public boolean checkParams() {
        return notEmpty(appId) && notEmpty(bargainorId) && notEmpty(tokenId) && notEmpty(nonce)
                && notEmpty(sig) && notEmpty(callbackScheme) && timeStamp > 0;
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
