/*
 * Lists point-earning records, each with a time, product name, "+" points and a 48dp thumbnail.
 * Consecutive records with the same time share one visible time label, shown only on the first of
 * the run. Thumbnails go to the SD card cache first, then to an AsyncImageLoader, whose callback
 * locates the view by its URL tag inside the ListView given to the constructor. setPoints must be
 * called before the list asks for a count.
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
import com.dordatia.qdpjzjs.common.entity.Point;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.List;

public class PointAdapter extends BaseAdapter {
	private LayoutInflater inflate;
	private List<Point> points;
	private AsyncImageLoader asyncImageLoader;
	private ListView listView;
	
	public PointAdapter(Context context,ListView listView) {
		this.listView = listView;
		inflate = LayoutInflater.from(context);
		int imgW = DisplayUtil.dip2px(context, 48);
		asyncImageLoader = new AsyncImageLoader(context, imgW, imgW);
	}
	
	public void setPoints(List<Point> points) {
		this.points = points;
	}

	@Override
	public int getCount() {
		return points.size();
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
		// A new row is inflated and its views cached in a holder, and a recycled row takes the
		// holder back from its tag.
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.person_point_item, null);
			item = new Item();
			
			item.txtTime = (TextView) convertView.findViewById(R.id.txt_point_time);
			item.txtProductName = (TextView) convertView.findViewById(R.id.txt_product_name);
			item.txtPoint = (TextView) convertView.findViewById(R.id.txt_point);
			item.imgProduct = (ImageView) convertView.findViewById(R.id.img_prodt);
			
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		
		Point point = points.get(position);
		// The time label appears only when this record's time differs from the previous one: times
		// A, A, B show it at positions 0 and 2 and hide it at 1. The visible branch must reset
		// visibility because a recycled row may have been hidden.
		if (position > 0 && point.getTime().equals(points.get(position-1).getTime())) {
			item.txtTime.setVisibility(View.GONE);
		} else {
			item.txtTime.setVisibility(View.VISIBLE);
			item.txtTime.setText(point.getTime());
		}
		item.txtProductName.setText(point.getProductName());
		// Points are shown with a leading "+", so 20 becomes "+20".
		item.txtPoint.setText("+"+point.getPoint());
		item.imgProduct.setTag(point.getProductImg());
		
		showNetImg(item.imgProduct, point.getProductImg());
		
		return convertView;
	}

	/**
	 * 显示网络图片
	 */
	private void showNetImg(ImageView imgView, String imgUrl) {
		// The view is tagged with the URL so the async callback can match it. A row recycled for
		// another product no longer carries this tag and keeps its own image.
		imgView.setTag(imgUrl);
		
		// A bitmap on the SD card is shown directly and no loader request is made.
		Bitmap sdCacheBmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
		if (sdCacheBmp != null) {
			Drawable bg = new BitmapDrawable(sdCacheBmp);
			imgView.setBackgroundDrawable(bg);
			return ;
		}
		
		Bitmap cacheBmp = asyncImageLoader.loadBitmap(imgUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				// The callback searches the list for the view currently tagged with this URL, and
				// does nothing if none is found.
				ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
					Drawable bg = new BitmapDrawable(bitmap);
					imageViewByTag.setBackgroundDrawable(bg);
				}
			}
		});
		// A non-null return comes from the loader's cache and is shown at once; otherwise the
		// view shows no image until the download's callback sets it.
		if (cacheBmp != null) {
			Drawable bg = new BitmapDrawable(cacheBmp);
			imgView.setBackgroundDrawable(bg);
		} else {
			imgView.setBackgroundDrawable(null);
		}
	}

	
	class Item{
		private TextView txtTime;
		private ImageView imgProduct;
		private TextView txtProductName;
		private TextView txtPoint;
	}
}
