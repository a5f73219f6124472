/*
 * Builds the home screen from two server lists: a carousel of entries for the ViewPager, and
 * product sectors rendered in code as titled tables with two products per row. Tapping a product
 * opens the detail screen. The screen also runs a red-packet scan flow, in which the scan button
 * opens CaptureActivity. A result with the expected prefix becomes a request URL, and the response
 * either opens RedpacketActivity or, for error code 3001, sends the user to LoginActivity. The
 * request codes link these steps, because a successful login result starts a new scan.
 */
package com.dordatia.qdpjzjs.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.entity.ErrorResponse;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.SuccessResponseForRedpacket;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.common.util.ToastUtil;
import com.dordatia.qdpjzjs.home.adapter.HomeCarouselAdapter;
import com.dordatia.qdpjzjs.home.entity.Sector;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.zxing.barcode.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class HomeActivity extends Activity {
	
	/**
	 * Request codes that onActivityResult matches to tell a returning scan from a returning login.
	 */
	private static final int REDPACKET_REQUEST_SCAN = 0;
	private static final int REDPACKET_REQUEST_LOGIN = 1;
	
	private List<Sector> sectors = null;
	private List<String> carousels = null;
	private TextView txvRedpacketScan;
	private LinearLayout llSectorContent;
	private ViewPager vpCarouselContent;
	/**
	 * Overwritten by every request, so it only refers to the most recently started one.
	 */
	private AsyncNetRequest asyncNetRequest;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
		initListener();
		loadCarouselList();
		loadModelList();
	}

	private void loadCarouselList() {
		asyncNetRequest = new AsyncNetRequest(this);
		asyncNetRequest.setUrl("http://m.shop.example/slider");
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			@Override
			public void requestFail() {
				
			}
			@Override
			public void refreshView() {
				// 加载轮播图
				if(carousels.size() > 0){
					vpCarouselContent.setAdapter(new HomeCarouselAdapter(HomeActivity.this, carousels));
				}
			}
			@Override
			public void handleResult(String result) {
				carousels = JsonParser.parseCarousel(result);
			}
		});
	}
	
	private void loadModelList() {
		asyncNetRequest = new AsyncNetRequest(this);
		asyncNetRequest.setUrl("http://m.shop.example/get_plate");
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			@Override
			public void requestFail() {
				
			}
			@Override
			public void refreshView() {
				// 渲染商品列表
				inflateSectorView();
			}
			@Override
			public void handleResult(String result) {
				sectors = JsonParser.parseSector(result);
			}
		});
	}
	
	protected void inflateSectorView() {
		if(sectors != null && sectors.size() > 0){
			// Clears any earlier rendering so a repeated call replaces the sectors instead of
			// appending duplicates.
			llSectorContent.removeAllViews();
			for(int i=0; i<sectors.size() ;i++){
				// find data 
				Sector s = sectors.get(i);
				int itemNum = s.getListProduct().size();
				// each sector has one container.
				LinearLayout sectorContainer = createSectorContainer(s.getShowtitle());
				
				// each sector has one item container.
				TableLayout itemContainer = createItemContainer(itemNum);
				sectorContainer.addView(itemContainer);

				// Items are inflated first and then paired into rows, and the rows go into this
				// sector's table.
				List<View> itemViews = createItemViews(s.getListProduct());
				List<TableRow> itemRows = createItemRows(itemViews);
				for(int j=0;j<itemRows.size();j++){
					itemContainer.addView(itemRows.get(j));
				}
				// add sectorContainer to llSectorContent
				llSectorContent.addView(sectorContainer);
			}
			
		}
	}

	private List<TableRow> createItemRows(List<View> itemViews) {
		List<TableRow> itemRows = new ArrayList<TableRow>();
		
		// The index advances twice per pass, once inside get(index++) and once by the loop. For 5
		// views: views 0 and 1, then 2 and 3, then 4 alone before the break, giving 3 rows.
		for(int index = 0; index < itemViews.size(); index++){
			TableRow row = new TableRow(this);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			row.setLayoutParams(lp);
			row.setGravity(Gravity.CENTER_HORIZONTAL);
			row.setPadding(5, 5, 5, 5);
			// add two item to a row
			row.addView(itemViews.get(index++));
			// The row is added before its second view so an odd trailing item still gets its own
			// row.
			itemRows.add(row);
			if(index >= itemViews.size()){
				break;
			}
			row.addView(itemViews.get(index));
		}
		return itemRows;
	}

	private List<View> createItemViews(List<Product> listProduct) {
		LayoutInflater inflater = LayoutInflater.from(this);
		List<View> views = new ArrayList<View>();
		for(int i=0; i<listProduct.size(); i++){
			// find data
			final Product p = listProduct.get(i);
			LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.home_sector_product_item, null);
			// 设置价格
			TextView txvPrice = (TextView) itemView.findViewById(R.id.product_item_price);
			// Concatenating with "" converts the price to a String for setText.
			txvPrice.setText(""+p.getPrice());
			// 设置商品名
			TextView txvName = (TextView) itemView.findViewById(R.id.product_item_name);
			txvName.setText(p.getName());
			// 设置商品图片
			final ImageView imageView = (ImageView) itemView.findViewById(R.id.product_item_image);
		    // A new loader per item; the bitmap becomes the image's background only when its
		    // callback fires.
		    AsyncImageLoader loader = new AsyncImageLoader(this, 360, 360);
		    loader.loadBitmap(p.getImgUrl(), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					imageView.setBackgroundDrawable(new BitmapDrawable(imageBitmap));
				}
			});
		    
		    // Opens ProductDetailActivity with this item's id under "productId", the same extra
		    // key TodayBeerActivity uses.
		    itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
		    		intent.putExtra("productId", p.getId());
		    		intent.setClass(HomeActivity.this, ProductDetailActivity.class);
		    		startActivity(intent);
				}
			});
		    
			views.add(itemView);
		}
		return views;
	}

	private TableLayout createItemContainer(int itemNum) {
		TableLayout itemContainer = new TableLayout(this);
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemContainer.setLayoutParams(lp);
		itemContainer.setGravity(Gravity.CENTER);
		itemContainer.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
		return itemContainer;
	}

	/**
	 * 生成容器
	 * @param showtitle
	 * @return
	 */
	private LinearLayout createSectorContainer(String showtitle) {
		
		LinearLayout sectorContainer = new LinearLayout(this); 
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Ten-pixel top and bottom margins separate consecutive sectors.
		lp.setMargins(0, 10, 0, 10);
		sectorContainer.setLayoutParams(lp);
		sectorContainer.setOrientation(LinearLayout.VERTICAL);
		sectorContainer.setGravity(Gravity.CENTER);
		sectorContainer.setBackgroundResource(R.drawable.shape_rounded_rectangle_white);
		
		// Gray header strip with white text showing the sector title above its table.
		TextView title = new TextView(this);
		title.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Color.GRAY);
		title.setText(showtitle);
		sectorContainer.addView(title);
		return sectorContainer;
	}

	private void initView() {
		txvRedpacketScan = (TextView) findViewById(R.id.textview_scan);
		vpCarouselContent = (ViewPager) findViewById(R.id.home_viewpager);
		llSectorContent = (LinearLayout) findViewById(R.id.home_sector_content);
	}

	private void initListener() {
		txvRedpacketScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				 scanBarcode();
			}
		});
	}
	
	protected void scanBarcode() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), CaptureActivity.class);
		startActivityForResult(intent, REDPACKET_REQUEST_SCAN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 从登录activity返回了
		if (resultCode == RESULT_OK) {
			// A successful login goes straight back to scanning, so the user doesn't have to press
			// scan again.
			if(requestCode == REDPACKET_REQUEST_LOGIN){
				scanBarcode();
				return;
			}
			// 从扫码activity返回了
			if(requestCode == REDPACKET_REQUEST_SCAN){
				// The scanner returns its decoded text under the "result" extra.
				String message = data.getExtras().getString("result");
				boolean isValid = checkMessage(message);
				if(!isValid){
					ToastUtil.showToast(getApplicationContext(), "二维码不可用");
				}else{
					handleMessage(message);
				}
			}
		}
	}

	/**
	 * 具体处理红包码
	 * @param result
	 */
	private void handleMessage(String result) {
		// checkMessage has already confirmed the prefix, so this keeps only the code after it. For
		// example, a scan ending in "scan/ABC" gives params "ABC" and the URL
		// ".../red_packet/code/ABC?platfrom=3&lat=0&lng=0".
		String params = result.substring("http://m.shop.example/red_packet/code/scan/".length());
		String url = "http://m.shop.example/red_packet/code/" + params 
				+ "?platfrom=3&lat=0&lng=0"; 
		Log.i(getClass().getName(), url);
		// 提示用户
		progressDialog = ProgressDialog.show(this, null, "正在处理...");
		// Back can cancel the dialog, but a touch outside it can't.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// 请求网络，得到结果
		asyncNetRequest = new AsyncNetRequest(this);
		asyncNetRequest.setUrl(url);
		asyncNetRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			// Holds the body between handleResult and refreshView; the handleResult parameter
			// shadows it, hence this.result.
			String result;
			@Override
			public void handleResult(String result) {
				this.result =result;
			}
			@Override
			public void requestFail() {
				ToastUtil.showToast(getApplicationContext(), "请求失败");
				progressDialog.dismiss();
			}
			@Override
			public void refreshView() {
				// The dialog is dismissed before doLogics, so it is gone before the next screen
				// starts.
				progressDialog.dismiss();
				doLogics(result);
			}
		});
		
	}

	/**
	 * 具体业务逻辑：根据返回结果，跳转不同的页面，传不同的参数
	 * @param result
	 */
	protected void doLogics(String result) {
		// 根据错误码，显示不同界面
		if(result.indexOf("error") >= 0){
			handleError(result);
		}else{
			handleSuccess(result);
		}
	}

	/**
	 * 处理成功的请求, 页面中直接解析即可
	 */
	private void handleSuccess(String result) {
		SuccessResponseForRedpacket success = JsonParser.parseSuccessResponseForRedpacket(result);
		// If parsing yields null, nothing happens and no message is shown.
		if(success != null){
			Intent intent = new Intent();
			intent.putExtra("redpacket", success);
			intent.setClass(HomeActivity.this, RedpacketActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 处理错误的请求
	 * @param result
	 */
	private void handleError(String result) {
		ErrorResponse error = JsonParser.parseErrorResponseForRedpacket(result);
		// Both the error details and any red-packet data are parsed from the same body, and both
		// are passed on to RedpacketActivity.
		SuccessResponseForRedpacket redpacket = JsonParser.parseFromErrorCode(result);
		
		int err = error.getCode();
		// Code 3001 requires login; the login result then restarts the scan through
		// REDPACKET_REQUEST_LOGIN.
		if(err == 3001){
			ToastUtil.showToast(getApplicationContext(), "请先登录");
			// 需要登录
			turnToLoginActivity();
		}else{
			Intent intent = new Intent();
			intent.putExtra("error", error);
			intent.putExtra("redpacket", redpacket);
			intent.setClass(HomeActivity.this, RedpacketActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 跳转到登录页面
	 */
	private void turnToLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity.class);
		startActivityForResult(intent, REDPACKET_REQUEST_LOGIN);
	}

	private boolean checkMessage(String message) {
		boolean valid = false;
		// A null message or one without the red-packet scan prefix is rejected, and
		// onActivityResult shows a toast.
		if(message != null && message.startsWith("http://m.shop.example/red_packet/code/scan/")){
			valid = true;
		}
		return valid;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as unhandled without calling super, so the default back handling is
        // skipped here too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
             return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
