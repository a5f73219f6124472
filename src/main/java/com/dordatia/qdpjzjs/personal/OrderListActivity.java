/*
 * Shows a paged list of the user's orders for the order state passed in the intent, and lets the
 * user pay an order or share its red packet through WeChat. The first page is requested with
 * maxId=0. Each click on the list footer requests the next page, using the id of the last loaded
 * order as minId, and appends the results to the `orders` list that the adapter also holds.
 * Tapping a row opens the order detail screen; when it returns, that one order is fetched again
 * and only its red-packet fields are copied back. Payment and sharing hand off to WeChat, and
 * `onResume` reads status fields on `MyApp` to report the outcome.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.adapter.OrderListAdapter;
import com.dordatia.qdpjzjs.common.entity.Order;
import com.dordatia.qdpjzjs.common.entity.RedpacketShare;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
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

public class OrderListActivity  extends Activity {
	Button btnBack;//返回
	ListView lvOrder;
	OrderListAdapter adapter;
	View footerView;
	
	private IWXAPI api;
	/**
	 * Order state filter from the intent extra "state", defaulting to 0; it is put into both the
	 * first-page and the next-page URLs.
	 */
	int state;
	private ProgressDialog progressDialog;
	private MyApp myApp;
	/**
	 * The order being paid is kept here so `handlePayResult` can mark it paid once the user is
	 * back from WeChat.
	 */
	Order needPayOrder;
	
	public RelativeLayout  rlShare;
	public LinearLayout  llShareFriend,	llShareCircle;
	public LinearLayout llShareCancel;
	private View viewMask;
	private IWXAPI iwxapi;

	/**
	 * Set only after a share request has been sent; `onResume` reads it once to report the share
	 * result and then clears it.
	 */
	private boolean shared = false;
	
    /**
     * Page size: a returned page with fewer orders than this is taken to mean there are no more,
     * and the footer is removed.
     */
    private final int COUNT = 5;    
    List<Order> orders = new ArrayList<Order>();
	View view;
	TextView txtMore;
	LinearLayout loadProgressBar;
	/**
	 * Index of the tapped row. The footer is added as not selectable, so item clicks come only
	 * from order rows and this indexes `orders` directly.
	 */
	private int viewedPosition;
	/**
	 * The last page URL requested. A footer click replaces it with the next-page URL, and a
	 * successful login result requests it again.
	 */
	String url;
	private int ORDER_VIEW_CODE = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_order);
	    myApp = (MyApp)getApplication();
		
		state = getIntent().getIntExtra("state", 0);
		
		// Reassigned before `initView` so that the adapter receives this same list instance; later
		// appends reach the screen through `notifyDataSetChanged`.
		orders = new ArrayList<Order>();
		adapter = new OrderListAdapter(this);
		
		initView();
		setListener();
		url = "http://m.shop.example/order/list_by_maxid?state=" + state +"&maxId=0&count=" + COUNT;
		createData(url);
	}
	
	/**初始化UI**/
	private void initView(){
		rlShare = (RelativeLayout) this.findViewById(R.id.rl_share);
		llShareFriend = (LinearLayout) this.findViewById(R.id.share_friend);
		llShareCircle = (LinearLayout) this.findViewById(R.id.share_friend_circle);
		llShareCancel = (LinearLayout) this.findViewById(R.id.share_cancel);
		viewMask = this.findViewById(R.id.view_mask);
		
		btnBack = (Button)findViewById(R.id.btn_back);
		lvOrder = (ListView)findViewById(R.id.lv_order);
		footerView = getFooterView();
		// The footer is built first because `createData` and both callbacks use its `view`,
		// `txtMore` and `loadProgressBar` fields.
		lvOrder.addFooterView(footerView, null, false);
		adapter.setOrders(orders);
		lvOrder.setAdapter(adapter);
	}
	private void setListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(OrderListActivity.this,OrderDetailActivity.class);
				// Stored before starting the detail screen so `refreshOrder` knows which row to
				// update when `onActivityResult` fires with `ORDER_VIEW_CODE`.
				viewedPosition = position;
				intent.putExtra("orderSn", orders.get(position).getOrderSn());
				startActivityForResult(intent, ORDER_VIEW_CODE);
			}
		});
		
		//点击取消 隐藏分享框
		llShareCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rlShare.setVisibility(View.GONE);
			}
		});
		
		//阻止分享框的下层进行点击
		viewMask.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	//请求数据
	private void createData(String url){
		// `view` is the footer. It is disabled while a request is in flight so repeated taps
		// cannot start overlapping page loads, and both callbacks enable it again.
		view.setEnabled(false);
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl(url);
		asyncRequest.sendRequest(null,new AsyncNetRequest.ResponseCallback() {
			String result;
			List<Order> orderList;
			boolean isSuccess = true;
			
			@Override
			public void requestFail() {
				view.setEnabled(true);
				// After a failed request the footer is removed, so no more pages can be loaded
				// from this screen.
				lvOrder.removeFooterView(footerView);
			}
			
			@Override
			public void refreshView() {
				view.setEnabled(true);
				if(isSuccess == true){
					for(Order order :orderList){
						orders.add(order);
					}
					// For example, with `COUNT` 5 and 3 orders returned, all 3 are appended and
					// the footer is dropped. With exactly 5 returned, the footer stays for another
					// click.
					if(orderList.size() < COUNT){
						lvOrder.removeFooterView(footerView);
					}
					adapter.notifyDataSetChanged();
				}else{
					ErrorCode.showErrorMsg(OrderListActivity.this, result);
				}
				// The footer is reset from the spinner back to the "more" text whether the request
				// succeeded or not.
				txtMore.setVisibility(View.VISIBLE);
				loadProgressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void handleResult(String result) {
				// A response counts as an error whenever its text contains both "error" and "code"
				// anywhere. Otherwise the whole response is parsed as an order list.
				if (result.contains("error") && result.contains("code")) {
					isSuccess = false;
					this.result = result;
				} else {
					isSuccess = true;
					orderList = CreateData.getOrderList(result);
				}
			}
		});
	}
	
	private View getFooterView(){
		view = LayoutInflater.from(this).inflate(R.layout.person_order_lv_foot, null);
		txtMore = (TextView) view.findViewById(R.id.txt_more);
		loadProgressBar = (LinearLayout) view.findViewById(R.id.lin_load);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtMore.setVisibility(View.GONE);
				loadProgressBar.setVisibility(View.VISIBLE);
				// The next page starts after the last loaded order's id. With no orders loaded,
				// `url` keeps its previous value and that same request is sent again.
				if(orders.size() > 0){
					url = "http://m.shop.example/order/list_by_minid?state=" + state +"&minId=" + orders.get(orders.size() - 1).getOrderId() +"&count=" + COUNT;
				}
				createData(url);
			}
		});
		return view;
	}
	
	public void wxPay(int index) {
		needPayOrder = orders.get(index);
		api = WXAPIFactory.createWXAPI(OrderListActivity.this, "YOUR_WX_APP_ID");
		api.registerApp("YOUR_WX_APP_ID");
		// Payment needs the installed WeChat to report a supported API level at or above this
		// value; otherwise only a toast is shown.
		boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
		if (isPaySupported) {
			showProgressDialog(true);
			generateWeixinPreOrder(needPayOrder.getOrderSn());
		}else {
			DisplayUtil.showToast(this, "当前微信版本不支持");
		}
	}
	
	// 生成微信预付订单
	private void generateWeixinPreOrder(String orderSn) {
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setSubmitType("POST");
		asyncRequest.setUrl("http://m.shop.example/wx/pay/app_request");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderSn", orderSn));
		asyncRequest.sendRequest(params, new AsyncNetRequest.ResponseCallback() {
			String result;
			@Override
			public void requestFail() {
				showProgressDialog(false);
			}

			@Override
			public void refreshView() {
				// The progress dialog shown in `wxPay` stays up here; it is dismissed when JSON
				// parsing fails or when `onResume` later sees a pay status above 1.
				payByWeiXin(result);
			}
			
			@Override
			public void handleResult(String result) {
				Log.i("weixin", result);
				this.result = result;
			}
		});
	}

	private void payByWeiXin(String result) {
		try {
			JSONObject json = new JSONObject(result);
			PayReq req = new PayReq();
			req.appId = "YOUR_WX_APP_ID";
			// Each field is read with `optString`, so a missing key yields an empty string rather
			// than an exception.
			req.partnerId = json.optString("partnerid");
			req.prepayId = json.optString("prepayid");
			req.nonceStr = json.optString("noncestr");
			req.timeStamp = json.optString("timestamp");
			req.packageValue = json.optString("package");
			req.sign = json.optString("sign");

			api.sendReq(req);
			// Status 1 marks that a pay request was sent. `onResume` acts only on values above 1,
			// which are set outside this class.
			myApp.WXPayStatus = 1;
		} catch (JSONException e) {
			e.printStackTrace();
			showProgressDialog(false);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including the return from WeChat, and dismisses the dialog opened
		// in `wxPay`.
		if (myApp.WXPayStatus > 1) {
			showProgressDialog(false);
			handlePayResult();
		}
		
		if(shared == true){
			// Any share status other than success is overwritten with `WXSHARE_FAIL` and reported
			// as a failure; both branches hide the share panel and clear `shared`.
			if(myApp.WXShareStatus == Global.WXSHARE_OK){
				ToastUtil.showToast(OrderListActivity.this, "分享成功");
				rlShare.setVisibility(View.INVISIBLE);
				shared = false;
			}else{
				myApp.WXShareStatus = Global.WXSHARE_FAIL;
				ToastUtil.showToast(OrderListActivity.this, "分享失败");
				rlShare.setVisibility(View.INVISIBLE);
				shared = false;
			}
		}
	}
	
	/**
	 * Showing always creates a new dialog, and hiding dismisses the most recently created one, so
	 * calls are expected to come in show/hide pairs.
	 */
	public void showProgressDialog(boolean isShow) {
		if (isShow) {
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		} else {
			progressDialog.dismiss();
		}
	}
	
	private void handlePayResult() {
		// Only status 3 counts as success; the order's pay status is then set to 1 in place and
		// the list is redrawn.
		if (myApp.WXPayStatus == 3) {
			needPayOrder.setPayStatus(1);
			adapter.notifyDataSetChanged();
			DisplayUtil.showToast(this, "支付成功");
		} else {
			DisplayUtil.showToast(this, "支付失败");
		}
		// Reset to 0 so the next `onResume` does not report the same payment again.
		myApp.WXPayStatus = 0;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A successful login reloads the last page URL; the return from the detail screen always
		// refreshes the viewed order, whatever its result code.
		if(Global.LOGIN_ACTIVITY_CODE==requestCode){
			if(resultCode == RESULT_OK){
				createData(url);
			}
		}else if(requestCode == ORDER_VIEW_CODE){
			refreshOrder();
		}
	}
	
	
	private void refreshOrder(){
        AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
        // Re-fetches only the order at `viewedPosition`, the row tapped before the detail screen
        // opened.
        asyncRequest.setUrl("http://m.shop.example/order/get_detail?orderSn=" + orders.get(viewedPosition).getOrderSn());
        asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
            String result;
            boolean isSuccess;
            @Override
            public void handleResult(String result) {
                if (result.contains("error") && result.contains("code")) {
                    isSuccess = false;
                    this.result = result;
                } else {
                    isSuccess = true;
                    this.result = result;

                }
            }
            @Override
            public void requestFail() {
            }
            
            @Override
            public void refreshView() {
                if (isSuccess) {
                    try {
                        JSONObject json = new JSONObject(result);
                        Order order = CreateData.getOrder(json.optJSONObject("order"));
                        // Only the red-packet flag and share data are copied into the existing
                        // order object; its other fields keep their loaded values.
                        orders.get(viewedPosition).setHasRedPacket(order.getHasRedPacket());
                        orders.get(viewedPosition).setRedpacketShare(order.getRedpacketShare());
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
	
	/** 微信分享
	 * @param redpacketShare
	 * @param imageBitmap
	 * @param shareType 分享类型：WXSceneSession-微信聊天|WXSceneTimeline-朋友圈
	 */
	public void shareToWX(RedpacketShare redpacketShare,Bitmap imageBitmap, int shareType) {
		
		// Sharing uses its own API instance in `iwxapi`, separate from `api`, which is used for
		// payment.
		iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		boolean registerd = iwxapi.registerApp("YOUR_WX_APP_ID");
		boolean isSupported = iwxapi.getWXAppSupportAPI() >= 0x21020001;
		Log.e("registerd", registerd + "");
		if (registerd && isSupported) {
			String url = redpacketShare.getUrl();
			String title = redpacketShare.getTitle();
			String description = redpacketShare.getDescription();
			
			WXWebpageObject wxWebpage = new WXWebpageObject();
			wxWebpage.webpageUrl = url;
			WXMediaMessage mediaMessage = new WXMediaMessage();
			mediaMessage.mediaObject = wxWebpage;
			
			mediaMessage.title = title;
			mediaMessage.description = description;
			
			byte[] thumbByte = null;
			// `thumbByte` is always null at this point, so the thumbnail always comes from
			// converting `imageBitmap`.
			if(null == thumbByte || thumbByte.length <=0) {
				thumbByte = Util.bmpToByteArray(imageBitmap, true);
			}
			mediaMessage.thumbData = thumbByte;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds, as a string, serves as the request's transaction
			// tag.
			req.transaction = System.currentTimeMillis() + "";
			req.message = mediaMessage;
			req.scene = shareType;
			iwxapi.sendReq(req);
			// Set only after the request has been sent, so a share that was refused for version
			// reasons never triggers a result toast in `onResume`.
			shared = true;
		}else {
			DisplayUtil.showToast(OrderListActivity.this, "您未安装微信或当前微信版本不支持");
		}
	}
	
}
