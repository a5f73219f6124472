/*
 * Shows the signed-in user's cart: onResume loads the saved rows through CartDao, createData
 * fetches the matching products over the network, and the response fills each Cart with stock,
 * name, image, price, point and price gap. refreshView then runs check, which drops rows that are
 * out of stock or have no product and also deletes them from the database, before binding the
 * adapter and totalling. Row clicks, the select-all box and deletion change the selected flags in
 * memory and in CartDao. The running totals quantity, money and differential are then either
 * rebuilt by sum or adjusted by increateOrReduceProduct, and refreshTotal shows them.
 */
package com.dordatia.qdpjzjs.cart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.adapter.CartAdapter;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.index.MyApp;
import com.dordatia.qdpjzjs.wxapi.OrderEditActivity;

import java.util.List;

public class CartActivity extends Activity {
	// 返回按钮
	private Button btnBack;
	// 空购物车layout
	private RelativeLayout relCartNull;
	// 去逛逛button
	private Button btnCasualLook;
	// 购物车内容确面layout
	private RelativeLayout relCartContent;
	// 购物车listview
	private ListView listviewCartContent;
	// 全选checkbox
	private CheckBox checkBoxSelectAll;
	// total quantity
	private TextView txtTotalQuantity;
	// 购物车适配器
	private CartAdapter cartAdapter;
	// 购买按钮
	private Button btnToPay;
	// 价格计算
	private TextView txtSumMoney;
	// 已经省了
	private TextView txtLessPay;
	// 删除按钮
	private Button btnDel;

	// 是否满足活动
	private TextView txtIsSatisfied;
	// 差额
	private TextView txtDiff;

	/**
	 * Replaced on every createData call, so only the newest request is held.
	 */
	private AsyncNetRequest asyncRequest;

