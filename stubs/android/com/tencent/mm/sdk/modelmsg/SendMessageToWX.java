/*
 * Stand-in for the WeChat SDK's SendMessageToWX (libammsdk.jar, not served by any registry): only
 * its nested Req, the share request passed to IWXAPI.sendReq. scene: 0 = a friend, 1 = moments.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;

		public int scene;
	}
}
