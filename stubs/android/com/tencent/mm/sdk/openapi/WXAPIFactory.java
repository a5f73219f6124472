/*
 * Stand-in for the WeChat SDK's WXAPIFactory (libammsdk.jar, not served by any registry), with the
 * IWXAPI it hands out. It plays an installed WeChat that supports pay (>= 0x22000001) and moments
 * sharing (>= 0x21020001). sendReq answers at once, as WeChat does on a phone, by starting the
 * calling app's own <package>.wxapi.WXPayEntryActivity (PayReq) or <package>.wxapi.WXEntryActivity
 * (SendMessageToWX.Req) with the reply in the extras; handleIntent reads that reply back.
 *
 * Billing: a pay reply is always "cancelled" (errCode -2), i.e. unpaid, unless a test calls
 * setPayResultForTest(0). Nothing in the app may call it. A share reply is "sent" (errCode 0)
 * unless a test calls setShareResultForTest with a non-zero code.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private static int payErrCode = -2;

	private static int shareErrCode = 0;

	/** Test hook only: errCode of the next pay replies (0 = paid; tests reset it to -2). */
	public static void setPayResultForTest(int errCode) {
		payErrCode = errCode;
	}

	/** Test hook only: errCode of the next share replies (non-zero = failed; tests reset it to 0). */
	public static void setShareResultForTest(int errCode) {
		shareErrCode = errCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInWXAPI(context);
	}

	private static class StandInWXAPI implements IWXAPI {

		private static final String EXTRA_KIND = "wxstub_kind";
		private static final String EXTRA_ERR_CODE = "wxstub_errCode";
		private static final String EXTRA_TRANSACTION = "wxstub_transaction";

		private static final String KIND_RESP = "resp";
		private static final String KIND_REQ = "req";

		private final Context context;

		StandInWXAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			// This always returns true here, while the WeChat SDK reports whether registration
			// succeeded.
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			// This is a fixed level here, while the WeChat SDK reports the level of the WeChat
			// installed on the phone.
			return 0x22000001;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			String entry;
			int errCode;
			if (req instanceof PayReq) {
				entry = ".wxapi.WXPayEntryActivity";
				errCode = payErrCode;
			} else if (req instanceof SendMessageToWX.Req) {
				entry = ".wxapi.WXEntryActivity";
				errCode = shareErrCode;
			} else {
				return false;
			}
			String packageName = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(packageName, packageName + entry);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_KIND, KIND_RESP);
			intent.putExtra(EXTRA_ERR_CODE, errCode);
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_KIND)) {
				return false;
			}
			String transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			if (KIND_REQ.equals(intent.getStringExtra(EXTRA_KIND))) {
				BaseReq req = new BaseReq() {
				};
				req.transaction = transaction;
				handler.onReq(req);
				return true;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
			resp.transaction = transaction;
			handler.onResp(resp);
			return true;
		}
	}
}