	// 商品加载动画
	private ProgressDialog progressDialog;
	// 数据库
	private CartDao cartDao;
	// 购物车信息
	private List<Cart> carts;
	/**
	 * Filled only by the network response; check and delProduct read it, so they need a response
	 * to have arrived first.
	 */
	List<Product> products;
	public MyApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart);
		myApp = (MyApp) getApplication();
		initView();
		setListener();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		relCartNull = (RelativeLayout) findViewById(R.id.layout_cart_null);
		relCartContent = (RelativeLayout) findViewById(R.id.rel_cart_content);
		btnCasualLook = (Button) findViewById(R.id.btn_casual_look);

		listviewCartContent = (ListView) findViewById(R.id.listview_cart_content);
		View view = this.getLayoutInflater().inflate(R.layout.cart_lv_head,
				null);
		// The header is not selectable and takes list position 0, so a row's index in carts is its
		// list position minus one.
		listviewCartContent.addHeaderView(view, null, false);
		listviewCartContent.addFooterView(getActivityFooterView(), null, false);
		// A blank spacer row as tall as the cart_bottom image, filled with the cart background
		// color.
		listviewCartContent.addFooterView(getFooterView(), null, false);

		checkBoxSelectAll = (CheckBox) view.findViewById(R.id.check_all);
		txtTotalQuantity = (TextView) view.findViewById(R.id.txt_total_num);
		cartAdapter = new CartAdapter(this);

		btnToPay = (Button) findViewById(R.id.btn_to_pay);
		txtSumMoney = (TextView) findViewById(R.id.txv_real_money);
		txtLessPay = (TextView) findViewById(R.id.txt_less_pay);
		btnDel = (Button) findViewById(R.id.btn_del);
	}

	private View getActivityFooterView() {
		View view = LayoutInflater.from(this).inflate(R.layout.cart_lv_footer,
				null);
		txtIsSatisfied = (TextView) view.findViewById(R.id.txt_is_satisfied);
		txtDiff = (TextView) view.findViewById(R.id.txt_diff);
		return view;
	}

	private View getFooterView() {
		// The -1 argument is passed as DisplayUtil expects; its meaning is not shown here.
		int viewH = DisplayUtil.getImgSize(this, R.drawable.cart_bottom, -1);
		View view = new View(this);
		AbsListView.LayoutParams imageLinerLayoutParames = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT, viewH);
		view.setBackgroundColor(getResources().getColor(R.color.cart_bg));
		view.setLayoutParams(imageLinerLayoutParames);
		return view;
	}

	private void setListener() {
		btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				del();
			}
		});

		listviewCartContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header occupies position 0, so clicking the first product gives position 1
				// and carts index 0.
				Cart cart = carts.get(position - 1);
				if (cart.isSelected() == 0) {
					cart.setSelected(1);
				} else {
					cart.setSelected(0);
				}
				CartAdapter.Item item = (CartAdapter.Item) view.getTag();
				// The row's checkbox is toggled by hand so that it matches the flag just flipped
				// on the Cart.
				item.checkbox.toggle();

				boolean isChecked = item.checkbox.isChecked();
				// obtainMessage leaves what at 0, which is the only case the handler acts on; arg1
				// carries the new checked state.
				Message msg = handler.obtainMessage();
				msg.arg1 = isChecked ? 1 : 0;
				msg.obj = cart;
				handler.sendMessage(msg);
			}
		});

		checkBoxSelectAll
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkBoxChange(isChecked);
					}
				});

		btnCasualLook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnToPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToOrderSubmit();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				Cart cart = (Cart) msg.obj;
				// Saves the new flag, then moves the totals by the row's whole quantity.
				cartDao.updateSelected(cart.getUserId(), cart.getProductId(),
						msg.arg1);

				// Checking a row holding 3 items gives count 3; unchecking it gives -3, so the
				// same method both adds and subtracts.
				int count = msg.arg1 == 1 ? cart.getProductNum() : -(cart
						.getProductNum());
				increateOrReduceProduct(cart.getProductPrice(), count,
						cart.getPoint(), cart.getDifferential());
			}
		}
	};

	private void createData() {
		progressDialog = ProgressDialog.show(CartActivity.this, null, null);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Builds a list such as "3,7," with a trailing comma, which is sent as the ids parameter.
		String productIds = "";
		for (Cart cart : carts) {
			productIds += cart.getProductId() + ",";
		}
		asyncRequest = new AsyncNetRequest(CartActivity.this);
		asyncRequest.setUrl("http://m.shop.example/cart/get_products?ids="
				+ productIds);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {

			@Override
			public void handleResult(String result) {
				products = CreateData.handleProductsResult(result);
				// Every cart row with the same product id gets the fresh stock, image, name and
				// price.
				for (Product product : products) {
					for (Cart cart : carts) {
						if (cart.getProductId() == product.getId()) {
							cart.setProductAvailableQuantity(product
									.getAvailableQuantity());
							cart.setImgUrl(product.getImgUrl());
							cart.setProductName(product.getName());
							cart.setProductPrice(product.getPrice());
							// Rounds half up, so a price of 12.5 gives floor(13.0) = 13 points.
							cart.setPoint((int) Math
									.floor(product.getPrice() + 0.5));
							// Kept at a scale of 100: a market price of 20 and a price of 15 give
							// 2000 - 1500 = 500.
							cart.setDifferential(
									product.getMarketPrice() * 100 - product.getPrice()*100);
						}
					}
				}
			}

			@Override
			public void requestFail() {
				progressDialog.dismiss();
			}

			@Override
			public void refreshView() {
				// check runs before the adapter is bound, so rows it removes are never shown or
				// counted.
				check();
				progressDialog.dismiss();
				cartAdapter.setCarts(carts);
				cartAdapter.setListView(listviewCartContent);
				listviewCartContent.setAdapter(cartAdapter);
				sum();
			}
		});
	}

	protected void check() {
		for (int i=0;i<carts.size();i++) {
			Cart c = carts.get(i);
			// Stepping i back after a removal makes the loop re-read the index that the next row
			// has shifted into.
			if (c.getProductAvailableQuantity() <= 0) {
				carts.remove(i);
				i--;
				new CartDao(CartActivity.this).deleteProduct(myApp.userId,
						c.getProductId());
			}
		}
		for (int i=0;i<carts.size();i++) {
			Cart c=carts.get(i);
			boolean hasProduct = false;
			for (Product p : products) {
				// A product id of 0 never counts as a match, so such rows are removed and deleted.
				if (c.getProductId() != 0 && c.getProductId() == p.getId()) {
					hasProduct = true;
				}
			}
			if (!hasProduct) {
				carts.remove(i);
				i--;
				new CartDao(CartActivity.this).deleteProduct(myApp.userId,
						c.getProductId());
			}
		}
		if(carts.size()<=0){
			showNull();
		}
	}

	private void sum() {
		// Rebuilds all three totals from scratch using only the selected rows.
		quantity = 0;
		money = 0;
		differential=0;
		for (Cart cart : carts) {
			if (cart.isSelected() == 1) {
				int productNum = cart.getProductNum();
				// The quantity counted is capped at the available stock: asking for 5 with 2 left
				// counts 2.
				if (productNum > cart.getProductAvailableQuantity()) {
					productNum = cart.getProductAvailableQuantity();
				}
				quantity += productNum;
				// Sums at a scale of 100 and divides once at the end; differential is already
				// scaled, so 2 items with a gap of 500 give 1000 / 100 = 10.0.
				money += productNum * cart.getProductPrice() * 100;
				differential += productNum*cart.getDifferential();
			}
		}
		money = money / 100;
		differential = differential/100;
		refreshTotal();
	}

	int quantity = 0;
	double money = 0;
	double differential =0;

	private void checkBoxChange(boolean isChecked) {
		int state = (isChecked ? 1 : 0);
		// Writes the same flag to every row of this user in the database, then to the in-memory
		// rows.
		cartDao.updateSelected(myApp.userId, state);
		for (Cart cart : carts) {
			cart.setSelected(state);
		}
		cartAdapter.notifyDataSetChanged();
		if (isChecked) {
			sum();
		} else {
			// Nothing is selected, so the totals are set to zero directly instead of looping.
			quantity = 0;
			money = 0;
			differential = 0;
			refreshTotal();
		}

	}

	public void increateOrReduceProduct(double price, int count, int point, double differential) {
		quantity += count;
		// Scales by 100 like sum; price 9.9 with count -2 moves money from 19.8 to (1980 - 1980) /
		// 100 = 0.
		money = (money * 100 + count * price * 100) / 100;
		// The differential argument is already scaled by 100, so only the running total is scaled
		// here.
		this.differential= (this.differential * 100+count*differential)/100;
		refreshTotal();
	}

	/**
	 * 更新总购物车信息
	 */
	private void refreshTotal() {

		// 99 is the order amount at which the promotion applies; below it every item adds a
		// shipping charge of 10.
		if (money >= 99) {
			txtIsSatisfied.setText("满足活动");
			txtDiff.setText("");
		} else {
			txtIsSatisfied.setText("不满足活动，每件商品需支付10元运费");
			// With money at 60 the remaining amount shown is (9900 - 6000) / 100 = 39.0.
			double diff = (9900 - money * 100) / 100;
			String content = "仅需再消费" + String.format("%.1f", diff) + "元即可参与";
			txtDiff.setText(content);
		}

		double sumMoney;

		if (quantity > 0 && money < 99) {
			// Three items worth 60 give (3 * 10 * 100 + 6000) / 100 = 90.0, because the charge of
			// 10 per item applies below 99.
			sumMoney = (quantity * 10 * 100 + money * 100) / 100;
		} else {
			sumMoney = money;
		}
		txtSumMoney.setText(getContent(R.string.sum_money,
				String.format("%.1f", sumMoney)));
		txtTotalQuantity.setText(getContent(R.string.total_n_product, quantity));
		btnToPay.setText(getContent(R.string.to_pay, quantity));
		txtLessPay.setText(getContent(R.string.total_less_pay,
				String.format("%.1f", differential)));
	}

	private String getContent(int resId, Object param) {
		return DisplayUtil.getResStrFormat(this, resId, param);
	}

	/**
	 * 删除
	 */
	private void del() {
		// Counts selected rows; this number appears in the confirmation dialog text.
		int delNum = 0;
		for (Cart cart : carts) {
			if (cart.isSelected() == 1) {
				delNum++;
			}
		}
		if (delNum > 0) {

			showDelDialog(delNum);
		} else {
			DisplayUtil.showToast(CartActivity.this, "请选中要删除的商品");
		}

	}

	/**
	 * 展示确定删除框
	 */
	private void showDelDialog(int typeCount) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("确认删除这" + typeCount + "种商品")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								delProduct();
							}
						}).setNegativeButton("取消", null);
		dialog.show();
	}

	private void delProduct() {
		cartDao.delSelectedProduct(myApp.userId);
		// Reloads the rows left after the delete and fills them from the cached products without a
		// new request.
		carts = cartDao.getCarts(myApp.userId);
		if (carts.size() != 0) {
			for (Product product : products) {
				for (Cart cart : carts) {
					if (cart.getProductId() == product.getId()) {
						cart.setProductAvailableQuantity(product.getAvailableQuantity());
						cart.setImgUrl(product.getImgUrl());
						cart.setProductName(product.getName());
						cart.setProductPrice(product.getPrice());
						cart.setPoint((int) Math
								.floor(product.getPrice() + 0.5));
						cart.setDifferential(product.getMarketPrice()*100 - product.getPrice()*100);
					}
				}
			}
			cartAdapter.setCarts(carts);
			cartAdapter.notifyDataSetChanged();
			// If the box was checked, this fires checkBoxChange(false), which deselects all rows.
			// It fires nothing when the box was already unchecked, so sum() recounts the rows left.
			checkBoxSelectAll.setChecked(false);
			sum();
		} else {
			// Same effect as showNull when nothing is left.
			relCartNull.setVisibility(View.VISIBLE);
			relCartContent.setVisibility(View.INVISIBLE);
			btnDel.setVisibility(View.INVISIBLE);
		}
	}

	private void turnToOrderSubmit() {

		// Opens the order screen only when the running total has at least one selected item.
		if (quantity > 0) {
			Intent intent = new Intent();
			intent.setClass(this, OrderEditActivity.class);
			startActivity(intent);
		} else {
			DisplayUtil.showToast(this, "请选中要购买的商品");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns, so the cart is re-read and the products re-fetched
		// after every visit elsewhere.
		cartDao = new CartDao(this);
		carts = cartDao.getCarts(myApp.userId);

		if (carts.size() == 0) {
			showNull();
		} else {
			createData();
		}
	}

	private void showNull() {
		// Shows the empty-cart layout and hides both the content and the delete button.
		relCartNull.setVisibility(View.VISIBLE);
		relCartContent.setVisibility(View.INVISIBLE);
		btnDel.setVisibility(View.INVISIBLE);
	}
}
