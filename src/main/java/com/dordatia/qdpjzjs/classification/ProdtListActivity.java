/*
 * Lists the products of one attribute category across four swipeable pages: newest, price, sales
 * volume and promotion. createData builds one ProductsViewHandler per page, each with its own sort
 * and promotion parameters, and a page fetches its data only the first time it is selected. A tap
 * on a radio button goes through radioChange, which moves the ViewPager. MyPageChangeListener then
 * loads that page, checks its button and calls switchModule, which slides the cursor and unchecks
 * the previous button. The order in onCreate matters: initView sets myApp and the views that
 * initAnimation and createData rely on.
 */
package com.dordatia.qdpjzjs.classification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.common.adapter.ViewPagerAdapter;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.util.AnimationHandler;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据属性分类查询商品列表
 * 
 */
public class ProdtListActivity extends Activity implements View.OnClickListener {

	/**
	 * Width of one tab, a quarter of the screen width; the cursor moves in steps of this size.
	 */
	private int radioBtnWidth;
	private int cursorWidht;
	private ImageView imgCursor;
	private TextView txtCartCount;
	private RadioButton radioBtnNewProdt;
	private RadioButton radioBtnPrice;
	private RadioButton radioBtnSaleVolume;
	private RadioButton radioBtnHot;
	private Button btnBack, btnCart;
	public ImageView moveImage;// 飞入购物车的图标
	private ViewPager viewPager;
	ViewPagerAdapter adapter;
	List<View> prodtsViews;
	ProductsViewHandler prodtsViewHandler;
	List<ProductsViewHandler> viewHandlers;
	private MyApp myApp;
	private int cartCount;
	/**
	 * Current x position of the cursor, kept so the next animation starts where the last one
	 * ended.
	 */
	private float startLocation;
	/**
	 * Horizontal inset that centres the cursor under a tab: (tab width - cursor width) / 2.
	 */
	private int offset;
	/** 属性ID */
	private int attrId;
	/**
	 * Index of the selected page. radioChange compares against it to detect a second tap on the
	 * price tab, and switchModule unchecks this index's button before updating it.
	 */
	private int lastIndex = 0;
	/** 价格排序 是否升序 */
	private boolean isAsc = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.type_prodt_list);

		// Is -1 when the intent carries no attrId; ProductsViewHandler then leaves attrId out of
		// its request URL.
		attrId = this.getIntent().getIntExtra("attrId", -1);

		initView();
		setListener();
		initAnimation();
		createData();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		myApp = (MyApp) this.getApplication();
		btnBack = (Button) findViewById(R.id.btn_back);
		radioBtnNewProdt = (RadioButton) findViewById(R.id.radio_new_prodt);
		radioBtnPrice = (RadioButton) findViewById(R.id.radio_price);
		radioBtnSaleVolume = (RadioButton) findViewById(R.id.radio_sale_volume);
		radioBtnHot = (RadioButton) findViewById(R.id.radio_hot);
		viewPager = (ViewPager) findViewById(R.id.view_pager_prodts);
		imgCursor = (ImageView) findViewById(R.id.img_cursor);
		btnCart = (Button) findViewById(R.id.btn_cart);
		txtCartCount = (TextView) findViewById(R.id.txt_cartCount);
		moveImage = (ImageView) findViewById(R.id.img_move);
		setCartCountPostion();
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		radioBtnNewProdt.setOnClickListener(this);
		radioBtnPrice.setOnClickListener(this);
		radioBtnSaleVolume.setOnClickListener(this);
		radioBtnHot.setOnClickListener(this);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		btnCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ProdtListActivity.this, CartActivity.class);
				ProdtListActivity.this.startActivity(intent);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProdtListActivity.this.finish();
			}
		});
	}

	/**
	 * 设置按钮未选中
	 * 
	 * @param index
	 */
	private void setRadioBtnUnCheck(int index) {
		LinearLayout layoutType = (LinearLayout) this
				.findViewById(R.id.layout_type);
		// Each child of layout_type is a LinearLayout whose first child is the RadioButton, so
		// index must be 0 to 3, in page order.
		LinearLayout layout = (LinearLayout) layoutType.getChildAt(index);
		((RadioButton) layout.getChildAt(0)).setChecked(false);
	}

	/**
	 * 价格排序图片转换
	 * 
	 * @return
	 */
	private Drawable getDrawable() {
		// Flips the sort direction before choosing the icon, so the icon and the next getSort(1)
		// both reflect the new direction; it must be called before getSort.
		isAsc = !isAsc;
		@SuppressWarnings("deprecation")
		Drawable drawable = this.getResources().getDrawable(
				isAsc ? R.drawable.type_rbt_price_asc
						: R.drawable.type_rbt_price_desc);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		cursorWidht = DisplayUtil.getImgSize(this, R.drawable.type_cursor, 1);
		// Assumes four equal tabs. For example, a 1080 px screen gives 270 px per tab, and a 60 px
		// cursor then gets an offset of 105.
		radioBtnWidth = myApp.screenWidth / 4;
		offset = (radioBtnWidth - cursorWidht) / 2;

		this.moveCursor(0);
	}

	/**
	 * 移动游标
	 * 
	 * @param index
	 */
	private void moveCursor(int index) {
		AnimationHandler.moveFrontBg(imgCursor, startLocation, radioBtnWidth
				* index + offset, 0, 0);
		// Cursor x for a tab is radioBtnWidth * index + offset; with the numbers above, tab 2
		// lands at 645.
		startLocation = radioBtnWidth * index + offset;
	}

	/**
	 * 设置购物车数量文本框位置
	 */
	private void setCartCountPostion() {
		int width = DisplayUtil.getImgSize(this, R.drawable.type_cart_count, 1);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtCartCount
				.getLayoutParams();
		// Negative top and right margins of half the badge image width pull the count badge up and
		// to the right, so it overlaps the cart button's corner.
		lp.setMargins(lp.leftMargin, -width / 2, -width / 2, lp.bottomMargin);
		txtCartCount.setLayoutParams(lp);
	}

	/**
	 * 购物车数量累加
	 */
	public void addCartCount() {
		cartCount++;
		// Counts above 99 show as 99+ so the text fits the badge.
		if (cartCount < 100) {
			txtCartCount.setText(String.valueOf(cartCount));
		} else {
			txtCartCount.setText("99+");
		}
	}

	/**
	 * 创建数据，包括ViewPager适配器
	 */
	private void createData() {
		int offset = DisplayUtil.dip2px(this, 20);
		int imgWidth = DisplayUtil.getImgSize(this,
				R.drawable.type_prodts_cart, 1);
		// Target point for the fly-to-cart animation: the cart icon, 20 dp (converted to pixels)
		// in from the right and bottom edges.
		int cartX = myApp.screenWidth - (offset + imgWidth);
		// 由于有一个状态栏
		int cartY = myApp.screenHeight
				- (offset + imgWidth + DisplayUtil.getStatusBarHeight(this));
		// 初始化购物车数量
		initCartData();

		adapter = new ViewPagerAdapter();
		prodtsViews = new ArrayList<>();
		viewHandlers = new ArrayList<>();
		// One handler per page, in tab order; getSort and getIsPromotion turn the page index into
		// that handler's request parameters.
		for (int i = 0; i < 4; i++) {
			ProductsViewHandler viewHandler = new ProductsViewHandler(this,
					cartX, cartY);
			viewHandler.setAttrId(attrId);
			viewHandler.setParams(getSort(i), getIsPromotion(i));
			viewHandlers.add(viewHandler);
			prodtsViews.add(viewHandler.getView());
		}

		adapter.setPageView(prodtsViews);
		viewPager.setAdapter(adapter);

		// Only the first page fetches now; the others load when onPageSelected first reaches them.
		this.loadProdtView(0);// 加载第一个视图
	}

	/**
	 * 初始化购物车数据
	 */
	private void initCartData() {
		CartDao cartDao = new CartDao(this);
		cartCount = cartDao.getProductTotalNum(myApp.userId);
		if (cartCount < 100) {
			txtCartCount.setText(String.valueOf(cartCount));
		} else {
			txtCartCount.setText("99+");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_new_prodt:
			this.radioChange(0);
			break;
		case R.id.radio_price:
			this.radioChange(1);
			break;
		case R.id.radio_sale_volume:
			this.radioChange(2);
			break;
		case R.id.radio_hot:
			this.radioChange(3);
			break;
		}
	}

	/**
	 * RadioGroup切换时的数据处理
	 * 
	 * @param index
	 */
	private void radioChange(int index) {
		// A second tap on the already selected price tab reverses the price order. getDrawable
		// flips isAsc, the handler's isShow flag is cleared, and its list is reset, so
		// loadProdtView fetches page 1 again with the new sort. This happens directly here rather
		// than through a page change.
		if (lastIndex == index && lastIndex == 1) {
			radioBtnPrice.setCompoundDrawables(getDrawable(), null, null, null);
			ProductsViewHandler handler = viewHandlers.get(index);
			handler.setIsShow(false);// 需重新加载列表页数据
			handler.setParams(getSort(index), -1);// 重新设置排序条件
			this.loadProdtView(1);
		}
		// For a tap on any other tab, this page change reaches MyPageChangeListener, which loads
		// and highlights the page.
		this.viewPager.setCurrentItem(index);
	}

	/**
	 * RadioButton按下时切换后期的处理
	 * 
	 * @param index
	 */
	private void switchModule(int index) {
		this.moveCursor(index);
		// Unchecks the previous tab before lastIndex is overwritten; swapping these two lines
		// would uncheck the new tab instead.
		this.setRadioBtnUnCheck(lastIndex);
		lastIndex = index;
	}

	/**
	 * 加载商品列表View
	 * 
	 * @param index
	 */
	private void loadProdtView(int index) {
		ProductsViewHandler viewHandler = viewHandlers.get(index);
		// The isShow flag stops a refetch: each page requests data once, until radioChange clears
		// the flag.
		if (!viewHandler.isShow()) {
			viewHandler.setIsShow(true);
			viewHandler.loadView();
		}
	}

	/**
	 * 获取 排序方式
	 * 
	 * @param index
	 * @return
	 */
	private int getSort(int index) {
		// Page 0 gives 1; page 1 gives 4 when ascending or 3 when descending; page 2 gives 5. Page
		// 3 keeps -1, which setParams sends as an empty sort.
		int sort = -1;
		switch (index) {
		case 0:// 最新商品
			sort = 1;
			break;
		case 1:// 价格排序
			sort = isAsc ? 4 : 3;
			break;
		case 2:// 销量排序
			sort = 5;
			break;
		}

		return sort;
	}

	/**
	 * 获取 HOT
	 * 
	 * @param index
	 * @return
	 */
	private int getIsPromotion(int index) {
		// Only the fourth page passes 1; -1 becomes an empty parameter in setParams.
		return index == 3 ? 1 : -1;
	}

	/**
	 * 页面切换监听器
	 * 
	 */
	public class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pageIndex) {
			// Fetches the page's data if it was not loaded yet, checks the matching radio button,
			// then moves the cursor through switchModule.
			loadProdtView(pageIndex);
			// 选中RadioButton
			final LinearLayout layoutType = (LinearLayout) findViewById(R.id.layout_type);
			LinearLayout layout = (LinearLayout) layoutType
					.getChildAt(pageIndex);
			((RadioButton) layout.getChildAt(0)).setChecked(true);

			switchModule(pageIndex);
		}

	}
}
