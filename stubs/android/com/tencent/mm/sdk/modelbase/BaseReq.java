/*
 * Stand-in for the WeChat SDK's BaseReq (libammsdk.jar, not served by any registry): the common
 * base of the requests the app sends (PayReq, SendMessageToWX.Req). Only the transaction field is
 * used by the app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}
