/*
 * Renders each red packet as a list row with its value, a type label, an expiry line and a type
 * icon. For type 1 it also adds a horizontal strip of product thumbnails that load asynchronously.
 * The list passed to the constructor is read directly by getCount, getItem and getView, so changes
 * to it appear once the list is redrawn.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.Redpacket;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;

import java.util.List;

public class RedpacketListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Redpacket> redpackets;
	
	
	public RedpacketListAdapter(Context context, List<Redpacket> redpackets){
		this.context = context;
		this.redpackets = redpackets;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return redpackets.size();
	}
	@Override
	public Object getItem(int position) {
		return redpackets.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Redpacket item = redpackets.get(position);
		// A fresh row is inflated on every call and convertView is never reused. Because of this,
		// supportList always starts empty and thumbnails from an earlier item cannot pile up in
		// it.
		convertView = inflater.inflate(R.layout.redpacket_item, null);
		TextView txvRedpacketValue = (TextView)convertView.findViewById(R.id.redpacket_value);
		TextView txvTypeRelated = (TextView)convertView.findViewById(R.id.redpacket_type_related);
		TextView txvTimeRelated = (TextView)convertView.findViewById(R.id.redpacket_time_related);
		ImageView ivRedpacketType = (ImageView)convertView.findViewById(R.id.iv_redpacket_type);
		final LinearLayout supportList = (LinearLayout)convertView.findViewById(R.id.redpacket_support_list);
		
		txvRedpacketValue.setText(item.getValue() + "");
		// Type 0 means no product restriction, and any other type gets the restricted label and
		// icon. For example, value 5 with type 0 reads 5元红包(不限商品).
		if(item.getType() == 0){
			txvTypeRelated.setText(item.getValue() + "元红包(不限商品)");
		} else {
			txvTypeRelated.setText(item.getValue() + "元红包(限以下商品)");
		}
		txvTimeRelated.setText("过期时间：" + item.getExpireTime());
		if(item.getType() == 0){
			ivRedpacketType.setBackgroundResource(R.drawable.redpacket_type_common);
		} else {
			ivRedpacketType.setBackgroundResource(R.drawable.redpacket_type_particial);
		}
		// Only type 1 fills the thumbnail strip, with one ImageView and one loader per product.
		// The bitmap is set from the callback because the value loadBitmap returns is ignored
		// here.
		if(item.getType() == 1){
			List<Product> list = item.getProducts();
			for(int i =0;i<list.size();i++){
				final Product product = list.get(i);
				final ImageView productImage = new ImageView(context);
				AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context,50,50);
				asyncImageLoader.loadBitmap(product.getImgUrl(), new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						productImage.setImageBitmap(bitmap);
					}
				});
				productImage.setPadding(5, 0, 5, 0);
				supportList.addView(productImage);
			}
		}
		
		
		return convertView;
	}
}
