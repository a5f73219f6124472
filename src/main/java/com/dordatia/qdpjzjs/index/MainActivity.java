/*
 * Builds the app's main screen as a TabActivity with four child-activity tabs, switched by a
 * RadioGroup rather than the TabHost's own indicators. A separate cart image opens CartActivity
 * for a result. At creation it stores screen size and the saved user id and point on the shared
 * MyApp, then binds views and places the cart icon. After that it adds the tabs, wires the
 * listeners and starts a version check. lastPosition remembers the last real tab so that returning
 * from the cart can re-check that radio button. onResume refreshes the cart count badge every time
 * the screen comes back.
 */
package com.dordatia.qdpjzjs.index;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.classification.TypeActivity;
import com.dordatia.qdpjzjs.common.UpdateVersion;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.http.Session;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.dailywine.TodayBeerActivity;
import com.dordatia.qdpjzjs.home.HomeActivity;
import com.dordatia.qdpjzjs.personal.PersonCenterActivity;

public class MainActivity extends TabActivity {

	private TabHost tabHost;
	private RadioGroup radioGroup;
	private View viewCart;
	private TextView txtCartCount;
	private MyApp myApp;
	
	/**
	 * Index of the last tab chosen, 0 to 3; it is also used as a child index into radioGroup when
	 * restoring the selection.
	 */
	private int lastPosition;
	/**
	 * Request code that lets onActivityResult recognise the return from CartActivity.
	 */
	private final int CART_ACTIVITY_CODE = 4;
	/**
	 * While false, check changes in radioGroup do not switch tabs.
	 */
	private boolean raodioEnable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
        
		setMyAppValue();
		initView();
		tabHost.addTab(tabHost.newTabSpec("DailyDrunk").setIndicator("DailyDrunk")
		 		.setContent(new Intent(this, HomeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("ProdtType").setIndicator("ProdtType")
		 		.setContent(new Intent(this, TypeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("TodayBeer").setIndicator("TodayBeer")
		 		.setContent(new Intent(this, TodayBeerActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("PersonCenter").setIndicator("PersonCenter")
		 		.setContent(new Intent(this, PersonCenterActivity.class)));
		// These tags must match the ones switchTab uses, or setCurrentTabByTag will not find the
		// tab.
		tabHost.setCurrentTabByTag("DailyDrunk");
		
		setViewListener();
		updateVersion();
	}

	private void setMyAppValue() {
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		myApp = (MyApp) getApplication();
		myApp.screenWidth = dm.widthPixels;
        myApp.screenHeight = dm.heightPixels;
       
        // Session cookies are restored only when a stored userId other than the default -1 exists.
        SharedPreferences sp = getSharedPreferences("cn.qdpjzjs", MODE_PRIVATE);
        myApp.userId = sp.getInt("userId", -1);
        myApp.point = sp.getInt("point", 0);
        if(myApp.userId != -1) {
        	Session.initCookieStore(this);
        }
	}

	private void initView() {
		tabHost = this.getTabHost();
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		viewCart = findViewById(R.id.img_cart);
		txtCartCount = (TextView) findViewById(R.id.txt_cartCount);
		setCartPosition();
	}

	/**
	 * 计算购物车view的位置
	 *
	 */
	private void setCartPosition() {
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// 获取日常小酌logo图片宽度
		int rbtLogoW = DisplayUtil.getImgSize(this,
				R.drawable.main_daily_drunk_checked, 1);
		// 计算购物车的右边距
		int fifthRbtW = screenWidth / 5
				+ (screenWidth / 5 - rbtLogoW) / 2;
		int imgCartW = DisplayUtil.getImgSize(this,
				R.drawable.main_shopping_cart, 1);
		// Integer arithmetic throughout. For example, a width of 1080 with a 100 px logo gives
		// fifthRbtW 216 + 58 = 274; with a 60 px cart image the right margin is (274 - 60) / 2 =
		// 107.
		int marginRight = (fifthRbtW - imgCartW) / 2;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewCart
				.getLayoutParams();
		lp.rightMargin = marginRight;
		viewCart.setLayoutParams(lp);
	}

	private void setViewListener() {

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The flag lets code clear the selection without opening a tab.
				if (raodioEnable) {
					switchTab(checkedId);
				}
			}
		});
		viewCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clear the radio selection without triggering a tab switch
				raodioEnable = false;
				// clearCheck notifies the listener with -1; the flag keeps that call from reaching
				// switchTab.
				radioGroup.clearCheck();
				raodioEnable = true;
				// Passes the image's own id, which switchTab handles the same way as the cart
				// radio button.
				switchTab(v.getId());
			}
		});
	}

	private void switchTab(int checkedId) {
		
		switch (checkedId) {
		case R.id.radio_daily:
			lastPosition = 0;
			tabHost.setCurrentTabByTag("DailyDrunk");
			break;
		case R.id.radio_type:
			lastPosition = 1;
			tabHost.setCurrentTabByTag("ProdtType");
			break;
		case R.id.radio_today:
			lastPosition = 2;
			tabHost.setCurrentTabByTag("TodayBeer");
			break;
		case R.id.radio_my:
			lastPosition = 3;
			tabHost.setCurrentTabByTag("PersonCenter");
			break;
		// The cart cases leave lastPosition unchanged so the previous tab can be restored when the
		// cart closes.
		case R.id.radio_cart:
		case R.id.img_cart:
			Intent intent = new Intent(this, CartActivity.class);
			startActivityForResult(intent, CART_ACTIVITY_CODE);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The count is recomputed on every resume, including after CartActivity returns, so
		// changes made in the cart show in the badge.
		CartDao cartDao = new CartDao(this);
		int cartCount = cartDao.getProductTotalNum(myApp.userId);
		txtCartCount.setText(cartCount+"");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The previous tab's button is re-checked whatever resultCode is; because raodioEnable is
		// true again, the listener then switches tabHost back to that tab.
		if(requestCode == CART_ACTIVITY_CODE) {
			((RadioButton)radioGroup.getChildAt(lastPosition)).setChecked(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this new intent; the screen is then forced
		// to the fourth tab and its radio button.
		setIntent(intent);
		((RadioButton)radioGroup.getChildAt(3)).setChecked(true);
		tabHost.setCurrentTabByTag("PersonCenter");
		
		// Keeps lastPosition in step so a later cart visit returns to this tab.
		lastPosition = 3;
	}
	
	private void updateVersion() {
		UpdateVersion updateVersion = new UpdateVersion(this);
		updateVersion.loadSerVer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key opens a confirmation dialog instead; returning true consumes the event, so
		// the activity finishes only from the positive button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			new AlertDialog.Builder(this)
			.setTitle("确定退出？")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							finish();
						}
					})
			.setNegativeButton("取消", null)
			.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
