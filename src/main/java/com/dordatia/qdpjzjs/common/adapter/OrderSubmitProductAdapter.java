/*
 * Lists the cart items being submitted on the order edit screen, each with name, "￥" price, "×"
 * quantity and a 20dp-square thumbnail. The activity supplies the data through setCarts and the
 * hosting ListView through setListView. Both must be set before rows bind, because getCount reads
 * carts and image callbacks search listView for the view tagged with the image URL. Images resolve
 * from the SD card cache first, then from the AsyncImageLoader.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.wxapi.OrderEditActivity;

import java.util.List;

public class OrderSubmitProductAdapter extends BaseAdapter {
	private LayoutInflater inflate;
	List<Cart> carts;
	private AsyncImageLoader asyncImageLoader;
	private ListView listView;
	
	/**
	 * The inflater and image loader come from the activity, while the data and the ListView arrive
	 * later through the setters.
	 */
	public OrderSubmitProductAdapter(OrderEditActivity activity) {
		inflate = activity.getLayoutInflater();
		int imgW = DisplayUtil.dip2px(activity, 20);
		asyncImageLoader = new AsyncImageLoader(activity,imgW,imgW);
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
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = null;
		// Inflation and view lookups happen only for a new row, and a recycled row reuses the
		// holder from its tag.
		if (convertView == null) {
			
			convertView = inflate.inflate(R.layout.order_submit_product_item, null);
			item = new Item();
			item.imgProduct = (ImageView) convertView.findViewById(R.id.img_product);
			item.txtProductName = (TextView) convertView.findViewById(R.id.txt_product_name);
			item.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			item.txtNum = (TextView) convertView.findViewById(R.id.txt_num);
			
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		Cart cart = carts.get(position);
		item.txtProductName.setText(cart.getProductName());
		// The price gets a ￥ prefix and the quantity a × prefix, so a quantity of 3 shows as ×3.
		item.txtPrice.setText("￥" + cart.getProductPrice());
		item.txtNum.setText("×" + cart.getProductNum());
		
		showNetImg(item.imgProduct, cart.getImgUrl());
		
		return convertView;
	}

	/**
	 * 显示网络图片
	 */
	private void showNetImg(ImageView imgView, String imgUrl) {
		// Tagging the view with its URL lets the callback find it later. A row recycled for
		// another image no longer matches, so a late bitmap cannot overwrite it.
		imgView.setTag(imgUrl);
		
		// An SD card hit is used at once and skips the loader entirely.
		Bitmap sdCacheBmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
		if (sdCacheBmp != null) {
			Drawable bg = new BitmapDrawable(sdCacheBmp);
			imgView.setBackgroundDrawable(bg);
			return ;
		}
		
		Bitmap cacheBmp = asyncImageLoader.loadBitmap(imgUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				// Looks the view up in listView, so setListView must have been called before any
				// download completes.
				ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
					Drawable bg = new BitmapDrawable(bitmap);
					imageViewByTag.setBackgroundDrawable(bg);
				}
			}
		});
		// A non-null return is a cached bitmap used immediately. Otherwise the view shows the
		// layout's grey background until the callback fills it.
		if (cacheBmp != null) {
			Drawable bg = new BitmapDrawable(cacheBmp);
			imgView.setBackgroundDrawable(bg);
		} else {
			imgView.setBackgroundColor(0xFFEEEEEE);
		}
	}

	
	class Item{
		private ImageView imgProduct;
		private TextView txtProductName;
		private TextView txtPrice;
		private TextView txtNum;
	}
}
