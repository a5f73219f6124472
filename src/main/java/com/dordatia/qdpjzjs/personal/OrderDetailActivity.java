/*
 * Shows one order's details, fetched by the order number passed in the launching intent, and
 * offers WeChat payment and red-packet sharing from that screen. onCreate builds the views, wires
 * the listeners, then calls createData; its callback parses the response in handleResult and fills
 * the screen in refreshView through setViewData. Payment runs wxPay, then generateWeixinPreOrder,
 * then payByWeiXin, which sets myApp.WXPayStatus to 1; onResume later reads that shared status and
 * calls handlePayResult. Sharing runs createAndShareRedpacket or shareRedpacket into
 * loadThumbImage, which shows the share panel once the thumbnail loads; shareToWX sets the shared
 * flag, which onResume checks against myApp.WXShareStatus.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.CodeMsg;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.adapter.OrderListProductAdapter;
import com.dordatia.qdpjzjs.common.entity.ErrorResponse;
import com.dordatia.qdpjzjs.common.entity.Logistics;
import com.dordatia.qdpjzjs.common.entity.Order;
import com.dordatia.qdpjzjs.common.entity.RedpacketShare;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.common.util.ToastUtil;
import com.dordatia.qdpjzjs.common.util.Util;
import com.dordatia.qdpjzjs.index.MyApp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人-订单详情Activity
 * 
 */
public class OrderDetailActivity extends Activity {
	private TextView txtConsignee;
	private TextView txtMobile;
	private TextView txtAddress;
	private TextView txtLogisticContent;
	private TextView txtLogisTime;
	private TextView txtNoLogis;
	private TextView txtOrderSn;
	private TextView txtPayType;
	private TextView txtOrderTime;
	private TextView txtTotalMoney;
	private TextView txtNum;
	private TextView txtRemark;
	private TextView txtTransportMoney;
	private ImageView imgLogisIco;
	private ListView lvProduct;
	private Button btnShowLogistic;
	private Button btnBack;
	private Button btnGenerateOrShare;
	private RelativeLayout rlPacketShare;
	private RelativeLayout rlShare;
	private LinearLayout llShareFriend;
	private LinearLayout llShareCircle;
	private LinearLayout llCancel;
	private View viewMask;

	private IWXAPI iwxapi;
	private ProgressDialog progressDialog;

	private MyApp myApp;

	/**
	 * Set by generateData from the "order" object of the detail response; setViewData and the
	 * pay/logistics button do nothing while it is null.
	 */
	private Order order;
	/**
	 * Logistics entries from the detail response; setViewData treats the last element as the
	 * newest.
	 */
	private List<Logistics> logisticsList;
	/**
	 * Share data taken from the loaded order in setViewData, or replaced by the generation
	 * response in handleResult.
	 */
	private RedpacketShare redpacketShare;
	private Bitmap redpacketImage;

