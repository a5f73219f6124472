/*
 * Shows the day's beer offers in a ListView, each with a name, price, sold count, deadline,
 * countdown text and product image. A row whose countdown reads 00:00:00 is drawn as ended: the
 * unavailable banner shows, texts take the unenable colors and the buy button switches to the
 * finished style. Other rows get the buyable styling back. Images come from the SD card cache
 * first, otherwise from one shared AsyncImageLoader whose callback finds its target through the
 * ListView by URL tag. setTodayBeer must be called before the list asks for its count.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.entity.TodayBeer;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class TodayBeerAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<TodayBeer> beers;
	private ListView listView;
	private AsyncImageLoader asyncImageLoader;
	
	/**
	 * The ListView is kept so that image callbacks can find whichever row still shows a given URL.
	 * A single loader, built from 200 and 180 dp converted to pixels, is shared by all rows.
	 */
	public TodayBeerAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		
		this.inflater = LayoutInflater.from(context);
		this.sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		int imgW = DisplayUtil.dip2px(context, 200);
		int imgH = DisplayUtil.dip2px(context, 180);
		this.asyncImageLoader = new AsyncImageLoader(context, imgW, imgH);
	}

	public void setTodayBeer(List<TodayBeer> beers) {
		this.beers = beers;
	}

	@Override
	public int getCount() {
		return beers.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	final String format = "%02d";
	SimpleDateFormat sdf;
	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(int positon, View convertView, ViewGroup parent) {
		TodayBeer beer = beers.get(positon);
		Item item;
		// Child views are looked up once when a row is inflated and are taken from the tag
		// afterwards.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.today_item, null);
			item = new Item();
			item.txtProductName = (TextView)convertView.findViewById(R.id.txt_productName);
			item.txtPrice = (TextView)convertView.findViewById(R.id.txt_price);
			item.txtSelledCount = (TextView)convertView.findViewById(R.id.txt_has_selled_count);
			item.txtBeerDate = (TextView)convertView.findViewById(R.id.txt_date);
			item.imgProduct = (ImageView)convertView.findViewById(R.id.img_product);
			//倒计时
			item.timerTxt = (TextView) convertView.findViewById(R.id.timertxt);
			item.btnBuy = (Button) convertView.findViewById(R.id.btn_immed_buy);
			//不可立即购买相关的控件
			item.linearUnenable = (LinearLayout) convertView.findViewById(R.id.linear_title_unenable);
			item.txtUnableDate = (TextView) convertView.findViewById(R.id.txt_unable_date);
			//单位
			item.txtUnitDesc=(TextView) convertView.findViewById(R.id.txt_unit);
			//元
			item.txtYuanDesc=(TextView)convertView.findViewById(R.id.txt_yuan);
			item.txtAdvPriceDesc=(TextView)convertView.findViewById(R.id.txt_adv_price);
			item.txtHasSelledDesc=(TextView)convertView.findViewById(R.id.txt_has_selled);
			convertView.setTag(item);
		}else{
			item = (Item) convertView.getTag();
		}
		item.txtBeerDate.setText(beer.getStrDeadline());
		item.txtProductName.setText(beer.getName());
		item.txtPrice.setText(beer.getPrice()+"");
		item.txtSelledCount.setText(beer.getHasSelledCount() + "");
		//更新倒计时
		item.timerTxt.setText(beer.getStrCutdown());
		showNetImg(item.imgProduct,beer.getImgUrl());
		//如果倒计时为"00:00:00"，就显示结束场次，不能再买
		if(beer.getStrCutdown().equals("00:00:00")){
			item.linearUnenable.setVisibility(View.VISIBLE);
			item.txtUnableDate.setText(beer.getStrDeadline());
			setTxtViewColor(item.txtUnitDesc,R.color.today_unenable_product_txt);
			setTxtViewColor(item.txtProductName,R.color.today_unenable_product_txt);
			setTxtViewColor(item.txtSelledCount,R.color.today_unenable_product_txt);
			setTxtViewColor(item.txtPrice,R.color.today_unenable_product_txt);
			setTxtViewColor(item.txtHasSelledDesc,R.color.today_unenable_product_txt);
			setTxtViewColor(item.txtYuanDesc,R.color.today_unenable_product_txt);
			setTxtViewColor(item.txtAdvPriceDesc,R.color.today_unenable_product_txt);
			
			item.btnBuy.setText(R.string.has_finished);
			item.btnBuy.setTextColor(context.getResources().getColor(R.color.today_unenable_title_txt));
			item.btnBuy.setBackgroundResource(R.drawable.today_immediately_finish);
		}
		//可购买的
		else{
			//不可购买标题不显示
			item.linearUnenable.setVisibility(View.INVISIBLE);
			setTxtViewColor(item.txtProductName,R.color.totay_beer_product_name_txt);
			setTxtViewColor(item.txtSelledCount,R.color.totay_beer_product_name_txt);
			setTxtViewColor(item.txtPrice,R.color.tsingtao_green);
			setTxtViewColor(item.txtUnitDesc,R.color.has_selled_txt);
			setTxtViewColor(item.txtHasSelledDesc,R.color.has_selled_txt);
			setTxtViewColor(item.txtYuanDesc,R.color.has_selled_txt);
			setTxtViewColor(item.txtAdvPriceDesc,R.color.tsingtao_red);
			
			item.btnBuy.setText(R.string.immediately_buy);
			item.btnBuy.setTextColor(context.getResources().getColor(R.color.today_buy));
			item.btnBuy.setBackgroundResource(R.drawable.today_immediately_buy);
		}
		
		return convertView;
	}
	/*
	 * 设置图片
	 */
	private void showNetImg(ImageView imgView, String imgUrl) {
		// Tagging the view with its URL first lets the callback below tell whether this view still
		// belongs to that URL after recycling.
		imgView.setTag(imgUrl);
		// A cached file on the SD card takes priority and ends the method without touching the
		// loader.
		Bitmap bmpD=DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);//取SD卡图片
		if(bmpD!=null){
			BitmapDrawable oldDrawable = new BitmapDrawable(bmpD);
			imgView.setBackgroundDrawable(oldDrawable);return;
		}
		Bitmap bitmap = asyncImageLoader.loadBitmap(imgUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable,
							String imageUrl) {
						// The view is looked up by URL through the ListView instead of using
						// imgView, so rows rebound to another image are skipped. A null result
						// simply drops the bitmap.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							BitmapDrawable oldDrawable = new BitmapDrawable(imageDrawable);
							imageViewByTag.setBackgroundDrawable(oldDrawable);
						}
					}
				});
		// A non-null return is applied at once. When it is null, the image is left to the
		// callback.
		if (bitmap != null) {
			BitmapDrawable oldDrawable = new BitmapDrawable(bitmap);
			imgView.setBackgroundDrawable(oldDrawable);
		}
	}
	
	/**
	 * View holder for one row, stored in the row's tag.
	 */
	class Item {
		TextView txtProductName;
		TextView txtPrice;
		TextView txtSelledCount;
		TextView txtBeerDate;
		ImageView imgProduct;
		Button btnBuy;
		TextView timerTxt;
		LinearLayout linearUnenable;
		TextView txtUnableDate;
		TextView txtUnitDesc;
		TextView txtYuanDesc;
		TextView txtAdvPriceDesc;
		TextView txtHasSelledDesc;
	}
	
	/**
	 * The color resource is resolved through the context first, because setTextColor takes a color
	 * value and not a resource id.
	 */
	private void setTxtViewColor(TextView txtView, int resId){
		txtView.setTextColor(context.getResources().getColor(resId));
	}
	
}
