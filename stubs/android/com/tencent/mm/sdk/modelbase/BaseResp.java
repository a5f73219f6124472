/*
 * Stand-in for the WeChat SDK's BaseResp (libammsdk.jar, not served by any registry): the reply
 * that IWXAPI.handleIntent hands to IWXAPIEventHandler.onResp. The app reads errCode (0 = ok).
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public int errCode;

	public String transaction;
}
