/*
 * Registers the app id with the WeChat API in onCreate and passes the launching intent to
 * handleIntent with this activity as the handler. The WeChat API then reports the payment reply
 * through onResp, which writes the outcome into the shared MyApp field and closes the screen.
 */
package com.dordatia.qdpjzjs.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dordatia.qdpjzjs.index.MyApp;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's pay reply. errCode 0 records WXPayStatus 3 (paid) and any other code records
 * 2 (failed or cancelled), for OrderEditActivity, OrderListActivity and OrderDetailActivity to
 * read in onResume after this finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI iwxapi;
	private String appId = "YOUR_WX_APP_ID";
	private MyApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before handleIntent, because onResp writes through this reference and may run
		// as soon as the intent is handled.
		myApp = (MyApp) this.getApplication();
		iwxapi = WXAPIFactory.createWXAPI(this, appId);
		iwxapi.registerApp(appId);
		iwxapi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		int code = resp.errCode;
		Log.e("pay code", resp + "==" + code);
		// Only errCode 0 counts as paid; every other value, negative or positive, goes to the
		// failed branch.
		if (code == 0) {
			myApp.WXPayStatus = 3;
		} else {
			myApp.WXPayStatus = 2;
		}
		finish();
	}

}
