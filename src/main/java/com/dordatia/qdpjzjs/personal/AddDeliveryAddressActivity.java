/*
 * Lets the user fill in, change, delete or make default one delivery address, and reports the
 * outcome to AddressManageActivity through the activity result. onCreate binds the views, wires
 * the click handlers and then reads the launching Intent. A nonzero addressId there switches the
 * form into edit mode, with the fields prefilled and the delete/default panel shown. Save, delete
 * and set-default each show a cancelable progress dialog and fire an AsyncNetRequest whose URL
 * carries every parameter in its query string. On a response containing a "success" key, each one
 * finishes through backParent with result code 4, 5 or 6.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.CodeMsg;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AddDeliveryAddressActivity extends Activity{

	Button btnBack;
	Button btnSave;
	EditText etxtConsignee;
	EditText etxtMobile;
	EditText etxtDetailAddress;
	TextView txtDistrict;
	LinearLayout linearUpdate;
	Button btnDel;
	Button btnSetDefault;
	/**
	 * 0 means a new address; any other value is the server id being edited, and it is also sent
	 * back in the result Intent.
	 */
	int addressId = 0;
	/**
	 * -1 marks "no district chosen" and is the value checkInput and checkBack test for.
	 */
	int districtCode = -1;
	/**
	 * Sent as the status parameter when saving; the caller passes 1 when the user has no addresses
	 * yet, and the address's own status when editing.
	 */
	int state = 0;
	
	
    private ProgressDialog progressDialog;
	/**
	 * Result codes read by AddressManageActivity.onActivityResult: 4 reloads the list, 5 removes
	 * the entry locally, and 6 moves the default flag locally.
	 */
	private final int ADD = 4;
	private final int DEL = 5;
	private final int DEFAULT = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_address_add);
		
		// initData must run after initView because it writes into the views found there.
		initView();
		setListener();
		initData();
	}

	private void initView(){
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSave = (Button) findViewById(R.id.btn_save);
		etxtConsignee = (EditText) findViewById(R.id.etxt_consignee);
		etxtMobile = (EditText) findViewById(R.id.etxt_mobile);
		etxtDetailAddress = (EditText) findViewById(R.id.etxt_detail_address);
		txtDistrict = (TextView) findViewById(R.id.txt_district);
		linearUpdate = (LinearLayout) findViewById(R.id.linear_update);
		btnDel = (Button) findViewById(R.id.btn_del);
		btnSetDefault = (Button) findViewById(R.id.btn_set_default);
	}
	
	private void setListener(){
		txtDistrict.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDistrictDialog();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					submitNewAddress();
				}
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDelDialog();
			}
		});
		btnSetDefault.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDefaultAddress();
			}
		});
	}
	
	// 判断是否是更新
	private void initData(){
		Intent intent = getIntent();
		// Both extras fall back to 0 when the Intent lacks them, which leaves the form in add
		// mode.
		state = intent.getIntExtra("state", 0);
		addressId = intent.getIntExtra("addressId", 0);
		//是更新
		if (addressId != 0) {
			String consignee = intent.getStringExtra("consignee");
			String mobile = intent.getStringExtra("mobile");
			String detailAddress = intent.getStringExtra("detailAddress");
			// Falls back to -1 so that a missing code still counts as unchosen in checkInput.
			districtCode = intent.getIntExtra("districtCode", -1);
			etxtConsignee.setText(consignee);
			etxtMobile.setText(mobile);
			etxtDetailAddress.setText(detailAddress);
			txtDistrict.setText(CodeMsg.getAddressDistict(districtCode));
			linearUpdate.setVisibility(View.VISIBLE);
			// Only the label changes; the same submitNewAddress call handles both add and update,
			// told apart by the userAddressId parameter.
			btnSave.setText("修改");
		}
	}
	
	private void showDistrictDialog(){
		// districts and districtCodes are parallel arrays, so the chosen index picks both the
		// label and the code, and the two must keep the same order and length; for example,
		// choosing the third item sets districtCode to 2344 and shows 城阳区.
		final String[] districts = { "市南区", "市北区", "城阳区", "四方区", "李沧", "崂山区" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("请选择")
				.setIcon(android.R.drawable.ic_dialog_info);
		final int[] districtCodes = {2342, 2343, 2344, 2345, 2346, 2348};
		// Index 0 is shown pre-checked, but nothing is stored until an item is actually clicked,
		// so cancelling leaves districtCode unchanged.
		builder.setSingleChoiceItems(districts, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				districtCode = districtCodes[which];
				txtDistrict.setText(districts[which]);
				dialog.dismiss();
			}
		})
		.setNegativeButton("取消",  null).show();
	}
	
	public boolean checkInput(){
		// Fields are checked in on-screen order and only the first missing one is reported by
		// toast; whitespace-only input counts as empty.
		boolean isValid = false;
		
		if (etxtConsignee.getText().toString().trim().equals("")) {
			DisplayUtil.showToast(this, "请输入收货人");
		}else if (etxtMobile.getText().toString().trim().equals("")) {
			DisplayUtil.showToast(this, "请输入手机号");
		}else if(districtCode == -1){
			DisplayUtil.showToast(this, "请选择地区");
		}else if(etxtDetailAddress.getText().toString().trim().equals("")){
			DisplayUtil.showToast(this, "请输入详细地址");
		}else {
			isValid = true;
		}
		return isValid;
		
	}
	
	private void submitNewAddress(){
		// The dialog can be cancelled with the back key but not by touching outside it; it is
		// dismissed in both requestFail and refreshView.
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
		// 向服务器提交地址信息
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl(getAddUrl());
		// handleResult stores the raw body and the success flag in the callback's own fields, so
		// refreshView can later show the toast or pass the body to ErrorCode.showErrorMsg.
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			
			boolean isSuccess = false;
			private String result;
            @Override
            public void handleResult(String result) {
                
            	this.result = result;
                isSuccess = isOperateSeccess(result);
            	
            }
            @Override
            public void requestFail() {
            	progressDialog.dismiss();
            }
            @Override
            public void refreshView() {
            	
                progressDialog.dismiss();
                if (isSuccess) {
                	// addressId decides the message, since the same endpoint both adds and
                	// updates.
                	String s = addressId == 0 ? "添加成功" : "修改成功";
                	DisplayUtil.showToast(AddDeliveryAddressActivity.this, s);
                	backParent(ADD);
				}else {
					ErrorCode.showErrorMsg(AddDeliveryAddressActivity.this, result);
				}
            }
		});
	}
	
	private boolean isOperateSeccess(String result){
		JSONObject json = null;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		// Only the presence of a "success" key is checked, not its value; text that is not JSON
		// prints the stack trace and yields false.
		return json != null ? json.has("success"):false;
	}
	
	
	private String getAddUrl(){
		// Every field travels in the query string, and sendRequest is called with null as its
		// first argument.
		String url = "http://m.shop.example/address/update_by_id?province=22&city=284";
		// Free-text fields go through encodeParam so that spaces, ampersands and Chinese
		// characters do not break the query; numeric fields are appended as they are.
		url += "&consignee=" + encodeParam(etxtConsignee.getText().toString().trim());
		url += "&mobile=" + encodeParam(etxtMobile.getText().toString().trim());
		url += "&district=" + districtCode;
		url += "&address=" + encodeParam(etxtDetailAddress.getText().toString().trim());
		url += "&status=" + state;
		// With userAddressId 0 the request describes a new address; otherwise it describes the
		// existing one with that id.
		url += "&userAddressId=" + addressId;
		return url;
	}
	
	private static String encodeParam(String value){
		try {
			// UTF-8 is always supported by the JVM, so the catch turns a checked exception that
			// cannot occur into an unchecked one.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	// 退出当前页面
	private void back(){
		// Leaves without asking only when the form is wholly empty; in edit mode the prefilled
		// fields make the confirm dialog appear.
		if (checkBack()) {
			// Result code 0 matches none of the codes AddressManageActivity acts on, so the list
			// is left as it is.
			backParent(0);
		}else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提示").setMessage("是否退出当前编辑")
	        .setPositiveButton("确定",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                        backParent(0);
	                    }
	                }).setNegativeButton("取消", null);
		dialog.show();
		}
	}
	
	private boolean checkBack(){
		boolean isBack = false;
		// All three text fields must be blank after trimming, and no district may be chosen.
		if (etxtConsignee.getText().toString().trim().equals("")
				&& etxtMobile.getText().toString().trim().equals("")
				&& etxtDetailAddress.getText().toString().trim().equals("")
				&& districtCode == -1) {
			isBack = true;
		}
		
		return isBack;
	}
	
	private void showDelDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("是否删除该地址")
        .setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                    	// Deletion runs only after the user confirms.
                    	delAddress();
                    }
                }).setNegativeButton("取消", null);
	dialog.show();
	}
	
	private void delAddress(){
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Only the id is sent; this panel is visible only in edit mode, so addressId is nonzero
        // here.
        String delUrl = "http://m.shop.example/address/delete_by_id?addressId=" + addressId;
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl(delUrl);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			
			boolean isSuccess;
			private String result;
            @Override
            public void handleResult(String result) {
            	this.result = result; 
                isSuccess = isOperateSeccess(result);
            }
            @Override
            public void requestFail() {
            	progressDialog.dismiss();
            }
            @Override
            public void refreshView() {
            	
                progressDialog.dismiss();
                if (isSuccess) {
                	DisplayUtil.showToast(AddDeliveryAddressActivity.this, "删除成功");
                	backParent(DEL);
				}else {
					ErrorCode.showErrorMsg(AddDeliveryAddressActivity.this, result);
				}
            }
		});
	}
	
	private void setDefaultAddress(){
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // status=1 is fixed because this request only ever makes the address the default.
        String defaultUrl = "http://m.shop.example/address/set_default_address?userAddressId=" + addressId + "&status=1";
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl(defaultUrl);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			
			boolean isSuccess;
			private String result;
            @Override
            public void handleResult(String result) {
            	this.result = result; 
                isSuccess = isOperateSeccess(result);
            }
            @Override
            public void requestFail() {
            	progressDialog.dismiss();
            }
            @Override
            public void refreshView() {
            	
                progressDialog.dismiss();
                if (isSuccess) {
                	DisplayUtil.showToast(AddDeliveryAddressActivity.this, "修改成功");
                	// DEFAULT lets the caller flip default flags in its own list instead of
                	// reloading it.
                	backParent(DEFAULT);
				}else {
					ErrorCode.showErrorMsg(AddDeliveryAddressActivity.this, result);
				}
            }
		});
	}
	
	
	private void backParent(int resultCode){
		// addressId is returned so the caller can find the affected entry for the delete and
		// default codes.
		Intent intent = new Intent(this, AddressManageActivity.class);
		intent.putExtra("addressId", addressId);
		setResult(resultCode, intent);
		// setResult comes before finish so that the result is delivered to the caller.
		finish();
	}
	
}