	/**
	 * Read from the "orderSn" intent extra; used in the detail URL and passed on to
	 * LogisticsActivity.
	 */
	private String orderSn;
	/**
	 * True from the moment shareToWX sends a request until the next onResume reports the share
	 * result and clears it.
	 */
	private boolean shared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_order_detail);
		myApp = (MyApp) getApplication();
		orderSn = getIntent().getStringExtra("orderSn");
		// The API object is replaced later: loadThumbImage and wxPay each create and register a
		// new one before use, and shareToWX uses whichever was created last.
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		iwxapi.registerApp("YOUR_WECHAT_APP_ID");
		// initView must run first because setListener and the createData callback use the view
		// fields it assigns.
		initView();
		setListener();
		createData();
	}

	private void initView() {
		txtConsignee = (TextView) findViewById(R.id.txt_consignee);
		txtMobile = (TextView) findViewById(R.id.txt_mobile);
		txtAddress = (TextView) findViewById(R.id.txt_address);

		txtLogisticContent = (TextView) findViewById(R.id.txt_logistic_content);
		txtLogisTime = (TextView) findViewById(R.id.txt_logistic_time);
		txtNoLogis = (TextView) findViewById(R.id.txt_no_logistics);

		imgLogisIco = (ImageView) findViewById(R.id.img_logistic_ico);

		txtOrderSn = (TextView) findViewById(R.id.txt_orderNO);
		txtPayType = (TextView) findViewById(R.id.txt_payType);

		txtOrderTime = (TextView) findViewById(R.id.txt_date);
		txtTotalMoney = (TextView) findViewById(R.id.txt_totalMoney);
		txtTransportMoney = (TextView) findViewById(R.id.txt_transport_money);
		txtNum = (TextView) findViewById(R.id.txt_num);
		txtRemark = (TextView) findViewById(R.id.txt_remark);
		lvProduct = (ListView) findViewById(R.id.wlv_product);

		btnShowLogistic = (Button) findViewById(R.id.btn_show_logistic);
		btnBack = (Button) findViewById(R.id.btn_back);

		rlPacketShare = (RelativeLayout) findViewById(R.id.rl_redpacket_share);
		btnGenerateOrShare = (Button) findViewById(R.id.btn_generate_redpacket);
		rlShare = (RelativeLayout) findViewById(R.id.rl_share);
		llCancel = (LinearLayout) findViewById(R.id.share_cancel);
		llShareCircle = (LinearLayout) findViewById(R.id.share_friend_circle);
		llShareFriend = (LinearLayout) findViewById(R.id.share_friend);
		viewMask = findViewById(R.id.view_mask);

	}

	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnShowLogistic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This one button serves as both pay and logistics. It opens logistics when the
				// pay type is 0 or the order is paid. It starts WeChat Pay only for pay type 1
				// while unpaid. Any other unpaid pay type does nothing here, even though
				// setViewData labels the button "pay". While no order is loaded it does nothing.
				if (order == null) {
					return;
				}
				if (order.getPayType() == 0
						|| order.getPayStatus() == 1) {
					Intent intent = new Intent(OrderDetailActivity.this,
							LogisticsActivity.class);
					intent.putExtra("orderSn", orderSn);
					startActivity(intent);
				} else {
					if (order.getPayType() == 1
							&& order.getPayStatus() == 0) {
						// 选择微信支付并且支付未成功
						wxPay();
					}
				}
			}
		});

		// Hides the share panel without sending anything; the share buttons keep their listeners.
		llCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rlShare.setVisibility(View.GONE);
			}
		});

		// Returning true consumes every touch on the mask, so taps do not reach the views beneath
		// it.
		viewMask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	private void createData() {
		// Back can cancel this dialog but an outside touch cannot; requestFail and refreshView
		// both dismiss it.
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest
				.setUrl("http://m.shop.example/order/get_detail?orderSn=" + orderSn);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			// These fields carry state from handleResult to refreshView inside the same callback
			// object.
			boolean isSuccess;
			String result;

			@Override
			public void handleResult(String result) {
				// A body that contains both "error" and "code" is kept for ErrorCode.showErrorMsg;
				// any other body is parsed as order data.
				if (result.contains("error") && result.contains("code")) {
					isSuccess = false;
					this.result = result;
				} else {
					isSuccess = true;
					generateData(result);
				}
			}

			@Override
			public void requestFail() {
				// On failure only the dialog is dismissed, so the screen stays unfilled and no
				// message appears.
				progressDialog.dismiss();
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				if (isSuccess) {
					setViewData();
				} else {
					ErrorCode.showErrorMsg(OrderDetailActivity.this, result);
				}
			}
		});

	}

	/**
	 * 生成数据
	 */
	private void generateData(String result) {
		// On a JSONException, order and logisticsList keep their earlier values, which are null on
		// the first load, so setViewData then leaves the screen unfilled.
		try {
			JSONObject json = new JSONObject(result);
			order = CreateData.getOrder(json.optJSONObject("order"));
			logisticsList = CreateData.getLogistics(json
					.optJSONArray("logistics"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置视图数据
	 */
	private void setViewData() {

		if (order != null) {

			// 生成红包的按钮可见性设置
			redpacketShare = order.getRedpacketShare();
			// The red-packet button appears only for order status 1 with creation allowed. With
			// hasRedPacket 1 it shares the existing packet when redPacketNum is above 0 and stays
			// hidden at 0. Any other hasRedPacket value generates a new packet. Example: status 1,
			// allowed, hasRedPacket 0 gives the generate path.
			int hasRedPacket = order.getHasRedPacket();
			int redPacketNum = order.getRedPacketNum();
			boolean isCreateRedPacket = order.isCreateRedPacket();
			if (order.getOrderStatus() == 1 && isCreateRedPacket) {
				// 1.可创建红包的前提是 订单已经完成并且后台已经批准了该订单创建红包
				if (hasRedPacket == 1) {
					// 2.已生成过红包且仍有剩余时允许分享
					if (redPacketNum > 0) {
						btnGenerateOrShare.setVisibility(View.VISIBLE);
						rlPacketShare.setVisibility(View.VISIBLE);
						btnGenerateOrShare
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										shareRedpacket(order
												.getRedpacketShare());
									}
								});
					}
				} else {
					btnGenerateOrShare.setVisibility(View.VISIBLE);
					rlPacketShare.setVisibility(View.VISIBLE);
					btnGenerateOrShare.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							createAndShareRedpacket(order.getOrderSn());
						}
					});

				}
			}

			// The adapter gets the products before getProductNum fills the count text; the list
			// view receives the adapter afterwards.
			final OrderListProductAdapter adapter = new OrderListProductAdapter(
					this, lvProduct);
			adapter.setProducts(order.getProduct());
			txtConsignee.setText(order.getConsignee());
			txtMobile.setText(order.getMobile());
			txtAddress.setText(order.getFullAddress());
			txtOrderSn.setText(order.getOrderSn());
			txtPayType.setText(CodeMsg.getPayType(order.getPayType()));
			txtOrderTime.setText(order.getTime());
			txtNum.setText(adapter.getProductNum() + "");
			txtTransportMoney.setText(order.getTransportMoney() + "");
			txtTotalMoney.setText(order.getTotalMoney() + "");
			txtRemark.setText(order.getRemark());
			lvProduct.setAdapter(adapter);

			// Any non-zero pay type that is still unpaid shows the pay label; otherwise the button
			// keeps the text from the layout.
			if (order.getPayType() != 0
					&& order.getPayStatus() == 0) {
				btnShowLogistic.setText(R.string.pay);
			}

			// A null list leaves the logistics views untouched, and an empty list shows the
			// no-logistics text. Otherwise the last entry is shown; with three entries that is
			// index 2.
			if (logisticsList != null) {
				// 显示最新的物流信息
				if (logisticsList.size() == 0) {
					// 物流信息不存在
					txtNoLogis.setVisibility(View.VISIBLE);
					imgLogisIco.setVisibility(View.INVISIBLE);
				} else {
					Logistics logis = logisticsList.get(logisticsList.size() - 1);
					txtLogisticContent.setText(logis.getDesc());
					txtLogisTime.setText(logis.getCreateTime());
				}
			}
		}
	}

	/**
	 * Reuses share data already attached to the order, with no generation request.
	 */
	protected void shareRedpacket(RedpacketShare redpacketShare) {
		loadThumbImage(redpacketShare);
	}

	/**
	 * 生成红包并且分享红包
	 */
	private void createAndShareRedpacket(String orderSn) {
		// GET request for the order's packet; the callback stores the body, and refreshView hands
		// it to the activity's handleResult.
		String url = "http://m.shop.example/red_packet/link/app_generate?orderSn=" + orderSn;
		AsyncNetRequest asyncNetRequest = new AsyncNetRequest(this);
		asyncNetRequest.setUrl(url);
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			String result;

			@Override
			public void requestFail() {
				ToastUtil.showToast(OrderDetailActivity.this, "红包生成失败");
			}

			@Override
			public void refreshView() {
				// The qualified call reaches the activity method rather than the callback's own
				// method of the same name.
				OrderDetailActivity.this.handleResult(result);
			}

			@Override
			public void handleResult(String result) {
				this.result = result;
			}
		});

	}

	/**
	 * 处理生成红包结果
	 */
	protected void handleResult(String result) {
		// Any body containing "error" is parsed as an error. Only codes 3001, 1611, 1612 and 1613
		// produce a toast; any other code shows nothing.
		if (result.contains("error")) {
			ErrorResponse error = JsonParser
					.parseErrorResponseForRedpacket(result);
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
			// The parsed share data replaces the field before the thumbnail is loaded.
			redpacketShare = JsonParser.parseRedpacketShareFromJson(result);
			loadThumbImage(redpacketShare);
		}
	}

	private void loadThumbImage(final RedpacketShare redpacketShare) {
		boolean isSupport = true;
		// This recreation passes the extra true flag to createWXAPI, unlike the one in onCreate.
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		boolean registerd = iwxapi.registerApp("YOUR_WECHAT_APP_ID");
		// Sharing stops when registration failed or the version check failed.
		if (iwxapi.getWXAppSupportAPI() < 0x21020001) {
			// 判断当前微信版本是否支持分享
			isSupport = false;
		}
		if (!registerd || !isSupport) {
			DisplayUtil.showToast(OrderDetailActivity.this, "您未安装微信或当前微信版本不支持");
			return;
		}
		// 对红包信息进行判断
		if (!checkRedpacket(redpacketShare)) {
			ToastUtil.showToast(OrderDetailActivity.this, "红包生成失败");
			return;
		}
		// The thumbnail is requested at 100 by 100. Only a non-null bitmap opens the panel and
		// binds the buttons, with scene 0 for a friend and 1 for the timeline. A null bitmap hides
		// the panel and shows a toast.
		AsyncImageLoader imageLoader = new AsyncImageLoader(this, 100, 100);
		imageLoader.loadBitmap(redpacketShare.getThumbImage(),
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(final Bitmap imageBitmap,
							String imageUrl) {
						redpacketImage = imageBitmap;
						if (redpacketImage != null) {
							rlShare.setVisibility(View.VISIBLE);
							// Each load rebinds both buttons, so they always share the packet and
							// bitmap that loaded most recently.
							llShareFriend.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// 微信朋友分享;
									shareToWX(redpacketShare, imageBitmap, 0);
								}
							});
							llShareCircle.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									// 微信朋友圈分享
									shareToWX(redpacketShare, imageBitmap, 1);
								}
							});
						} else {
							rlShare.setVisibility(View.GONE);
							ToastUtil.showToast(OrderDetailActivity.this,
									"分享失败");
						}

					}
				});

	}

	private boolean checkRedpacket(RedpacketShare redpacketShare) {
		// All four of url, title, thumbnail image and description must be non-null and non-empty.
		// For example, an empty description returns false and the caller shows "红包生成失败".
		return (redpacketShare.getUrl() != null && !redpacketShare.getUrl()
				.equals(""))
				&& (redpacketShare.getTitle() != null && !redpacketShare
						.getTitle().equals(""))
				&& (redpacketShare.getThumbImage() != null) && !redpacketShare.getThumbImage().equals("")
				&& (redpacketShare.getDescription() != null && !redpacketShare
						.getDescription().equals(""));
	}

	/**
	 * 微信支付
	 */
	public void wxPay() {
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		iwxapi.registerApp("YOUR_WECHAT_APP_ID");
		boolean isSupport = false;
		// Payment requires the support level to be at least 0x22000001, a higher bar than the
		// 0x21020001 used for sharing.
		if (iwxapi.getWXAppSupportAPI() >= 0x22000001) {
			isSupport = true;
		}
		if (isSupport) {
			// The dialog opened here is dismissed on request failure, on a pay-parameter parse
			// error, or in onResume after a result arrives.
			showProgressDialog(true);
			generateWeixinPreOrder(order.getOrderSn());
		} else {
			DisplayUtil.showToast(this, "当前微信版本不支持");
		}

	}

	/**
	 * 获取prepay_id
	 */
	private void generateWeixinPreOrder(String orderSn) {
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		// POST with orderSn as a form field; refreshView passes the stored body on to payByWeiXin.
		asyncRequest.setSubmitType("POST");
		asyncRequest.setUrl("http://m.shop.example/wx/pay/app_request");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderSn", orderSn));
		asyncRequest.sendRequest(params, new AsyncNetRequest.ResponseCallback() {
			String result;

			@Override
			public void handleResult(String result) {
				Log.i("weixin", result);
				this.result = result;
			}

			@Override
			public void requestFail() {
				// A failed request only hides the dialog, with no message.
				showProgressDialog(false);
			}

			@Override
			public void refreshView() {
				payByWeiXin(result);
			}
		});
	}

	/**
	 * 分享到微信朋友或者朋友圈
	 * 
	 * @param redpacketShare
	 * @param imageBitmap
	 * @param shareType
	 */
	public void shareToWX(RedpacketShare redpacketShare, Bitmap imageBitmap,
			int shareType) {

		boolean isSupport = false;
		// The version check runs on the API object most recently created, normally the one from
		// loadThumbImage.
		if (iwxapi.getWXAppSupportAPI() >= 0x21020001) {
			isSupport = true;
		}
		if (!isSupport) {
			ToastUtil.showToast(OrderDetailActivity.this, "当前微信版本不支持");
			return;
		}
		String url = redpacketShare.getUrl();
		String title = redpacketShare.getTitle();
		String description = redpacketShare.getDescription();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = title;
		msg.description = description;
		// The thumbnail bytes come from converting the loaded bitmap with Util.bmpToByteArray.
		byte[] thumbByte = null;
		if (thumbByte == null || thumbByte.length <= 0) {
			thumbByte = Util.bmpToByteArray(imageBitmap, false);
		}
		msg.thumbData = thumbByte;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as a string, identifies this request.
		req.transaction = System.currentTimeMillis() + "";
		req.message = msg;

		// 分享设置, 设置SendMessageToWX.Req.scene为WXSceneTimeline表示分享到朋友圈
		req.scene = shareType;

		// 调用api接口发送数据到微信
		iwxapi.sendReq(req);
		// 表示分享操作完成
		shared = true;
	}

	/**
	 * 调用微信接口进行支付
	 */
	private void payByWeiXin(String result) {
		try {
			JSONObject json = new JSONObject(result);
			PayReq req = new PayReq();
			req.appId = "YOUR_WECHAT_APP_ID";
			// The pay fields come from the lowercase keys of the prepay response, and optString
			// gives an empty string for any missing key.
			req.partnerId = json.optString("partnerid");
			req.prepayId = json.optString("prepayid");
			req.nonceStr = json.optString("noncestr");
			req.timeStamp = json.optString("timestamp");
			req.packageValue = json.optString("package");
			req.sign = json.optString("sign");
			iwxapi.sendReq(req);
			// A value of 1 marks the order as placed; onResume acts only once the value is above
			// 1.
			myApp.WXPayStatus = 1; // 下单状态
		} catch (JSONException e) {
			// A parse error hides the dialog. Any other exception is only logged, so the dialog
			// stays open.
			e.printStackTrace();
			showProgressDialog(false);
		} catch (Exception e) {
			Log.e("==========>>>>>>>>>", e.getMessage(), e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any value above 1 means a result has arrived. handlePayResult treats 3 as success and
		// any other value as failure, then resets it to 0 so the toast is not repeated; for
		// example, 2 shows "支付失败".
		if (myApp.WXPayStatus > 1) {
			showProgressDialog(false);
			handlePayResult();

		}
		if (shared) {
			// Any status other than WXSHARE_OK is reported as a failure and overwritten with
			// WXSHARE_FAIL. Both branches hide the panel and clear the flag.
			if (myApp.WXShareStatus == Global.WXSHARE_OK) {
				ToastUtil.showToast(OrderDetailActivity.this, "分享成功");
				rlShare.setVisibility(View.INVISIBLE);
				shared = false;
			} else {
				myApp.WXShareStatus = Global.WXSHARE_FAIL;
				ToastUtil.showToast(OrderDetailActivity.this, "分享失败");
				rlShare.setVisibility(View.INVISIBLE);
				shared = false;
			}

		}
	}

	/**
	 * 显示进度对话框
	 */
	public void showProgressDialog(boolean isShow) {
		// Showing creates a new dialog that replaces the field. Hiding dismisses whichever dialog
		// the field currently holds, which createData assigns at startup.
		if (isShow) {
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		} else {
			progressDialog.dismiss();
		}
	}

	/**
	 * 处理支付结果
	 */
	private void handlePayResult() {
		// Setting the local pay status to 1 makes the button open logistics on its next tap,
		// matching its new label.
		if (myApp.WXPayStatus == 3) {
			// 支付成功
			order.setPayStatus(1); // 已支付
			btnShowLogistic.setText(R.string.show_logistic);
			DisplayUtil.showToast(this, "支付成功");
		} else {
			DisplayUtil.showToast(this, "支付失败");
		}
		// The reset to 0 keeps later onResume calls from handling the same result again.
		myApp.WXPayStatus = 0;
	}
}
