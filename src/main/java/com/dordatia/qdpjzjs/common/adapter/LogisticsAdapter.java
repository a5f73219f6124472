/*
 * Shows a parcel's logistics events as a vertical timeline, one row per entry with its description
 * and time. Position decides the look: the first row gets the leading icon and a 10dp top margin,
 * later rows get the "next" icon and no top margin, and the last row hides its divider.
 * setLogisList must be called before the list asks for its count, because the list field starts
 * null. Rows have no items or ids to return.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.entity.Logistics;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.List;

public class LogisticsAdapter extends BaseAdapter {
	List<Logistics> logisList;
	Context context;
	LayoutInflater inflater;
	/**
	 * The first row's top margin is 10dp converted to pixels once, in the constructor.
	 */
	private int marginTop;

	public LogisticsAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		marginTop = DisplayUtil.dip2px(context, 10);
	}

	public void setLogisList(List<Logistics> logisList) {
		this.logisList = logisList;
	}

	@Override
	public int getCount() {
		return logisList.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is given out; callers read entries from the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Item item;
		if (view == null) {
			view = inflater.inflate(R.layout.person_order_logistic_item, null);
			item = new Item();
			item.txtDesc = (TextView) view
					.findViewById(R.id.txt_logistic_content);
			item.txtTime = (TextView) view.findViewById(R.id.txt_logistic_time);
			item.imgIco = (ImageView) view.findViewById(R.id.img_logistic_ico);
			item.viewDivider = view.findViewById(R.id.view_divider);
			view.setTag(item);
		} else {
			item = (Item) view.getTag();
		}
		// The icon's parent must be a RelativeLayout for this cast to work. Both branches set the
		// top margin because recycled views keep whatever margin they had before.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) item.imgIco
				.getLayoutParams();
		if (position == 0) {
			item.imgIco.setBackgroundResource(R.drawable.order_detail_logistic_ico); 
			lp.setMargins(lp.leftMargin, marginTop, lp.rightMargin,
					lp.bottomMargin);
			item.imgIco.setLayoutParams(lp);
		} else {
			item.imgIco.setBackgroundResource(R.drawable.logis_ico_next);
			lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
		}
		item.imgIco.setLayoutParams(lp);
		Logistics logis = logisList.get(position);
		item.txtDesc.setText(logis.getDesc());
		item.txtTime.setText(logis.getCreateTime());
		// Hiding the last divider ends the timeline line at the last event. INVISIBLE keeps the
		// row height the same.
		if (position == logisList.size() - 1) {
			item.viewDivider.setVisibility(View.INVISIBLE);
		} else {
			item.viewDivider.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * View holder stored in each row's tag.
	 */
	class Item {
		private TextView txtDesc;
		private TextView txtTime;
		private ImageView imgIco;
		private View viewDivider;
	}
}
