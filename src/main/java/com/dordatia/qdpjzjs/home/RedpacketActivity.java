/*
 * Shows the result of claiming a red packet from two Serializable extras of the launching Intent:
 * a success payload and an error. onCreate reads the extras, binds the views, attaches the buy
 * listener, then fills the views, in that order. For a type 2 packet, the first id in its
 * comma-separated product list is fetched asynchronously and parsed into product, and then that
 * product's image is loaded. The buy button opens that product's detail page once product is set,
 * and otherwise closes the activity. If an error extra is present, its code replaces the title and
 * may hide parts of the layout.
 */
package com.dordatia.qdpjzjs.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.entity.ErrorResponse;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.SuccessResponseForRedpacket;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;

public class RedpacketActivity extends Activity {

	private TextView txvTitle;
	private TextView txvType;
	private TextView txvMoney;
	private ImageView imvSpecial;
	
	private LinearLayout llInfoView;
	private LinearLayout llRedpacketInfo;
	private LinearLayout llTips;
	private Button btnBuy;
	private ImageView imvPacketOut;
	
	private SuccessResponseForRedpacket redpacket;
	private ErrorResponse error;
	
	private Product product;
	private AsyncImageLoader imageLoader;
		
	private AsyncNetRequest netRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpacket_result);
		// Extras must be read before inflateView, which branches on redpacket and error. initView
		// must come before initListener and inflateView because both use the bound view fields.
		retriveData();
		initView();
		initListener();
		inflateView();
	}
	
	private void initListener() {
		btnBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// product is only set after the detail request for a type 2 packet returns. So a
				// tap before that, after a failed request, or on any other packet type finishes
				// the activity instead of opening the detail page.
				if(product != null) {
					Intent intent = new Intent();
					intent.putExtra("productId", product.getId());
					intent.setClass(RedpacketActivity.this, ProductDetailActivity.class);
					startActivity(intent);
				}else {
					finish();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void inflateView() {
		
		// Without a success payload the packet info and tips areas become INVISIBLE rather than
		// GONE, so they keep their space in the layout.
		if(redpacket == null) {
			hideRedpackeInfoView();
		}else {
			String title = "";
			// Only type 2 gets the product-specific title and triggers a product lookup; every
			// other type value takes the else branch.
			if(redpacket.getType() == 2) {
				title += "恭喜您抢到了"+redpacket.getMoney()+"元专用红包";
				txvType.setText("专\n用\n型");
				// Only the first id is loaded, so "12,34" gives ["12","34"] and loads "12". A
				// non-empty string always yields at least one element, but "," splits to an empty
				// array, which the length check skips.
				String[] ids = redpacket.getProductIds().split(",");
				if(ids.length > 0) {
					String productId = ids[0];
					loadProduct(productId);
				}
				
			}else {
				title += "恭喜您抢到了"+redpacket.getMoney()+"元通用红包";
				txvType.setText("通\n用\n型");
			}
			txvTitle.setText(title);
			txvMoney.setText(redpacket.getMoney()+"元");
			showRedpackeInfoView();
		}
		// This is checked independently of redpacket, so when both extras are present the error
		// title replaces the success title set above.
		if(error != null) {
			String title = getErrorTitle();
			txvTitle.setText(title);
		}
	}

	/**
	 * Maps the error code to a title and adjusts the view visibility.
	 */
	private String getErrorTitle() {
		
		String title;
		// Codes 1601 to 1604 hide the info area and the buy button; 1603 and 1604 show the
		// packet-out image, while 1601 and 1602 hide it. 1605, 3001 and unknown codes change only
		// the title. It relies on initView having bound these views.
		switch (error.getCode()) {
		case 1601:
			title = "此二维码不可用哦~";
			llInfoView.setVisibility(View.INVISIBLE);
			btnBuy.setVisibility(View.INVISIBLE);
			imvPacketOut.setVisibility(View.INVISIBLE);
			break;
			
		case 1602:
			title = "此二维码未激活哦~";
			llInfoView.setVisibility(View.INVISIBLE);
			btnBuy.setVisibility(View.INVISIBLE);
			imvPacketOut.setVisibility(View.INVISIBLE);
			break;
			
		case 1603:
			title = "红包二维码已被抢空~";
			llInfoView.setVisibility(View.INVISIBLE);
			btnBuy.setVisibility(View.INVISIBLE);
			imvPacketOut.setVisibility(View.VISIBLE);
			break;
			
		case 1604:
			title = "此二维码已过期啦~";
			llInfoView.setVisibility(View.INVISIBLE);
			btnBuy.setVisibility(View.INVISIBLE);
			imvPacketOut.setVisibility(View.VISIBLE);
			break;
			
		case 1605:
			title = "此红包您已领取过哦~";
			break;
		case 3001:
			title = "用户没有登录哦~";
			break;
		default:
			title = "未知错误";
			break;
		}
		return title;
	}

	private void loadProduct(String productId) {

		// The response reaches handleResult, which parses it into product, and refreshView, which
		// loads the image only when product is non-null.
		netRequest = new AsyncNetRequest(this);
		netRequest.setUrl("http://m.shop.example/product/detail/"+productId);
		netRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			
			@Override
			public void requestFail() {
				
			}
			
			@Override
			public void refreshView() {
				if(product != null) {
					loadProductImage();
				}
			}
			
			@Override
			public void handleResult(String result) {
				product = CreateData.createProduct(result);
			}
		});
	}

	protected void loadProductImage() {
		
		imageLoader = new AsyncImageLoader(this, 100, 100);
		imageLoader.loadBitmap(product.getImgUrl(), new AsyncImageLoader.ImageCallback() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				// The bitmap is applied as the ImageView's background rather than its image
				// source; the one-argument BitmapDrawable constructor and setBackgroundDrawable
				// are deprecated, hence the suppression.
				BitmapDrawable drawable = new BitmapDrawable(imageBitmap);
				imvSpecial.setBackgroundDrawable(drawable);
			}
		});
	}

	private void showRedpackeInfoView() {
		llRedpacketInfo.setVisibility(View.VISIBLE);
		llTips.setVisibility(View.VISIBLE);
	}

	private void hideRedpackeInfoView() {
		llRedpacketInfo.setVisibility(View.INVISIBLE);
		llTips.setVisibility(View.INVISIBLE);
	}

	private void initView() {
		
		txvTitle = (TextView) findViewById(R.id.txv_result_title);
		txvType = (TextView) findViewById(R.id.txv_redpacket_type);
		txvMoney = (TextView) findViewById(R.id.txv_redpacket_money);
		imvSpecial = (ImageView) findViewById(R.id.imv_product_image);
		llRedpacketInfo = (LinearLayout) findViewById(R.id.ll_redpacket_info);
		llTips = (LinearLayout) findViewById(R.id.ll_tips);
		btnBuy = (Button) findViewById(R.id.btn_gobuy);
		imvPacketOut = (ImageView) findViewById(R.id.imv_redpacket_out);
		
		llInfoView = (LinearLayout) findViewById(R.id.ll_infoview);
	}

	private void retriveData() {
		
		Intent intent = getIntent();
		// getSerializableExtra returns null for a missing key, so either field may be null;
		// inflateView covers both null and non-null cases.
		redpacket = (SuccessResponseForRedpacket) intent.getSerializableExtra("redpacket");
		error = (ErrorResponse) intent.getSerializableExtra("error");
	}
}
