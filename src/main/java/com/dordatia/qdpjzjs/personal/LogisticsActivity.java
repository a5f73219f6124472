/*
 * Shows one order's details and its shipping trace. The order number from the launching intent is
 * appended to the get_detail URL. handleResult parses the reply into an Order and a Logistics
 * list, and refreshView fills the header fields and the two list views. The two steps are linked
 * through the callback's isSuccess and result fields and the activity's order and logisticsList
 * fields.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.CodeMsg;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.adapter.LogisticsAdapter;
import com.dordatia.qdpjzjs.common.adapter.OrderListProductAdapter;
import com.dordatia.qdpjzjs.common.entity.Logistics;
import com.dordatia.qdpjzjs.common.entity.Order;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：物流详情
 * 
 */
public class LogisticsActivity extends Activity {
	TextView txtOrderSn;
	TextView txtPayType;
	TextView txtOrderTime;
	TextView txtTransportMoney;
	TextView txtTotalMoney;
	TextView txtNum;
	TextView txtNoLogis;
	TextView txtRemark;
	ListView lvProduct;
	ListView lvLogis;
	Button btnBack;
	private Order order;
	private List<Logistics> logisticsList;
	private String orderSn;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_order_logistic);
		// Read once; if the extra is absent the value is null, and string concatenation puts the
		// text null into the request URL.
		orderSn = getIntent().getStringExtra("orderSn");

		initView();
		setListener();
		createData();
	}

	// 初始化界面
	private void initView() {
		txtOrderSn = (TextView) findViewById(R.id.txt_orderNO);
		txtPayType = (TextView) findViewById(R.id.txt_payType);
		txtOrderTime = (TextView) findViewById(R.id.txt_date);
		txtTransportMoney = (TextView) findViewById(R.id.txt_transport_money);
		txtTotalMoney = (TextView) findViewById(R.id.txt_totalMoney);
		txtNum = (TextView) findViewById(R.id.txt_num);
		txtRemark = (TextView) findViewById(R.id.txt_remark);
		lvProduct = (ListView) findViewById(R.id.wlv_product);
		lvLogis = (ListView) findViewById(R.id.wlv_logis);
		txtNoLogis = (TextView) findViewById(R.id.txt_no_logistics);
		btnBack = (Button) findViewById(R.id.btn_back);
	}

	// 监听
	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 生成数据
	private void createData() {
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
		// The back key can cancel the spinner, but a touch outside it cannot.
		progressDialog.setCanceledOnTouchOutside(false);
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl("http://m.shop.example/order/get_detail?orderSn=" + orderSn);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			private String result;
			private boolean isSuccess;

			@Override
			public void handleResult(String result) {
				// A body that contains both substrings is kept as an error message for ErrorCode;
				// any other body is parsed.
				if (result.contains("error") && result.contains("code")) {
					isSuccess = false;
					this.result = result;
				} else {
					isSuccess = true;
					generateData(result);
				}
			}

			@Override
			public void requestFail() {
				// A network failure only closes the spinner, so the screen stays empty and no
				// message is shown.
				progressDialog.dismiss();
			}

			@Override
			public void refreshView() {
				progressDialog.dismiss();
				if (isSuccess) {
					setViewData();
				} else {
					ErrorCode.showErrorMsg(LogisticsActivity.this, result);
				}
			}
		});
	}

	// 对JSON数据解析
	private void generateData(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A malformed body throws before these assignments, leaving order and logisticsList
			// null, so setViewData fills nothing.
			order = CreateData.getOrder(json.optJSONObject("order"));
			logisticsList = CreateData.getLogistics(json.optJSONArray("logistics"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 设置数据
	private void setViewData() {
		// With no parsed order nothing is filled, and that includes the logistics list.
		if (order != null) {
			OrderListProductAdapter adapter = new OrderListProductAdapter(this, lvProduct);
			// Products are set before getProductNum is read, so the count belongs to this order.
			adapter.setProducts(order.getProduct());

			txtOrderSn.setText(order.getOrderSn());
			txtPayType.setText(CodeMsg.getPayType(order.getPayType()));
			txtOrderTime.setText(order.getTime());
			// Appending an empty string turns the numbers into text for setText.
			txtNum.setText(adapter.getProductNum() + "");
			txtTransportMoney.setText(order.getTransportMoney() + "");
			txtTotalMoney.setText(order.getTotalMoney() + "");
			txtRemark.setText(order.getRemark());
			lvProduct.setAdapter(adapter);

			// A null list leaves the no-logistics hint as it is; only an empty list makes the hint
			// visible, and a non-empty one fills lvLogis.
			if (logisticsList != null) {
				if (logisticsList.size() == 0) {
					txtNoLogis.setVisibility(View.VISIBLE);
				} else {
					LogisticsAdapter logisAdapter = new LogisticsAdapter(this);
					logisAdapter.setLogisList(logisticsList);
					lvLogis.setAdapter(logisAdapter);
				}
			}
		}
	}
}
