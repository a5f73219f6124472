/*
 * Binds the user's cart entries to list rows and keeps three places in step: the Cart object in
 * the list, the stored copy written through CartDao under the app's user id and product id, and
 * the running totals kept by CartActivity. Each change to selection or quantity updates the Cart
 * first, then saves it, and reports to the activity through increateOrReduceProduct only when the
 * entry is selected. The reported values are price, count delta, point and differential. Quantity
 * can be changed by the reduce and increase buttons or by a dialog, and all three keep it between
 * 1 and the available stock. setCarts and setListView should both be called before rows are shown,
 * because image callbacks look up the row's view inside the list view.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class CartAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list, not a copy, so changes made here are seen by the caller and the
	 * reverse.
	 */
	private List<Cart> carts = new ArrayList<Cart>();
	private LayoutInflater inflate;

	/**
	 * Built with a 70dp square target size for product thumbnails.
	 */
	AsyncImageLoader asyncImageLoader;
	CartActivity activity;
	/**
	 * Null until setListView is called; only the image-loaded callback reads it.
	 */
	private ListView listView;
	CartDao cartDao;

	public CartAdapter(Activity activity) {
		super();
		// The cast fails with ClassCastException unless the adapter is created from a
		// CartActivity.
		this.activity = (CartActivity) activity;
		this.inflate = LayoutInflater.from(activity.getApplicationContext());
		int w = DisplayUtil.dip2px(activity, 70);
		cartDao = new CartDao(activity);
		asyncImageLoader = new AsyncImageLoader(activity, w, w);
	}

	public void setCarts(List<Cart> carts) {
		this.carts = carts;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return carts.size();
	}

	@Override
	public Object getItem(int position) {
		return carts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no ids; every position reports 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Final so the click listeners created below can reach this row's views.
		final Item item;
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.cart_item, null);
			item = new Item();
			item.checkbox = (CheckBox) convertView.findViewById(R.id.check);
			item.imgProduct = (ImageView) convertView
					.findViewById(R.id.img_prodt);
			item.txtName = (TextView) convertView
					.findViewById(R.id.txt_prodtName);
			item.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			item.btnReduce = (TextView) convertView
					.findViewById(R.id.btn_reduce);
			item.btnIncreace = (TextView) convertView
					.findViewById(R.id.btn_increase);
			item.btnNum = (EditText) convertView.findViewById(R.id.btn_num);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		// Listeners are set again on every bind, so a recycled row always acts on the cart at its
		// current position.
		final Cart cart = carts.get(position);

		if (cart.isSelected() == 1){
			item.checkbox.setChecked(true);
		}else {
			item.checkbox.setChecked(false);
		}
		item.txtName.setText(cart.getProductName());
		item.txtPrice.setText(cart.getProductPrice() + "元");
        
		// Stock may have fallen below the saved count. The count is clamped and saved so later
		// deltas start from the clamped value. Otherwise increase is enabled again, as a recycled
		// row or an earlier tap at stock may have left it disabled.
		if(cart.getProductNum() > cart.getProductAvailableQuantity()){
			cart.setProductNum(cart.getProductAvailableQuantity());
			item.btnIncreace.setEnabled(false);
			cartDao.updateProductNum(activity.myApp.userId , cart.getProductId(), cart.getProductNum());
		}else {
			item.btnIncreace.setEnabled(true);
		}
		item.btnNum.setText(String.valueOf(cart.getProductNum()));
		// With the reduce button disabled at 1, the buttons can never bring the count below 1.
		if (cart.getProductNum() == 1){
			item.btnReduce.setEnabled(false);
		}else {
			item.btnReduce.setEnabled(true);
		}
		

		// The checkbox has already toggled when onClick runs, so isChecked gives the new state.
		// Checking adds the whole count to the totals and unchecking takes it away; for example,
		// unchecking an entry with count 3 sends -3.
		item.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int num = 0;
				boolean select = item.checkbox.isChecked();
				if(select){
					num = cart.getProductNum();
				}else{
					num = -cart.getProductNum();
				}
				activity.increateOrReduceProduct(cart.getProductPrice(), num, cart.getPoint(), cart.getDifferential());
				if(select){
					carts.get(position).setSelected(1);
				}else{
					carts.get(position).setSelected(0);
				}
				cartDao.updateSelected(activity.myApp.userId,
						cart.getProductId(), select?1:0);
			}
		});

		item.btnReduce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taking one away from a count at or below stock leaves room to add, so increase
				// is enabled again.
				if(cart.getProductNum() <= cart.getProductAvailableQuantity()){
					item.btnIncreace.setEnabled(true);
				}
				int num = cart.getProductNum();
				// Going from 2 to 1 reaches the minimum, so reduce is disabled; for example, count
				// 2 is saved as 1 and sends -1 if selected.
				if (num == 2) {
					item.btnReduce.setEnabled(false);
				}
				carts.get(position).setProductNum(num - 1);
				cartDao.updateProductNum(activity.myApp.userId,
						cart.getProductId(), num - 1);
				item.btnNum.setText(String.valueOf(num - 1));
				if (cart.isSelected() == 1) {
					activity.increateOrReduceProduct(cart.getProductPrice(),
							-1, cart.getPoint(), cart.getDifferential());
				}
			}
		});
		item.btnIncreace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// At or above stock the tap changes nothing and only disables the button.
				if(cart.getProductNum() >= cart.getProductAvailableQuantity()){
					item.btnIncreace.setEnabled(false);
					return;
				}
				int num = cart.getProductNum();
				// Going from 1 to 2 makes the count reducible again.
				if (num == 1) {
					item.btnReduce.setEnabled(true);
				}
				carts.get(position).setProductNum(num + 1);
				cartDao.updateProductNum(activity.myApp.userId,
						cart.getProductId(), num + 1);
				item.btnNum.setText(String.valueOf(num + 1));
				if (cart.isSelected() == 1) {
					activity.increateOrReduceProduct(cart.getProductPrice(), 1,
							cart.getPoint(), cart.getDifferential());
				}

			}
		});
		
		item.btnNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showInputNumDialog(cart,position,item.btnNum);
			}
		});

		// Tapping the image opens the product's detail screen, passing its id as the "productId"
		// extra.
		item.imgProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("productId", cart.getProductId());
				intent.setClass(activity, ProductDetailActivity.class);
				activity.startActivity(intent);
			}
		});
		showNetImg(item.imgProduct, cart.getImgUrl());
		return convertView;
	}
	
	
	/**
	 * 显示网络图片
	 */
	private void showNetImg(ImageView imgView, String imgUrl) {
		// The URL tag lets the async callback find this view through findViewWithTag. If the row
		// is recycled for another URL before loading ends, the lookup no longer returns it.
		imgView.setTag(imgUrl);
		// A copy saved under Global.PIC_PATH is used first, so no network load is needed.
		Bitmap bmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
		if (bmp != null) {
			imgView.setBackgroundDrawable(new BitmapDrawable(bmp));
		} else {
			Bitmap cachedImage = asyncImageLoader.loadBitmap(imgUrl,
					new AsyncImageLoader.ImageCallback() { // 从网络URL获取

						@Override
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag
										.setBackgroundDrawable(new BitmapDrawable(
												imageDrawable));
							}
						}
					});
			// A non-null return means the loader already had the bitmap, so it is shown now
			// instead of in the callback. Otherwise the view shows the layout's grey background
			// until the callback fills it.
			if (cachedImage != null) {
				imgView.setBackgroundDrawable(new BitmapDrawable(cachedImage));
			} else {
				imgView.setBackgroundColor(0xFFEEEEEE);
			}
		}
	}
	
	
	/**
	 * 显示输入数字框
	 */
	private void showInputNumDialog(final Cart cart,final int position,
			final EditText btnNum) {
		final Dialog dialog = new Dialog(activity);
		// Makes the dialog window's own background transparent so only the layout's drawing shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		Window window = dialog.getWindow();
		window.setContentView(R.layout.cart_modify_num_dialog);
		dialog.show();

		final EditText etxtNum = (EditText) window.findViewById(R.id.etxt_pw);
		// The field starts with the current count.
		etxtNum.setText(cart.getProductNum() + "");
		
		Button btnCancel = (Button)window.findViewById(R.id.btn_cancel);
		Button btnOk = (Button)window.findViewById(R.id.btn_ok);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank input or exactly "0" falls back to 1.
				int num=1;
				if(!etxtNum.getText().toString().trim().equals("")&&!etxtNum.getText().toString().equals("0")){
					num = Integer.valueOf(etxtNum.getText().toString());
				}
				// Caps at stock; for example, with stock 5 an input of 8 becomes 5.
				if(num>=cart.getProductAvailableQuantity()){
					num=cart.getProductAvailableQuantity();
				}
				btnNum.setText(String.valueOf(num));
				// Worked from the old count before it is overwritten; for example, old 3 and new 5
				// gives +2.
				int delta = num-cart.getProductNum();
				carts.get(position).setProductNum(num);
				cartDao.updateProductNum(activity.myApp.userId,
						cart.getProductId(), num);
				if(cart.isSelected()==1){
					activity.increateOrReduceProduct(cart.getProductPrice(), delta,
							cart.getPoint(), cart.getDifferential());
				}
				// Rebinding sets the row's reduce button for the new count (disabled at 1).
				notifyDataSetChanged();
				dialog.dismiss();
				DisplayUtil.hideKeybord(activity);
			}
		});
	}


	/**
	 * View holder kept in each row's tag so findViewById runs only when a row is first inflated.
	 */
	public class Item {
		public CheckBox checkbox;
		private ImageView imgProduct;
		private TextView txtName;
		private TextView txtPrice;
		private TextView btnReduce;
		private TextView btnIncreace;
		private EditText btnNum;
	}

}
