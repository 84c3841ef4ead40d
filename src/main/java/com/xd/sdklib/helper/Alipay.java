/*
 * Marks an order JSON object with paymentType alipay and hands it to XDPayActivity.payForAlipay.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

class Alipay implements IPayChannel {

    @Override
    public String getChannelName() {
        return "支付宝";
    }

    @Override
    public void pay(Object object) {
        try {
            ((JSONObject) object).put("paymentType", "alipay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The call runs even when put failed, so the object may go out untagged.
        XDPayActivity.payForAlipay((JSONObject) object);
    }
}
