/*
 * Drives a three-row registration form: row 0 takes a phone number or an email depending on type,
 * row 1 the password and row 2 its confirmation. contents only decides the row count, so
 * setContents must be called before the list is laid out. Changes made with setType or setIsShowPw
 * show on the next redraw.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Context;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.dordatia.qdpjzjs.R;

import java.util.List;

public class RegisterAdapter extends BaseAdapter {
	private LayoutInflater inflate;
	Context context;
	List<String> contents;
	/**
	 * Holder bound by the most recent getView call. getItem returns it whatever position is asked
	 * for.
	 */
	Item item;
	private int type;
	private boolean isShowPw=false;
	
	public RegisterAdapter(Context context){
		this.context=context;
		inflate=LayoutInflater.from(context);
	}
	
	public void setType(int type){
		this.type=type;
	}
	public void setContents(List<String> contents) {
		this.contents = contents;
	}
	
	public void setIsShowPw(boolean isShowPw){
		this.isShowPw=isShowPw;
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return item;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so each position branch below resets the hint and transformation it
		// depends on instead of relying on what the reused view already had.
		if(convertView==null){
			item=new Item();
			convertView=inflate.inflate(R.layout.account_register_item, null);
			item.etxtContent=(EditText)convertView.findViewById(R.id.etxt_input);
			convertView.setTag(item);
		}else{
			item=(Item)convertView.getTag();
		}
		
		if(position==0){
			// Type 0 gives a numeric keypad for a phone number, and any other type switches to
			// email text input. The transformation set after this undoes password masking a
			// recycled view may carry.
			if(type==0){
				item.etxtContent.setHint(R.string.input_tel);
				item.etxtContent.setInputType(InputType.TYPE_CLASS_NUMBER);
			}else{
				item.etxtContent.setHint(R.string.input_email);
				item.etxtContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			item.etxtContent.invalidate();
			//不隐藏密码
			item.etxtContent.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else if(position==1){
			item.etxtContent.setHint(R.string.pw);
			
			// isShowPw lets the password row show plain text, while the confirm row at position 2
			// stays masked regardless.
			if(isShowPw){
				item.etxtContent.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else{
				//隐藏密码
				item.etxtContent.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			item.etxtContent.invalidate();
		}else if(position==2){
			item.etxtContent.setHint(R.string.confirm_pw);
			item.etxtContent.setTransformationMethod(PasswordTransformationMethod.getInstance());
			item.etxtContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			item.etxtContent.invalidate();
		}
		
		return convertView;
	}
	
	public class Item{
		public EditText etxtContent;
		
		public String getContent(){
			// Returns an empty string when no EditText was bound, so callers never receive null.
			return etxtContent!=null?etxtContent.getText().toString():"";
		}
	}

}
