/*
 * Shows the products of one order inside a row of the order list, each with name, price, "×"
 * quantity and a thumbnail. The owning row's adapter calls setProducts, then notifyDataSetChanged,
 * then getProductNum for the total quantity. Thumbnails come first from the SD card cache, then
 * from an AsyncImageLoader sized to 58dp square. The loader's callback finds its target by the URL
 * tag inside the ListView passed to the constructor.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Context;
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
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderListProductAdapter extends BaseAdapter {
	
	Context context;
	LayoutInflater inflater;
	ListView listView;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Starts as an empty list, so getCount and getProductNum return 0 before setProducts is
	 * called.
	 */
	List<Product> products = new ArrayList<Product>();
	
	public OrderListProductAdapter(Context context,ListView listView) {
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		int imgW = DisplayUtil.dip2px(context, 58);
		asyncImageLoader = new AsyncImageLoader(context, imgW, imgW);
	}
	
	public void setProducts(List<Product> products) {
		this.products = products;
	}

	/**
	 * Adds each product's quantity rather than counting rows: two products with quantities 1 and 4
	 * give 5.
	 */
	public int getProductNum() {
		int num = 0;
		for (Product product : products) {
			num += product.getNum();
		}
		return num;
	}
	
	@Override
	public int getCount() {
		return products.size();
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
		// Only a new row runs the findViewById lookups, and a recycled row gets its holder back
		// from the tag.
		if (convertView == null) {
			item = new Item();
			convertView = inflater.inflate(R.layout.person_order_product, null);
			
			item.txtProductName = (TextView) convertView.findViewById(R.id.txt_productName);
			item.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			item.txtNum = (TextView) convertView.findViewById(R.id.txt_num);
			item.imgProduct = (ImageView) convertView.findViewById(R.id.img_prodt);
			
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		
		Product product = products.get(position);
		item.txtProductName.setText(product.getName());
		item.txtPrice.setText(product.getPrice()+"");
		item.txtNum.setText("×"+product.getNum());
		
		showNetImg(item.imgProduct, product.getImgUrl());
		
		return convertView;
	}

	private void showNetImg(ImageView imgView, String imgUrl) {
		// The URL is stored as the view's tag before loading, so the async callback can find this
		// view again. If the row has since been recycled for another URL, the late bitmap lands
		// only on a view still tagged with this URL, or nowhere.
		imgView.setTag(imgUrl);
		
		// A bitmap found on the SD card is shown directly and no loader request starts.
		Bitmap sdCacheBmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
		if (sdCacheBmp != null) {
			Drawable bg = new BitmapDrawable(sdCacheBmp);
			imgView.setBackgroundDrawable(bg);
			return ;
		}
		
		Bitmap cacheBmp = asyncImageLoader.loadBitmap(imgUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
					Drawable bg = new BitmapDrawable(bitmap);
					imageViewByTag.setBackgroundDrawable(bg);
				}
			}
		});
		// A non-null return is a cached bitmap shown at once. Otherwise the view is cleared of a
		// recycled row's image and the callback sets the image later.
		if (cacheBmp != null) {
			Drawable bg = new BitmapDrawable(cacheBmp);
			imgView.setBackgroundDrawable(bg);
		} else {
			imgView.setBackgroundDrawable(null);
		}
	}

	class Item {
		
		TextView txtProductName;
		TextView txtNum;
		TextView txtPrice;
		ImageView imgProduct;
		
	}

}
