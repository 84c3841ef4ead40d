/*
 * Stand-in for the QQ wallet SDK (a billing service, not served): every payment comes back
 * unpaid, through the callback intent the wallet sends and handleIntent.
 */
package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public interface IOpenApiListener {

    void onOpenResponse(BaseResponse response);
}
