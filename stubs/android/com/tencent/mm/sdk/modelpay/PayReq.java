/*
 * Stand-in for the WeChat SDK's PayReq (libammsdk.jar, not served by any registry): the pay
 * request the app fills from the server's pre-order JSON and passes to IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
