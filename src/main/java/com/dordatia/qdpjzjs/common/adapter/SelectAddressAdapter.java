/*
 * Lists delivery addresses for picking one and marks the picked row with a check image. In type 1
 * mode it also draws the enabled address in green on the default-address background.
 * setAddressList must be called before the list is shown, since getCount reads the list directly.
 * selectedId and type are read on every getView, so changing them needs a redraw to take effect.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.entity.DeliveryAddress;

import java.util.List;

public class SelectAddressAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflate;
	List<DeliveryAddress> addressList;
	/**
	 * Id of the address to mark as chosen. The value -1 means none, so no row shows the check
	 * image.
	 */
	public int selectedId=-1;
	private int type=0;

	public SelectAddressAdapter(Context context){
		this.context=context;
		this.inflate=LayoutInflater.from(context);
	}
	
	public void setAddressList(List<DeliveryAddress> addressList) {
		this.addressList = addressList;
	}
	
	public void setSelectedId(int selectedId){
		this.selectedId=selectedId;
	}
	
	public void setType(int type){
		this.type=type;
	}

	@Override
	public int getCount() {
		return addressList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item;
		// The four child views are looked up once per inflated row and then reused through the
		// view's tag.
		if(convertView==null)
		{
			item = new Item();
			convertView = inflate.inflate(R.layout.order_address_select_item,
					null);
			item.txtConsignee = (TextView) convertView.findViewById(R.id.txt_consignee);
			item.txtMobile = (TextView) convertView.findViewById(R.id.txt_mobile);
			item.txtAddress = (TextView) convertView.findViewById(R.id.txt_address);
			item.imgSelected=(ImageView) convertView.findViewById(R.id.img_selected);
			convertView.setTag(item);
		}else{
			item = (Item) convertView.getTag();
		}
		
		DeliveryAddress address=addressList.get(position);
		// Both branches set the background and all three text colors, so a recycled row never
		// keeps the green of a previous default address. For example, type 0 draws every row black
		// even when status is 1.
		if(type==1&&address.getStatus()==1){//启用地址，设置为默认
			convertView.setBackgroundResource(R.drawable.address_lv_default_address);
			
			item.txtConsignee.setTextColor(context.getResources().getColor(R.color.tsingtao_green));
			item.txtMobile.setTextColor(context.getResources().getColor(R.color.tsingtao_green));
			item.txtAddress.setTextColor(context.getResources().getColor(R.color.tsingtao_green));
		}else{
			convertView.setBackgroundResource(R.drawable.address_lv_other_address);
			
			item.txtConsignee.setTextColor(context.getResources().getColor(R.color.black));
			item.txtMobile.setTextColor(context.getResources().getColor(R.color.black));
			item.txtAddress.setTextColor(context.getResources().getColor(R.color.black));
		}
		item.txtConsignee.setText(address.getConsignee());
		item.txtMobile.setText(address.getMobile());
		item.txtAddress.setText(address.getFullAddress());
		
		// With selectedId 7, only the row whose address id is 7 shows the check. The -1 guard
		// stops an address whose id is -1 from matching the unset state.
		if(selectedId!=-1&&selectedId==address.getId()){
			item.imgSelected.setVisibility(View.VISIBLE);
		}else{
			item.imgSelected.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	class Item {
    	TextView txtConsignee;
    	TextView txtMobile;
    	TextView txtAddress;
    	ImageView imgSelected;
    }
}
