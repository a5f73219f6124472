/*
 * Supplies a fixed three-row password form to a list, with each row holding one EditText. The
 * row's holder is stored as the view's tag, so the screen can later read the typed text back
 * through getChildAt(i). getView reuses a recycled row's holder when one is passed in and
 * otherwise inflates and tags a new row. It then sets only that position's hint.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.dordatia.qdpjzjs.R;

/**
 * Modify password form with fixed rows: position 0 is the old password, 1 the new password, 2
 * the confirmation. ModifyPwActivity reads each row's Item from getChildAt(i).getTag().
 */
public class ModifyPwAdapter extends BaseAdapter {
	private LayoutInflater inflate;
	Context context;
	/**
	 * A single holder slot that every getView call overwrites, whichever row it binds.
	 */
	Item item;

	public ModifyPwAdapter(Context context) {
		this.context = context;
		inflate = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Object getItem(int position) {
		// Returns the holder that getView bound last, not the one at position.
		return item;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			item = new Item();
			// Inflated with a null parent, so the list supplies the row's layout params and the
			// root element's own layout attributes do not apply.
			convertView = inflate.inflate(R.layout.person_modify_pw_item, null);
			item.etxtPw = (EditText) convertView.findViewById(R.id.etxt_pw);
			// The activity reads this tag; without it, getChildAt(i).getTag() would return null.
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}

		// The row layout masks the input; each position only sets its hint.
		if (position == 0) {
			item.etxtPw.setHint("请输入旧密码");
		} else if (position == 1) {
			item.etxtPw.setHint("请输入新密码");
		} else if (position == 2) {
			item.etxtPw.setHint("请确认新密码");
		}

		return convertView;
	}

	public class Item {
		public EditText etxtPw;
	}

}
