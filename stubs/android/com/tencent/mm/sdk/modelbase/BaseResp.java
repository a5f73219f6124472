/*
 * Stand-in for the WeChat SDK's BaseResp (libammsdk.jar, not served by any registry): the reply
 * that IWXAPI.handleIntent hands to IWXAPIEventHandler.onResp. The app reads errCode (0 = ok);
 * getType() tells a pay reply (TYPE_PAY) from a share reply (TYPE_SEND_MESSAGE).
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	/** Reply to a SendMessageToWX.Req. */
	public static final int TYPE_SEND_MESSAGE = 1;
	/** Reply to a PayReq. */
	public static final int TYPE_PAY = 2;

	public int errCode;

	public String transaction;

	private final int type;

	public BaseResp(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
