/*
 * Lists the user's delivery addresses from the server and returns the tapped one to the caller
 * with RESULT_OK and its fields as extras. A manage button opens AddressManageActivity, and the
 * list is reloaded when that screen, or a login screen, reports a change. Leaving with back sets
 * result code 3 when the loaded list is empty or no longer holds the address the caller had
 * selected.
 */
package com.dordatia.qdpjzjs.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.adapter.SelectAddressAdapter;
import com.dordatia.qdpjzjs.common.entity.DeliveryAddress;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.personal.AddressManageActivity;

import java.util.List;

public class SelectAdressActivity extends Activity {

	/**
	 * -1 means the caller passed no selection; it is also handed to the adapter to mark the
	 * current address.
	 */
	private int selectedAddressId = -1;
	private ListView lvAddress;
	private ProgressDialog progressDialog;
	private SelectAddressAdapter addressAdapter;
	private AsyncNetRequest asyncRequest;
	List<DeliveryAddress> addressList;
	Button btnBack;
	Button btnManage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_address_select);
		// Read before initView because initView passes it to the adapter.
		selectedAddressId = getIntent().getIntExtra("selectedAddressId", -1);
		initView();
		setListener();
		loadAddress();
	}
	
	private void initView(){
		lvAddress = (ListView)findViewById(R.id.lv_address);
		btnBack = (Button)findViewById(R.id.btn_back);
		btnManage = (Button)findViewById(R.id.btn_manage);
		addressAdapter = new SelectAddressAdapter(this);
		addressAdapter.setSelectedId(selectedAddressId);
	}
	
	private void setListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});

		btnManage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SelectAdressActivity.this, AddressManageActivity.class);
				// Request code 2; onActivityResult reloads on RESULT_OK when the returned intent
				// has isRefresh set.
				startActivityForResult(intent, 2);
			}
		});
		
		lvAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				successReturn(position);
			}
		});
		
	}
	
	/**
	 * Shows a cancelable progress dialog. A reply is treated as an error only if it contains both
	 * "error" and "code". On success the list is parsed and given to the adapter, but the adapter
	 * is attached to the ListView only in refreshView. Each call starts a new request.
	 */
	private void loadAddress() {
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
		asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl("http://m.shop.example/address/get_address_list");
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			String result;
			boolean isSuccess =false;

			@Override
			public void handleResult(String result) {
				if (result.contains("error") && result.contains("code")) {
					this.result = result;
				}else{
					isSuccess = true;
					addressList = CreateData.getAddressList(result);
					addressAdapter.setAddressList(addressList);
				}
			}

			@Override
			public void requestFail() {
				// A failed request only closes the dialog; no message is shown.
				progressDialog.dismiss();
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				if (isSuccess) {
					lvAddress.setAdapter(addressAdapter);
				}else{
					ErrorCode.showErrorMsg(SelectAdressActivity.this, result);
				}
			}
		});
	}
	
	private void successReturn(int position) {
		// The list position indexes addressList, which is the list given to the adapter, so rows
		// and entries match.
		DeliveryAddress address = addressList.get(position);
		Intent intent = new Intent(SelectAdressActivity.this, OrderEditActivity.class);
		intent.putExtra("addressId", address.getId());
		intent.putExtra("consignee", address.getConsignee());
		intent.putExtra("mobile", address.getMobile());
		intent.putExtra("district", address.getDistrict());
		intent.putExtra("address", address.getAddress());
		SelectAdressActivity.this.setResult(RESULT_OK,intent);
        finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		Log.i("resultCode", ">>>>>>>>>"+resultCode);
		Log.i("RESULT_OK", ">>>>>>>>>"+RESULT_OK);
		
		// Reloads after a successful login, or after any RESULT_OK reply that carries isRefresh
		// true.
		if(requestCode == Global.LOGIN_ACTIVITY_CODE && resultCode == RESULT_OK){
			loadAddress();
		}else if ((resultCode == RESULT_OK)&&(intent.getBooleanExtra("isRefresh", false))) {
			loadAddress();
		}
	}
	
	/**
	 * Example: selectedAddressId 5 with loaded ids {3, 7} gives result 3; with ids {5, 7} no
	 * result is set. If the list never loaded, or nothing was selected, no result is set.
	 */
	private void back(){
		if (addressList != null) {
			if (addressList.size() == 0) {
				setResult(3);
			} else {
				if (selectedAddressId != -1) {
					boolean isDel = true;
					for (DeliveryAddress address : addressList) {
						if (selectedAddressId == address.getId()) {
							isDel = false;
							break;
						}
					}
					if (isDel) {
						setResult(3);
					}
				}
			}
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// back() sets any result and finishes before the key is passed on.
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
}
