/*
 * Lists product categories with a name and an icon, and shows an arrow on the selected row with
 * its right margin set from arrowOffset. The first row, when its category has parentId 0, shows a
 * bundled all-products icon. Other rows load their icon from the SD card cache or from an
 * AsyncImageLoader whose callback finds its target through the ListView by URL tag. The
 * constructor expects a TypeActivity, and setListView must be called before any network image
 * arrives.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.classification.TypeActivity;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.entity.Type;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class TypeAdapter extends BaseAdapter {

	private LayoutInflater inflate;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Starts empty, so getCount returns 0 until setTypeList supplies a list.
	 */
	private List<Type> types = new ArrayList<Type>();
	private ListView listView;
	TypeActivity activity;
	/**
	 * The value -1 marks no selection, so no row shows the arrow until setSelectedItem is called.
	 */
	private int selectedItem = -1;
	private int arrowOffset;

	public TypeAdapter(Activity act) {
		// Because of this cast, passing any Activity that is not a TypeActivity fails with a
		// ClassCastException at construction.
		this.activity = (TypeActivity) act;
		inflate = LayoutInflater.from(act.getApplicationContext());
		int imgW = DisplayUtil.dip2px(act, 70);
		asyncImageLoader = new AsyncImageLoader(act, imgW, imgW);
	}

	public void setTypeList(List<Type> types) {
		this.types = types;
	}
	
	public void setListView(ListView listView){
		this.listView = listView;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	public void setArrowOffSet(int offset){
		arrowOffset = offset;
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Type getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.type_item, null);
			item = new Item();
			item.txtTypeName = (TextView) convertView
					.findViewById(R.id.txt_type_name);
			item.imgType = (ImageView) convertView.findViewById(R.id.img_type);
			item.imgArrow = (ImageView) convertView
					.findViewById(R.id.img_type_arrow);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		Type type = types.get(position);
		item.txtTypeName.setText(type.getName());
		
		// For example, selectedItem 2 shows the arrow only on row 2. The right margin is reapplied
		// on every bind so a changed arrowOffset also reaches recycled rows.
		if (selectedItem == position) {
			item.imgArrow.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) item.imgArrow.getLayoutParams();
			lp.setMargins(lp.leftMargin, lp.topMargin, arrowOffset, lp.bottomMargin);
			item.imgArrow.setLayoutParams(lp);
		} else {
			item.imgArrow.setVisibility(View.INVISIBLE);
		}

		// position is never negative, so this matches only row 0, and only when it holds a
		// top-level category.
		if(position<=0&&type.getParentId()==0) {
			// The URL tag is cleared so a pending load for the row's previous category finds no view.
			item.imgType.setTag(null);
			item.imgType.setImageResource(R.drawable.type_all_product);
		}else{
			showNetImg(item.imgType, type.getImgUrl());
		}
		
		return convertView;
	}

	public class Item {
		private TextView txtTypeName;
		private ImageView imgType;
		private ImageView imgArrow;

	}
	
	/**
	 * 加载网络图片，优先取SD卡缓存
	 */
	@SuppressLint("ResourceAsColor") private void showNetImg(ImageView imgView, String imgUrl) {
		// The URL tag lets the callback skip this view if it has been rebound to another category
		// in the meantime.
		imgView.setTag(imgUrl);
		Bitmap bmpD=DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);//取SD卡图片
		if(bmpD!=null){
			imgView.setImageBitmap(bmpD);return;
		}
		Bitmap bitmap = asyncImageLoader.loadBitmap(imgUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});
		// A non-null return is shown at once. When it is null, the icon is left to the callback.
		if (bitmap != null) {
			imgView.setImageBitmap(bitmap);
		}
	}
}
