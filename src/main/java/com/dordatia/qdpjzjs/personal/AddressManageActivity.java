/*
 * Shows the user's delivery addresses fetched from the server, and opens
 * AddDeliveryAddressActivity to add one or, on a row tap, to edit one. The list and its adapter
 * share addressList, which the load callback replaces wholesale and onActivityResult later edits
 * in place according to the child's result code. Leaving the screen returns RESULT_OK with
 * isRefresh, telling the caller whether addresses were added, changed or deleted here.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.adapter.SelectAddressAdapter;
import com.dordatia.qdpjzjs.common.entity.DeliveryAddress;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;

import java.util.ArrayList;
import java.util.List;

public class AddressManageActivity extends Activity{

	private Button btnAdd;
	private Button btnBack;
	private ListView lvAddress;
	private SelectAddressAdapter addressAdapter;
	/**
	 * Kept in the same order as the adapter rows, so a ListView position indexes it directly in
	 * turnToUpdate.
	 */
	List<DeliveryAddress> addressList = new ArrayList<DeliveryAddress>();
	private final int UPDATE_ADDRESS_ACTIVITY = 1;
	private AsyncNetRequest asyncRequest;
    private ProgressDialog progressDialog;
    /**
     * Set once an add, update or delete has come back; a default change alone leaves it unchanged.
     */
    boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_address_manage);
		
		initView();
		setListener();
		loadAddress();
		
	}

	private void initView(){
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnBack = (Button) findViewById(R.id.btn_back);
		lvAddress = (ListView) findViewById(R.id.lv_address);
		addressAdapter = new SelectAddressAdapter(this);
		// Type 1 is set before any data arrives; its effect lies inside SelectAddressAdapter.
		addressAdapter.setType(1);
	}
	
	private void setListener(){
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressManageActivity.this, AddDeliveryAddressActivity.class);
				// The first address added is sent with state 1, which the child posts as its
				// status parameter.
				if (addressList.size() == 0) {
					intent.putExtra("state", 1);
				}else {
					intent.putExtra("state", 0);
				}
				startActivityForResult(intent, UPDATE_ADDRESS_ACTIVITY);
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		lvAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				turnToUpdate(position);
			}
		});
	}
	
	private void loadAddress(){
		
		progressDialog = ProgressDialog.show(this, null, null);
        progressDialog.setCancelable(true);

		asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl("http://m.shop.example/address/get_address_list");
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			private String result;
			private boolean isSuccess = false;
			@Override
			public void handleResult(String result) {
				// A body containing both "error" and "code" is treated as a failure and kept for
				// ErrorCode.showErrorMsg; anything else is parsed as the address list.
				if (result.contains("error") && result.contains("code")) {
					this.result = result;
				}else {
					isSuccess = true;
					addressList = CreateData.getAddressList(result);
					addressAdapter.setAddressList(addressList);
				}
			}
			
			@Override
			public void requestFail() {
				progressDialog.dismiss();
			}
			
			@Override
			public void refreshView() {
				progressDialog.dismiss();
				if (isSuccess) {
					// The adapter is attached only after a successful load, so the list stays
					// empty on failure.
					lvAddress.setAdapter(addressAdapter);
				}else {
					ErrorCode.showErrorMsg(AddressManageActivity.this, result);
				}
			}
		});
	}
	
	// 单击列表项时跳转到更新列表项页面，并传递地址信息
	private void turnToUpdate(int position){
		// The extra keys here must match those read in AddDeliveryAddressActivity.initData.
		DeliveryAddress address = addressList.get(position);
		Intent intent = new Intent(this, AddDeliveryAddressActivity.class);
		intent.putExtra("addressId", address.getId());
		intent.putExtra("consignee", address.getConsignee());
		intent.putExtra("mobile", address.getMobile());
		intent.putExtra("districtCode", address.getDistrict());
		intent.putExtra("detailAddress", address.getAddress());
		intent.putExtra("state", address.getStatus());
		startActivityForResult(intent, UPDATE_ADDRESS_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == UPDATE_ADDRESS_ACTIVITY) {
			// Code 4 comes from both add and update, so the whole list is fetched again rather
			// than patched.
			if (resultCode == 4) {
				loadAddress();
				isRefresh = true;
			}else if (resultCode == 5) {
				// -1 is the fallback when the extra is missing, and delAddress and modifyDefault
				// then do nothing.
				delAddress(intent.getIntExtra("addressId", -1));
				isRefresh = true;
			}else if (resultCode == 6) {
				modifyDefault(intent.getIntExtra("addressId", -1));
			}
		}
	}
	
	private void delAddress(int addressId){
		if (addressId != -1) {
				for (DeliveryAddress address : addressList) {
					if (address.getId() == addressId) {
						// The break right after remove ends the for-each loop before its iterator
						// is used again, which would otherwise throw
						// ConcurrentModificationException.
						addressList.remove(address);
						break;
					}
				}
				addressAdapter.notifyDataSetChanged();
		}
		
	}
	
	private void modifyDefault(int addressId){
		if (addressId != -1) {
			for (DeliveryAddress address : addressList) {
				// One pass clears status 1 on every other entry and sets it on the matching one;
				// for example, with ids 7 (status 1) and 9, modifyDefault(9) leaves 7 at 0 and 9
				// at 1.
				if (address.getStatus() == 1 && address.getId() != addressId) {
					address.setStatus(0);
				}else if (address.getId() == addressId) {
					address.setStatus(1);
				}
			}
			addressAdapter.notifyDataSetChanged();
		}
	}
	
	private void back(){
		Intent intent = new Intent();
		// isRefresh lets the caller decide whether to reload its own address data.
		intent.putExtra("isRefresh", isRefresh);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
}
