/*
 * Shows the account screen: on every resume it checks myApp.userId and, when that is not -1,
 * fetches the profile, copies it into MyApp fields, fills the user panel and then sends two more
 * requests whose list sizes become the unpaid and unshipped badges. A userId of -1 means logged
 * out. logout() writes that value both to MyApp and to the shared preferences, and isLogin() gates
 * every order, address, point and account action on it, showing a toast instead of proceeding.
 * Login and contact-binding screens are started for a result so their outcome can update the
 * panel. Each AsyncNetRequest callback only records its outcome in handleResult and touches views
 * in refreshView.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.entity.Order;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest.ResponseCallback;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonCenterActivity extends Activity {
	/**
	 * Page size sent to the order list endpoint for the badge counts; since at most this many
	 * orders come back, a count equal to it is shown as 99+ instead of an exact number.
	 */
	public static final int MAX_ORDER_ITEMS = 100;
	/**
	 * Order states are passed to OrderListActivity as the state extra and also put in the badge
	 * URLs; the shipped, completed and all-orders buttons pass 3, 4 and 0 directly.
	 */
	public static final int STATE_UNPAY = 1;
	public static final int STATE_UNSHIP = 2;
	private Button btnLogin, btnUnPay, btnUnShip, btnShipped;
	private Button btnCompleted, btnAllOrder, btnRedpacket;
	private RelativeLayout rlLoginView, rlUnPay, rlUnShip;
	private Button btnDeliveryAddress;
	private Button btnModifyPw, btnLogout, btnCustomService;
	private TextView txtGrade, txtUserName;
	private TextView txvUnPayNum, txvUnShipNum, txtMyPoint;
	private TextView txtUpdateOther, txtUpdate, txtHasEmail, txtHasMobile;
	private Button btnModifyMobile, btnModifyEmail;
	private LinearLayout linearLogin;
	private RelativeLayout relUserInfo;
	/**
	 * Request codes that onActivityResult tells apart, together with MODIFY_EMAIL and
	 * MODIFY_MOBILE below, so all three must stay distinct.
	 */
	private final int LOGIN_ACTIVITY_CODE = 1;
	private MyApp myApp;
	/**
	 * True when the account is shown by its mobile number. showUserInfo sets it, and the two
	 * update links read it to decide which one opens the mobile screen and which the email screen.
	 */
	boolean isMobile = true;
	private final int MODIFY_EMAIL = 2;
	private final int MODIFY_MOBILE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_center);
		// Login state and profile fields live on the MyApp instance, where other screens can read
		// and set them.
		myApp = (MyApp) getApplication();
		initView();
		setListener();
	}

	private void initView() {
		linearLogin = (LinearLayout) findViewById(R.id.linear_login);
		rlLoginView = (RelativeLayout) findViewById(R.id.rl_login_view);
		btnLogin = (Button) findViewById(R.id.btn_login);
		relUserInfo = (RelativeLayout) findViewById(R.id.rel_user_info);
		txtUserName = (TextView) findViewById(R.id.txt_user_name);
		txtGrade = (TextView) findViewById(R.id.txt_grade);
		txtUpdate = (TextView) findViewById(R.id.txt_update);
		txtUpdateOther = (TextView) findViewById(R.id.txt_update_other);
		btnUnPay = (Button) findViewById(R.id.btn_unPay);
		btnUnShip = (Button) findViewById(R.id.btn_unShip);
		rlUnPay = (RelativeLayout) findViewById(R.id.rl_unPay);
		rlUnShip = (RelativeLayout) findViewById(R.id.rl_unShip);
		btnShipped = (Button) findViewById(R.id.btn_shipped);
		btnCompleted = (Button) findViewById(R.id.btn_completed);
		btnAllOrder = (Button) findViewById(R.id.btn_all_order);
		btnRedpacket = (Button) findViewById(R.id.btn_readpacket);
		txtMyPoint = (TextView) findViewById(R.id.txt_my_point);
		btnDeliveryAddress = (Button) findViewById(R.id.btn_delivery_address);
		btnModifyMobile = (Button) findViewById(R.id.btn_mobile);
		btnModifyEmail = (Button) findViewById(R.id.btn_email);
		btnModifyPw = (Button) findViewById(R.id.btn_pw);
		btnCustomService = (Button) findViewById(R.id.btn_online_customer_service);
		btnLogout = (Button) findViewById(R.id.btn_logout);
		txtHasEmail = (TextView) findViewById(R.id.txt_has_email);
		txtHasMobile = (TextView) findViewById(R.id.txt_has_mobile);
		txvUnPayNum = (TextView) findViewById(R.id.txv_unpay_num);
		txvUnShipNum = (TextView) findViewById(R.id.txv_unship_num);
	}

	private void setListener() {
		// txtUpdate acts on the contact used as the user name, and txtUpdateOther on the other
		// contact.
		txtUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMobile) {
					turnToModifyMobile();
				} else {
					turnToModifyEmail();
				}
			}
		});
		txtUpdateOther.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMobile) {
					turnToModifyEmail();
				} else {
					turnToModifyMobile();
				}

			}
		});
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonCenterActivity.this,
						LoginActivity.class);
				// Started for a result so that onActivityResult can show the panel as soon as
				// login returns RESULT_OK.
				startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
			}
		});
		rlUnPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToOrderList(STATE_UNPAY);
			}
		});
		rlUnShip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToOrderList(STATE_UNSHIP);

			}
		});
		btnUnPay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToOrderList(STATE_UNPAY);
			}
		});
		btnUnShip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToOrderList(STATE_UNSHIP);

			}
		});
		btnShipped.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToOrderList(3);
			}
		});
		btnCompleted.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToOrderList(4);

			}
		});
		btnAllOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// State 0 opens the full order list.
				turnToOrderList(0);
			}
		});
		btnDeliveryAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					Intent intent = new Intent(PersonCenterActivity.this,
							AddressManageActivity.class);
					startActivity(intent);
				}
			}
		});
		btnRedpacket.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					Intent intent = new Intent(PersonCenterActivity.this,
							RedpacketListActivity.class);
					startActivity(intent);
				}
			}
		});
		txtMyPoint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					startActivity(new Intent(PersonCenterActivity.this, PointActivity.class));
				}
			}
		});
		btnModifyMobile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToModifyMobile();

			}
		});
		btnModifyEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToModifyEmail();
			}
		});
		btnModifyPw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					Intent intent = new Intent(PersonCenterActivity.this,
							ModifyPwActivity.class);
					startActivity(intent);
				}
			}
		});
		btnCustomService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL dials directly instead of opening the dialer, so it needs the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + "4000000000"));
				startActivity(intent);

			}
		});
		btnLogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PersonCenterActivity.this.showLogoutDialog();
			}
		});
	}

	/**
	 * Runs on first show and on every return to this screen, so the panel and badges are rebuilt
	 * each time. After a started activity returns, onActivityResult runs first and this reload
	 * follows.
	 */
	protected void onResume() {
		super.onResume();

		initUserInfo();
	}

	private void turnToModifyMobile() {
		if (isLogin()) {
			Intent intent = new Intent(PersonCenterActivity.this,
					ModifyMobileActivity.class);
			startActivityForResult(intent, MODIFY_MOBILE);
		}
	}

	private void turnToModifyEmail() {
		if (isLogin()) {
			Intent intent = new Intent(PersonCenterActivity.this,
					ModifyEmailActivity.class);
			startActivityForResult(intent, MODIFY_EMAIL);
		}
	}

	private void turnToOrderList(int state) {
		if (isLogin()) {
			Intent intent = new Intent(PersonCenterActivity.this,
					OrderListActivity.class);
			intent.putExtra("state", state);
			startActivity(intent);
		}
	}

	private void showLogoutDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Logout happens only from the positive button; the negative button has no listener and
		// simply closes the dialog.
		dialog.setMessage("确认退出登录?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				}).setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * Restores the logged-out layout and clears the binding labels, then sets userId to -1 both in
	 * memory and in the preferences, so later launches and every isLogin() check see the user as
	 * logged out. The other MyApp profile fields are left unchanged.
	 */
	private void logout() {
		btnLogout.setVisibility(View.INVISIBLE);
		relUserInfo.setVisibility(View.INVISIBLE);
		linearLogin.setVisibility(View.VISIBLE);
		rlLoginView.setVisibility(View.VISIBLE);
		txtHasMobile.setText("");
		txtHasEmail.setText("");
		myApp.userId = -1;
		SharedPreferences sp = this.getSharedPreferences("cn.qdpjzjs",
				MODE_PRIVATE);
		sp.edit().putInt("userId", -1).commit();
	}

	/**
	 * Returns false and shows a toast when userId is -1; callers then do nothing further.
	 */
	private boolean isLogin() {
		boolean isLogin;
		if (myApp.userId == -1) {
			DisplayUtil.showToast(PersonCenterActivity.this, "尚未登录");
			isLogin = false;
		} else {
			isLogin = true;
		}
		return isLogin;
	}

	/**
	 * When logged out, only the login views are shown and no request is sent.
	 */
	private void initUserInfo() {
		if (myApp.userId == -1) {
			linearLogin.setVisibility(View.VISIBLE);
			rlLoginView.setVisibility(View.VISIBLE);
		} else {
			loadUserInfo();
		}
	}

	private void loadUserInfo() {
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl("http://m.shop.example/user/person");
		asyncRequest
				.sendRequest(null, new ResponseCallback() {
					boolean isSuccess = false;
					@Override
					public void handleResult(String result) {
						// A reply counts as an error only when it contains both error and code.
						// For example, a body with code but no error is taken as the profile and
						// parsed.
						if (!result.contains("error")
								|| !result.contains("code")) {

							isSuccess = true;
							generateUserInfo(result);
						} else {
							isSuccess = false;
						}

					}

					@Override
					public void requestFail() {
						hideOrderNums();
					}

					@Override
					public void refreshView() {
						// A parsed error reply logs the user out, resetting userId to -1 in memory
						// and in the preferences, while requestFail only hides the badges and
						// leaves the login in place.
						if (isSuccess) {
							showUserInfo();
							showOrderNums();
						} else{
							logout();
							hideOrderNums();
						}
					}
				});
	}

	private void generateUserInfo(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// optInt and optString fall back to 0 and the empty string for missing keys, so a
			// reply without userId sets userId to 0, which isLogin treats as logged in.
			myApp.userId = json.optInt("userId");
			myApp.point = json.optInt("credit");
			myApp.grade = json.optString("levelName");
			myApp.email = json.optString("email");
			myApp.mobile = json.optString("mobile");
			myApp.password = json.optString("password");
		} catch (JSONException e) {
			e.printStackTrace();
			// 返回的不是用户信息时按请求失败处理, 保留登录
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Picks the display name: the mobile number when it is non-empty, otherwise the email. With a
	 * mobile number present, the email row reads as bound or txtUpdateOther offers to bind one.
	 * Without a mobile number, the email is shown as bound and txtUpdateOther offers mobile
	 * binding.
	 */
	private void showUserInfo() {
		linearLogin.setVisibility(View.INVISIBLE);
		rlLoginView.setVisibility(View.GONE);
		btnLogout.setVisibility(View.VISIBLE);
		relUserInfo.setVisibility(View.VISIBLE);
		txtGrade.setText(myApp.grade);
		// equals is called on myApp.mobile, so it must be non-null; values that came through
		// optString are never null.
		if (!myApp.mobile.equals("")) {
			isMobile = true;
			txtUserName.setText(myApp.mobile);
			txtHasMobile.setText("已绑定");
			if (!myApp.email.equals("")) {
				txtHasEmail.setText("已绑定");
				txtUpdateOther.setVisibility(View.INVISIBLE);
			} else {
				txtUpdateOther.setVisibility(View.VISIBLE);
				txtHasEmail.setText("未绑定");
				txtUpdateOther.setText("绑定邮箱");
			}
		} else {
			isMobile = false;
			txtUserName.setText(myApp.email);
			txtHasMobile.setText("未绑定");
			txtHasEmail.setText("已绑定");
			txtUpdateOther.setVisibility(View.VISIBLE);
			txtUpdateOther.setText("绑定手机");
		}
	}

	protected void hideOrderNums() {
		txvUnPayNum.setVisibility(View.INVISIBLE);
		txvUnShipNum.setVisibility(View.INVISIBLE);
	}
	/**
	 * Sends two independent requests; each badge updates when its own reply arrives, in either
	 * order.
	 */
	private void showOrderNums() {
		showUnPaiedOrderCount();
		showUnShippedOrderCount();
	}

	private void showUnShippedOrderCount() {
		// maxId=0 with count MAX_ORDER_ITEMS asks for the first batch only; only the size of the
		// returned list is used.
		String url = "http://m.shop.example/order/list_by_maxid?state=" + STATE_UNSHIP + "&maxId=0&count=" + MAX_ORDER_ITEMS;
		AsyncNetRequest request = new AsyncNetRequest(this);
		request.setUrl(url);
		request.sendRequest(null, new ResponseCallback() {
			// Stays 0 unless a reply is parsed, so a failed request or an error reply leaves the
			// badge hidden.
			int count = 0;
			@Override
			public void requestFail() {
			}

			@Override
			public void refreshView() {
				if (count <= 0) {
					txvUnShipNum.setVisibility(View.INVISIBLE);
				} else {
					txvUnShipNum.setVisibility(View.VISIBLE);
					// For example, 5 orders shows 5, while 100 orders, the most one request
					// returns, shows 99+.
					if(count < MAX_ORDER_ITEMS){
						txvUnShipNum.setText(count + "");
					}else{
						txvUnShipNum.setText("99+");
					}
				}
			}

			@Override
			public void handleResult(String result) {
				// Uses the same both-words error test as the profile request.
				if (!result.contains("error") || !result.contains("code")) {
					List<Order> orderList = CreateData.getOrderList(result);
					count = orderList.size();
				}
			}
		});

	}

	/**
	 * Works like showUnShippedOrderCount, but for STATE_UNPAY and the unpaid badge.
	 */
	private void showUnPaiedOrderCount() {
		String url = "http://m.shop.example/order/list_by_maxid?state=" + STATE_UNPAY + "&maxId=0&count=" + MAX_ORDER_ITEMS;
		AsyncNetRequest request = new AsyncNetRequest(this);
		request.setUrl(url);
		request.sendRequest(null, new ResponseCallback() {
			int count = 0;
			@Override
			public void requestFail() {
			}

			@Override
			public void refreshView() {
				if (count <= 0) {
					txvUnPayNum.setVisibility(View.INVISIBLE);
				} else {
					txvUnPayNum.setVisibility(View.VISIBLE);
					if(count < MAX_ORDER_ITEMS){
						txvUnPayNum.setText(count + "");
					}else{
						txvUnPayNum.setText("99+");
					}
				}
			}

			@Override
			public void handleResult(String result) {
				if (!result.contains("error") || !result.contains("code")) {
					List<Order> orderList = CreateData.getOrderList(result);
					count = orderList.size();
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A successful login shows the panel from the MyApp fields at once; onResume runs after
		// this and fetches the profile again.
		if (requestCode == LOGIN_ACTIVITY_CODE) {
			if (resultCode == RESULT_OK) {
				showUserInfo();

			}
		} else if (requestCode == MODIFY_EMAIL) {
			if (resultCode == RESULT_OK) {
				// Only the label changes here; the following onResume reload brings the new
				// contact into MyApp.
				txtHasEmail.setText("已绑定");
			}
		} else if (requestCode == MODIFY_MOBILE) {
			if (resultCode == RESULT_OK) {
				txtHasMobile.setText("已绑定");
			}
		}

	}
	
	/**
	 * The back key returns false without reaching super.onKeyDown, so the base class back handling
	 * that starts there is skipped on this screen; all other keys go to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 	   if(keyCode==KeyEvent.KEYCODE_BACK){
 			return false;
 		}
 		return super.onKeyDown(keyCode, event);
 	}
}
