/*
 * Shows the outcome of an order after checkout and lets the user create and share a red packet
 * link to WeChat. Intent extras fill the screen in setData; the generate button fetches share
 * data, handleResult parses it, loadThumbImage validates it and loads a thumbnail, and only then
 * is the share panel shown. shareToWX sends the page to WeChat and raises the shared flag. When
 * the screen resumes, onResume reads the status that WXEntryActivity wrote into MyApp to decide
 * which message and panels to show.
 */
package com.dordatia.qdpjzjs.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.CodeMsg;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.entity.ErrorResponse;
import com.dordatia.qdpjzjs.common.entity.RedpacketShare;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.common.util.ToastUtil;
import com.dordatia.qdpjzjs.common.util.Util;
import com.dordatia.qdpjzjs.index.MainActivity;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.personal.OrderDetailActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrderSuccessActivity extends Activity {

	/**
	 * Set only after a request has been sent to WeChat, so onResume reacts to a share result only
	 * once per share.
	 */
	private boolean shared = false;
	private Button btnOk;
	private Button btnDetail;
	private Button btnGenerateRedpacket;
	private Button btnShareCancel;
	private RelativeLayout rlArriveTime;
	private TextView txtArriveTime;
	private TextView txtOrderStatus;
	private TextView txtOrderNo;
	private TextView txtMoney;
	private TextView txtPayType;
	private RelativeLayout rlRedpacketShare;
	private RelativeLayout rlShare;
	private LinearLayout shareToFriend;
	private LinearLayout shareToFriendCircle;
	private LinearLayout shareCancel;
	private View viewMask;
	/**
	 * Filled by handleResult from the server reply; read by checkRedpacket, loadThumbImage and
	 * shareToWX, so sharing is possible only after a successful generate.
	 */
	private RedpacketShare redpacketShare;
	private AsyncNetRequest asyncNetRequest;
	private MyApp myApp;
	private AsyncImageLoader imageLoader;
	/**
	 * Thumbnail delivered by the image loader; encoded into redpacketImageBytes on the first share
	 * and reused after that.
	 */
	private Bitmap redpacketImage;
	private byte[] redpacketImageBytes;

	private String orderNo;

	private IWXAPI iwxapi;
	private String appId = "YOUR_WX_APP_ID";

	/**
	 * Built in setData from the success and payType extras; empty until then.
	 */
	private String orderStatus;
	private Boolean success;
	private int payType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_success);
		myApp = (MyApp) getApplication();
		initView();
		setListener();
		setData();
	}

	private void initView() {
		txtOrderStatus = (TextView) findViewById(R.id.txt_order_status);

		txtOrderNo = (TextView) findViewById(R.id.txt_order_no);
		txtMoney = (TextView) findViewById(R.id.txt_order_money);
		txtPayType = (TextView) findViewById(R.id.txt_pay_type);
		txtArriveTime = (TextView) findViewById(R.id.txt_arrive_time);
		rlArriveTime = (RelativeLayout) findViewById(R.id.rl_arrive_time);

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnDetail = (Button) findViewById(R.id.btn_detail);
		btnGenerateRedpacket = (Button) findViewById(R.id.btn_generate_redpacket);
		btnShareCancel = (Button) findViewById(R.id.redpacket_share_cancel);
		rlRedpacketShare = (RelativeLayout) findViewById(R.id.rl_redpacket_share);
		rlShare = (RelativeLayout) findViewById(R.id.rl_share);
		shareToFriend = (LinearLayout) findViewById(R.id.share_friend);
		shareToFriendCircle = (LinearLayout) findViewById(R.id.share_friend_circle);
		shareCancel = (LinearLayout) findViewById(R.id.share_cancel);
		viewMask = findViewById(R.id.view_mask);
	}


	private void setListener() {
		// Returning true consumes every touch on the mask, so views under it get no touches.
		viewMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderSuccessActivity.this, MainActivity.class);
				OrderSuccessActivity.this.startActivity(intent);
			}
		});

		btnDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderSuccessActivity.this, OrderDetailActivity.class);
				intent.putExtra("orderSn", orderNo);
				OrderSuccessActivity.this.startActivity(intent);
			}
		});

		btnGenerateRedpacket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateRedpacket();
			}
		});

		btnShareCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rlRedpacketShare.setVisibility(View.INVISIBLE);
			}
		});

		// A view with a click listener is clickable, so taps on the share panel stop here and do
		// not reach the views under it.
		rlShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		shareToFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The argument becomes req.scene in shareToWX; 0 targets a single chat.
				shareToWX(0);
			}
		});

		shareToFriendCircle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scene 1 targets the friend circle.
				shareToWX(1);
			}
		});

		shareCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rlShare.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * The order number is sent as a query parameter; orderNo must already be set by setData. A new
	 * request object is made on each tap.
	 */
	protected void generateRedpacket() {
		String url = "http://m.shop.example/red_packet/link/app_generate?orderSn=" + orderNo;
		asyncNetRequest = new AsyncNetRequest(this);
		asyncNetRequest.setUrl(url);
		// The callback keeps the body passed to its handleResult in a field, and refreshView hands
		// that stored body to the activity's handleResult.
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			String result;
			@Override
			public void requestFail() {
				ToastUtil.showToast(OrderSuccessActivity.this, "红包生成失败");
			}

			@Override
			public void refreshView() {
				OrderSuccessActivity.this.handleResult(result);
			}

			@Override
			public void handleResult(String result) {
				this.result = result;
			}
		});
	}

	/**
	 * Any body containing "error" is treated as an error reply. Only the four listed codes show a
	 * message; any other code shows nothing. Every other body is parsed as share data and goes on
	 * to the thumbnail step.
	 */
	protected void handleResult(String result) {

		if (result.contains("error")) {
			ErrorResponse error = JsonParser.parseErrorResponseForRedpacket(result);
			if (error.getCode() == 3001) {
				ToastUtil.showToast(this, "您还未登录");
			} else if (error.getCode() == 1611) {
				ToastUtil.showToast(this, "该订单已经生成过红包");
			} else if (error.getCode() == 1612) {
				ToastUtil.showToast(this, "生成红包链接失败");
			} else if (error.getCode() == 1613) {
				ToastUtil.showToast(this, "该订单不符合生成红包条件");
			}
		} else {
			redpacketShare = JsonParser.parseRedpacketShareFromJson(result);
			loadThumbImage();
		}
	}

	@SuppressLint("ResourceAsColor")
	private void setData() {
		payType = getIntent().getIntExtra("payType", 0);
		success = getIntent().getBooleanExtra("isSuccess", false);

		orderStatus = "";
		// Case example: isSuccess true with payType 0 shows "order submitted" and hides the red
		// packet panel; any other payType shows "payment succeeded" and offers the red packet. On
		// failure the arrival row is removed entirely.
		if (success) {
			if (payType == 0) {
				orderStatus = "订单提交成功，感谢您的惠顾";
				rlRedpacketShare.setVisibility(View.INVISIBLE);
			} else {
				rlRedpacketShare.setVisibility(View.VISIBLE);
				orderStatus = "支付成功，感谢您的惠顾";
			}
			txtOrderStatus.setTextColor(getResources().getColor(R.color.tsingtao_green));
			rlArriveTime.setVisibility(View.VISIBLE);
		} else {
			orderStatus = "订单支付失败, 请到订单中重新支付";
			txtOrderStatus.setTextColor(getResources().getColor(R.color.tsingtao_red));
			rlRedpacketShare.setVisibility(View.INVISIBLE);
			rlArriveTime.setVisibility(View.GONE);
		}
		txtOrderStatus.setText(orderStatus);

		orderNo = getIntent().getStringExtra("orderSn");
		double orderMoney = getIntent().getDoubleExtra("totalMoney", 0);
		txtOrderNo.setText(orderNo);
		// The double is appended as is, so a total of 12.5 shows as "￥12.5".
		txtMoney.setText("￥" + orderMoney);
		txtPayType.setText(CodeMsg.getPayType(payType));

		// The arrival estimate uses the device clock. At 11:59 the hour is 11 and today's date is
		// shown; from 12:00 on the hour is 12 or more and the date moves to the next day, so 23:00
		// on the 31st shows the 1st of the next month.
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		if (hour > 11) {
			now.add(Calendar.DATE, 1);
		}
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		String date = formater.format(now.getTime());
		txtArriveTime.setText("预计" + date + "送达");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * shareType is used as the WeChat scene. Expects redpacketShare and redpacketImage to be set
	 * by a completed generate and thumbnail load.
	 */
	private void shareToWX(int shareType) {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		iwxapi = WXAPIFactory.createWXAPI(this, appId, true);
		// 将该app注册到微信
		boolean registerd = iwxapi.registerApp(appId);
		/**
		 * 判断微信版本是否支持分享
		 */
		boolean isSupport = iwxapi.getWXAppSupportAPI() >= 0x21020001 ? true : false;
		// Logs the registration result for debugging.
		Log.e("registerd", "" + registerd);
		// The message appears when registration or the version check fails; only when both pass
		// does the share go ahead.
		if (!registerd || !isSupport) {
			DisplayUtil.showToast(this, "您未安装微信或当前微信版本不支持");
		} else {
			String url = redpacketShare.getUrl();
			String title = redpacketShare.getTitle();
			String description = redpacketShare.getDescription();

			WXWebpageObject webPage = new WXWebpageObject();
			webPage.webpageUrl = url;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webPage;
			msg.title = title;
			msg.description = description;

			// The thumbnail is encoded only once; later shares reuse the cached bytes.
			if (redpacketImageBytes == null || redpacketImageBytes.length <= 0) {
				redpacketImageBytes = Util.bmpToByteArray(redpacketImage, true);
			}
			msg.thumbData = redpacketImageBytes;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the transaction id that tags this
			// request.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = shareType;
			iwxapi.sendReq(req);

			shared = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shared) {
			if (myApp.WXShareStatus == Global.WXSHARE_OK) {
				ToastUtil.showToast(OrderSuccessActivity.this, "分享成功");
				rlRedpacketShare.setVisibility(View.INVISIBLE);
				rlShare.setVisibility(View.INVISIBLE);
				shared = false;
			}else{
				myApp.WXShareStatus = Global.WXSHARE_FAIL;
				ToastUtil.showToast(OrderSuccessActivity.this, "失败");
				rlRedpacketShare.setVisibility(View.VISIBLE);
				rlShare.setVisibility(View.INVISIBLE);
				shared = false;
			}
		}
		
	}

	/**
	 * An incomplete reply stops here with a failure message. Otherwise the thumbnail is loaded at
	 * 100 by 100, and the share panel appears only if a bitmap arrives.
	 */
	private void loadThumbImage() {
		boolean check = checkRedpacket();
		if (!check) {
			ToastUtil.showToast(this, "红包生成失败");
		} else {
			imageLoader = new AsyncImageLoader(this, 100, 100);
			imageLoader.loadBitmap(redpacketShare.getThumbImage(), new AsyncImageLoader.ImageCallback() {

				@Override
				public void imageLoaded(Bitmap imageBitmap,String imageUrl) {
					redpacketImage = imageBitmap;
					if (redpacketImage != null) {
						rlShare.setVisibility(View.VISIBLE);
					} else {
						rlShare.setVisibility(View.INVISIBLE);
						ToastUtil.showToast(OrderSuccessActivity.this, "分享失败");
					}

				}
			});
		}
	}

	/**
	 * All four share fields must be non-null and non-empty; if any one is missing, nothing is
	 * loaded.
	 */
	private boolean checkRedpacket() {
		if (redpacketShare.getUrl() == null || redpacketShare.getUrl().equals("")) {
			return false;
		}
		if (redpacketShare.getTitle() == null || redpacketShare.getTitle().equals("")) {
			return false;
		}
		if (redpacketShare.getThumbImage() == null || redpacketShare.getThumbImage().equals("")) {
			return false;
		}
		if (redpacketShare.getDescription() == null || redpacketShare.getDescription().equals("")) {
			return false;
		}
		return true;
	}

}
