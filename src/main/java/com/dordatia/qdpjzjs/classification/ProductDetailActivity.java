/*
 * Shows the detail screen for one product: a swipeable photo gallery, two tabs (basic info and
 * detail), and cart and share buttons. onCreate reads productId, fills the cart badge, wires the
 * listeners and places the tab cursor, then loadData fetches the product asynchronously. Once the
 * request's refreshView sees a parsed product, adapterView builds the tab views and photo pages.
 * At the same time, loadProductImage saves the main image on a background thread so that showShare
 * can attach its path. The photos and the detail tab load their images lazily, the first time each
 * is shown.
 */
package com.dordatia.qdpjzjs.classification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.adapter.ViewPagerAdapter;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.http.NetImg;
import com.dordatia.qdpjzjs.common.util.AnimationHandler;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivity extends Activity {

	private RadioGroup radioGroup;
	private ImageView imgCursor;
	private LinearLayout layoutContent;
	private ViewPager vPagerPhotoes;
	private List<View> contentViews = new ArrayList<View>();
	private int cursorWidth;
	private int cartCount;
	/**
	 * Cursor x where the last move ended; the next animation starts from here.
	 */
	private int startLocation;
	private int radioBtnWidth;
	private int offset;
	private Button btnBack, btnCart, btnShare;
	public Button btnBuyImmed, btnPutToCart;
	private TextView txtPhotoesCount, txtCartCount;
	private MyApp myApp;
	private AsyncNetRequest asyncRequest;
	private Product product;
	private DetailViewHandler detailViewHandler;
	private ViewPagerAdapter photoPagerAdapter;
	private List<View> photoViews;
	private List<PhotosViewHandler> photosHandlers;
	/**
	 * Number of photo pages, used in the n/total counter; it stays 0 until adapterView runs.
	 */
	private int photosQuantity = 0;
	private int productId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);

		// Is -1 if the intent lacks productId; the value goes straight into the request and share
		// URLs.
		productId = this.getIntent().getIntExtra("productId", -1);
		myApp = (MyApp) this.getApplication();
		initView();
		setCartCountPostion();
		setListener();
		initAnimation();
		loadData();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		vPagerPhotoes = (ViewPager) findViewById(R.id.view_pager_photoes);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		imgCursor = (ImageView) findViewById(R.id.img_cursor);
		layoutContent = (LinearLayout) findViewById(R.id.layout_content);
		btnBack = (Button) findViewById(R.id.btn_back);
		txtPhotoesCount = (TextView) findViewById(R.id.txt_photoes_count);
		btnCart = (Button) findViewById(R.id.btn_cart);
		txtCartCount = (TextView) findViewById(R.id.txt_cartCount);
		btnShare = (Button) findViewById(R.id.btn_share);
		btnBuyImmed = (Button) findViewById(R.id.btn_buy_immediately);
		btnPutToCart = (Button) findViewById(R.id.btn_put_to_cart);
	}

	/**
	 * 设置购物车数量文本框位置
	 */
	private void setCartCountPostion() {
		int width = DisplayUtil.getImgSize(this, R.drawable.type_cart_count, 1);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtCartCount
				.getLayoutParams();
		// Negative top and right margins of half the badge image width shift the badge over the
		// cart button's top-right corner.
		lp.setMargins(lp.leftMargin, -width / 2, -width / 2, lp.bottomMargin);
		txtCartCount.setLayoutParams(lp);

		// The badge starts at the total item count stored for the current user.
		CartDao cartDao = new CartDao(this);
		cartCount = cartDao.getProductTotalNum(myApp.userId);
		txtCartCount.setText(String.valueOf(cartCount));
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_basic:
					tabChange(0);
					break;
				case R.id.radio_detail:
					tabChange(1);
					break;
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProductDetailActivity.this.finish();
			}
		});
		vPagerPhotoes.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int curIndex) {
				// photosHandlers is only assigned in adapterView, so this listener relies on the
				// pager having no pages before then. Each photo is fetched once, on its first
				// view.
				if (!photosHandlers.get(curIndex).isLoaded()) {
					photosHandlers.get(curIndex).loadImg();
				}
				// The counter is 1-based: selecting page index 2 of 5 shows 3/5.
				txtPhotoesCount.setText((curIndex + 1) + "/" + photosQuantity);
			}
		});
		btnCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCart();
			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare();
			}
		});
	}

	/**
	 * 跳转到购物车
	 */
	public void goToCart() {
		Intent intent = new Intent(this, CartActivity.class);
		this.startActivity(intent);
	}

	/**
	 * TAB页切换事件处理
	 * 
	 * @param index
	 *            页数
	 */
	private void tabChange(int index) {
		moveCursor(index);
		// contentViews is filled by adapterView; until then it is empty and a tab change only
		// moves the cursor. Index 0 needs one view and index 1 needs two.
		if (contentViews.size() >= index + 1) {
			layoutContent.removeAllViews();
			if (index == 0) {
				layoutContent.addView(contentViews.get(index));
			} else if (index == 1) {
				layoutContent.addView(contentViews.get(index));
				// The detail tab's product images are fetched only the first time the tab is
				// shown.
				if (!detailViewHandler.isLoaded()) {
					detailViewHandler.loadProdutImg();
				}
			}
		}
	}

	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		cursorWidth = DisplayUtil.getImgSize(this, R.drawable.type_cursor, 1);
		// The tabs share the screen width evenly. With two tabs on a 720 px screen, each is 360 px
		// wide, and a 40 px cursor is offset by 160.
		radioBtnWidth = myApp.screenWidth / radioGroup.getChildCount();
		offset = (radioBtnWidth - cursorWidth) / 2;

		this.moveCursor(0);
	}

	/**
	 * 移动游标
	 * 
	 * @param index
	 *            页号
	 */
	private void moveCursor(int index) {
		AnimationHandler.moveFrontBg(imgCursor, startLocation, radioBtnWidth
				* index + offset, 0, 0);
		// With those numbers, tab 1 sits at 360 + 160 = 520 px.
		startLocation = radioBtnWidth * index + offset;
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl("http://m.shop.example/product/detail/" + productId);
		// handleResult parses the response into product. refreshView runs after it and builds the
		// UI only when parsing produced a product.
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			@Override
			public void requestFail() {
			}

			@Override
			public void handleResult(String result) {
				product = CreateData.createProduct(result);
			}

			@Override
			public void refreshView() {
				if (product != null) {
					loadProductImage();
					adapterView();
				}
			}

		});
	}

	/** ShareSDK分享图片 */
	private volatile String productImagePath = "";

	/**
	 * 获取商品图
	 */
	private void loadProductImage() {
		final String imgUrl = product.getImgUrl();
		// Downloading and saving run off the main thread. The resulting path goes into the
		// volatile productImagePath, so showShare, on the UI thread, sees it once it is set. Until
		// then, or if any step throws, sharing uses the field's initial value.
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] imgBytes = NetImg.getImage(imgUrl);
					int height = DisplayUtil.dip2px(
							getApplicationContext(), 200);
					// The image is scaled to a height of 200 dp, in pixels, before saving.
					Bitmap bmp = DisplayUtil.getBitmap(imgBytes, 0, height);
					NetImg.saveToSdCard(imgUrl, bmp);
					// The saved file is named after the last URL path segment; a URL ending in
					// /a/b.jpg gives b.jpg under Global.PIC_PATH.
					String bitmapName = imgUrl.substring(imgUrl
							.lastIndexOf("/") + 1);
					productImagePath = Global.PIC_PATH + bitmapName;
					Log.e("productImagePath", productImagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 显示数据
	 */
	private void adapterView() {
		// Tab 0 (basic info) is shown at once; the detail view is built here but only attached by
		// tabChange(1).
		BasicInfoViewHandler basicInfo = new BasicInfoViewHandler(this, product);
		contentViews.add(basicInfo.getBasicInfoView());
		layoutContent.addView(contentViews.get(0));
		detailViewHandler = new DetailViewHandler(this, product);
		contentViews.add(detailViewHandler.initView());

		photoPagerAdapter = new ViewPagerAdapter();
		photoViews = new ArrayList<View>();
		photosHandlers = new ArrayList<PhotosViewHandler>();

		// One page and one handler per photo URL, kept at matching indices so onPageSelected can
		// find the handler for a page.
		for (String imgUrl : product.getPhotos()) {
			PhotosViewHandler handler = new PhotosViewHandler(this, imgUrl);
			photosHandlers.add(handler);
			photoViews.add(handler.initView());
		}

		photoPagerAdapter.setPageView(photoViews);
		vPagerPhotoes.setAdapter(photoPagerAdapter);

		// Only the first photo loads now; the others load when swiped to.
		if (photosHandlers.size() > 0) {
			photosHandlers.get(0).loadImg();// 加载第一页图片
		}
		photosQuantity = photoViews.size();
		txtPhotoesCount.setText("1/" + photosQuantity);
	}

	/**
	 * 商品数量累加
	 */
	public void addCartCount(int count) {
		// Adds count to the running total and shows the raw number.
		cartCount += count;
		txtCartCount.setText(String.valueOf(cartCount));
	}

	/**
	 * 调用分享插件
	 */
	private void showShare() {
		// Sharing does nothing until the product has loaded. The image path may still hold its
		// initial value if the background save has not finished.
		if (product != null) {
			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();
			oks.disableSSOWhenAuthorize();
			// 分享时Notification的图标和文字
			oks.setNotification(R.drawable.ic_launcher,
					getString(R.string.app_name));
			// 分享的标题
			oks.setTitle(this.getString(R.string.app_name));
			// 分享的标题链接
			oks.setTitleUrl("http://m.shop.example");
			// 分享文本
			oks.setText(this.product.getName());
			// 商品图片
			oks.setImagePath(productImagePath);
			// 商品链接
			oks.setUrl("http://m.shop.example/product/" + productId);

			oks.setComment("快来买啤酒呀");// 分享的评论
			// 分享此内容的网站名称
			oks.setSite(this.getString(R.string.app_name));
			// 分享此内容的网站地址
			oks.setSiteUrl("http://m.shop.example");
			// 启动分享GUI
			oks.show(this);
		}
	}
}
