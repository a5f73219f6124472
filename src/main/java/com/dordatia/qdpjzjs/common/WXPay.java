/*
 * Starts a WeChat payment for an order in two steps. generateWeixinPreOrder posts the order number
 * to the server to get prepay data, then payByWeiXin copies that data into a PayReq and sends it
 * through the WeChat SDK. After sending, it records WXPayStatus = 1 on the shared MyApp instance.
 */
package com.dordatia.qdpjzjs.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.index.MyApp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPay {

	private Context context;

	private IWXAPI api;

	private MyApp myApp;

	/**
	 * Needs an Activity because the application object is cast to MyApp; the IWXAPI is created
	 * with Global.WEIXIN_APP_ID, the same id placed on each PayReq.
	 */
	public WXPay(Activity activity) {
		super();
		this.context = activity;
		myApp = (MyApp) activity.getApplication();
		api = WXAPIFactory.createWXAPI(activity, Global.WEIXIN_APP_ID);
	}
	
	public void pay(String orderSn){
		generateWeixinPreOrder(orderSn);
	}
	
	private void generateWeixinPreOrder(String orderSn){
		AsyncNetRequest asyncRequest = new AsyncNetRequest(context);
		asyncRequest.setSubmitType("POST");
		asyncRequest.setUrl("http://m.shop.example/wx/pay/app_request");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderSn", orderSn));
		asyncRequest.sendRequest(params, new AsyncNetRequest.ResponseCallback() {
			
			// Stored by handleResult and read by refreshView, so refreshView relies on
			// handleResult having run first.
			String result;
			
			@Override
			public void requestFail() {
				
			}
			
			@Override
			public void refreshView() {
				payByWeiXin(result);
			}
			
			@Override
			public void handleResult(String result) {
				Log.i("weixin", result);
				this.result = result;
			}
		});
	}

	/**
	 * 调起微信支付
	 */
	private void payByWeiXin(String result) {
		try {
			// optString turns missing fields into "" rather than failing; only unparsable JSON is
			// caught, and then no request is sent and WXPayStatus is left unchanged.
			JSONObject json = new JSONObject(result);

			PayReq req = new PayReq();
			req.appId = Global.WEIXIN_APP_ID;
			req.partnerId = json.optString("partnerid");
			req.prepayId = json.optString("prepayid");
			req.nonceStr = json.optString("noncestr");
			req.timeStamp = json.optString("timestamp");
			req.packageValue = json.optString("package");
			req.sign = json.optString("sign");

			api.sendReq(req);

			// Set once sendReq has been called, marking that a payment request was handed to
			// WeChat.
			myApp.WXPayStatus = 1;

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
