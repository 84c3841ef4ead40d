/*
 * Tags an order JSON as pingpp with subPayment wx before routing it through
 * XDPayActivity.payForAlipay, the same entry the other channels use.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

class WeChat implements IPayChannel {
    @Override
    public String getChannelName() {
        return "微信支付";
    }

    @Override
    public void pay(Object object) {
        try {
            ((JSONObject) object).put("paymentType", "pingpp");
            ((JSONObject) object).put("subPayment", "wx");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XDPayActivity.payForAlipay((JSONObject) object);
    }
}
