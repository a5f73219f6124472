/*
 * Binds a list of products to "daily" rows showing name, price, market price struck through, the
 * amount saved, sales volume and a product image. Each image is taken from a saved copy on storage
 * when one exists. Otherwise it is requested from AsyncImageLoader at a 110x120dp target size. The
 * request's callback finds the row's image view in the list view given to the constructor, using
 * the image URL stored as the view's tag. setProducts replaces the list reference and leaves it
 * uncopied.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class DailyPrefAdapter extends BaseAdapter {
	/**
	 * Starts empty, so the list reports zero rows until setProducts is called.
	 */
	List<Product> products = new ArrayList<Product>();
	ListView listView;
	LayoutInflater inflater;

	private AsyncImageLoader asyncImageLoader;

	/**
	 * The list view is kept so later image callbacks can look up views by their URL tag.
	 */
	public DailyPrefAdapter(Context context, ListView listView) {
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		
		int w = DisplayUtil.dip2px(context, 110);
		int h = DisplayUtil.dip2px(context, 120);
		asyncImageLoader = new AsyncImageLoader(context, w, h);
	}

	@Override
	public int getCount() {
		return products.size();
	}

	/**
	 * 设置adapter中要显示的商品
	 */
	public void setProducts(List<Product> products) {
		this.products = products;
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no ids; every position reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Item item;
		// A view is only inflated when no recycled one is offered; otherwise the holder comes from
		// the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.daily_item, null);
			item = new Item();
			item.txtProductName = (TextView) view
					.findViewById(R.id.txt_productName);
			item.txtPrice = (TextView) view.findViewById(R.id.txt_price);
			item.txtPrimePrice = (TextView) view
					.findViewById(R.id.txt_prime_price);
			item.txtSelledCount = (TextView)view.findViewById(R.id.txt_selled_count);
			item.txtLessCost = (TextView) view.findViewById(R.id.txt_less_cost);
			item.btnBuy = (Button) view.findViewById(R.id.btn_buy);
			item.imgProduct = (ImageView) view.findViewById(R.id.img_product);

			view.setTag(item);
		} else {
			item = (Item) view.getTag();
		}
		Product product = products.get(position);

		item.txtProductName.setText(product.getName());
		// Prices are shown as stored, joined to the currency sign with no extra formatting.
		item.txtPrice.setText("￥" + product.getPrice());
		item.txtPrimePrice.setText("原价:￥" + product.getMarketPrice());
		// Strike-through is added to the paint's other flags; it is applied on each bind because
		// views are recycled.
		item.txtPrimePrice.getPaint().setFlags(item.txtPrimePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// The saving is market price minus price, computed in whole hundredths, e.g. 12.5 and 9.5
		// give 3.0, shown as "立省3.0元".
		double diffPrice = (Math.round(product.getMarketPrice()*100.0)-Math.round(product.getPrice()*100.0))/100.0;
		
		item.txtLessCost.setText("立省"+diffPrice+"元");
		// Sales volume is shown as a bare number.
		item.txtSelledCount.setText(product.getSaleVolumn() + "");
		
		showNetImg(item.imgProduct, product.getImgUrl());
		return view;
	}

	
	/**
	 * 显示网络图片
	 */
	private void showNetImg(ImageView imgView, String imgUrl) {
		// The tag ties the view to this URL, so a callback for a URL the row no longer shows finds
		// no view.
		imgView.setTag(imgUrl);
		Bitmap bmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
		if (bmp != null) {
			imgView.setBackgroundDrawable(new BitmapDrawable(bmp));
		} else {
			// A recycled row first gets back the layout's grey background, not the previous image.
			imgView.setBackgroundColor(0xFFEEEEEE);
			// The callback may run after this method returns; a non-null return means the bitmap
			// is already available and is shown at once.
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
			if (cachedImage != null) {
				imgView.setBackgroundDrawable(new BitmapDrawable(cachedImage));
			}
		}
	}
	

	/**
	 * View holder stored in the row's tag.
	 */
	class Item {
		TextView txtProductName;
		TextView txtPrice;
		TextView txtPrimePrice;
		TextView txtLessCost;
		TextView txtSelledCount;
		Button btnBuy;
		ImageView imgProduct;
	}
}
