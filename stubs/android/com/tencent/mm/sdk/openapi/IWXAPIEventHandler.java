/*
 * Stand-in for the WeChat SDK's IWXAPIEventHandler (libammsdk.jar, not served by any registry):
 * what IWXAPI.handleIntent calls back with a request from WeChat or a reply to the app's request.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
