/*
 * Shows the user's point total and a paged history of point records. onCreate fetches the total
 * first, and only when that succeeds is the header added and page 1 of the list requested. Each
 * later page is requested by clicking the list footer. Replies are appended to points and
 * announced with notifyDataSetChanged, while pageNo holds the next page to request.
 */
package com.dordatia.qdpjzjs.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.ErrorCode;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.adapter.PointAdapter;
import com.dordatia.qdpjzjs.common.entity.Point;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest.ResponseCallback;
import com.dordatia.qdpjzjs.common.util.CreateData;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class PointActivity extends Activity {
	Button btnBack;
	ListView lvPoint;
	TextView txtTotalPoint;
	View footerView;
	private TextView txtMore;
	private LinearLayout loadProgressBar;
	View headerView;
	PointAdapter adapter;
	/**
	 * Records are appended here as pages arrive, and the adapter is then notified.
	 */
	List<Point> points = new ArrayList<Point>();
	/**
	 * Next page to request, starting at 1; adapter(size) increments it after each page that
	 * arrives.
	 */
	int pageNo = 1;
	final int PAGE_SIZE = 10;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_point);
		initView();
		loadTotalPoint();
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btn_back);
		lvPoint = (ListView) findViewById(R.id.lv_point);
		setFooterView();
		lvPoint.addFooterView(footerView);
		adapter = new PointAdapter(this, lvPoint);
		adapter.setPoints(points);
		lvPoint.setAdapter(adapter);
		setListener();
	}

	private void loadTotalPoint() {
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl("http://m.shop.example/credit/totalCredit");
		asyncRequest.sendRequest(null, new ResponseCallback() {
			private boolean isSuccess;
			String result;
			@Override
			public void handleResult(String result) {
				Log.i("point_result", result);
				this.result = result;
				// A reply is an error only when both words appear; otherwise the whole body is
				// taken as the total and shown as the header text.
				if (result.contains("error") && result.contains("code")) {
					isSuccess = false;
				} else {
					isSuccess = true;
				}
			}

			@Override
			public void requestFail() {
				lvPoint.removeFooterView(footerView);
			}

			@Override
			public void refreshView() {
				if (isSuccess) {
					setHeaderView();
					// The header is added only here, once the total is known; onActivityResult
					// checks the header count to tell whether this step has happened.
					lvPoint.addHeaderView(headerView);
					txtTotalPoint.setText(result);
					loadPointList(pageNo);
				} else{
					ErrorCode.showErrorMsg(PointActivity.this, result);
				}
			}
		});
	}

	/**
	 * The parameter shadows the field, and callers pass the field.
	 */
	private void loadPointList(int pageNo) {
		AsyncNetRequest asyncRequest = new AsyncNetRequest(this);
		asyncRequest.setUrl("http://m.shop.example/credit/list?pageSize=" + PAGE_SIZE + "&pageNo="
				+ pageNo);
		asyncRequest.sendRequest(null, new ResponseCallback() {
			List<Point> pointList;

			@Override
			public void handleResult(String result) {
				Log.i("point_result", result);
				pointList = CreateData.getPoints(result);
			}

			@Override
			public void requestFail() {
				// Re-enables the footer so the same page can be tried again; pageNo is not
				// advanced.
				footerView.setEnabled(true);
				txtMore.setVisibility(View.VISIBLE);
				loadProgressBar.setVisibility(View.GONE);
				DisplayUtil.showToast(PointActivity.this, "加载错误");
			}

			@Override
			public void refreshView() {
				for (Point point : pointList) {
					points.add(point);
				}
				adapter(pointList.size());
			}
		});
	}

	/**
	 * A page shorter than PAGE_SIZE is taken as the last one. For example, 7 records removes the
	 * footer, while 10 keeps it clickable for the next page.
	 */
	private void adapter(int size) {
		pageNo++;
		adapter.notifyDataSetChanged();
		if (size < PAGE_SIZE) {
			lvPoint.removeFooterView(footerView);
		} else {

			footerView.setEnabled(true);
			txtMore.setVisibility(View.VISIBLE);
			loadProgressBar.setVisibility(View.GONE);
		}
	}

	private void setHeaderView() {
		headerView = LayoutInflater.from(this).inflate(
				R.layout.person_point_lv_header, null);
		txtTotalPoint = (TextView) headerView.findViewById(R.id.txt_total_point);
	}

	private void setFooterView() {
		footerView = LayoutInflater.from(this).inflate(
				R.layout.person_order_lv_foot, null);
		txtMore = (TextView) footerView.findViewById(R.id.txt_more);
		loadProgressBar = (LinearLayout) footerView.findViewById(R.id.lin_load);
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The footer is disabled while loading, so repeated clicks do not request the same
				// page twice.
				txtMore.setVisibility(View.GONE);
				loadProgressBar.setVisibility(View.VISIBLE);
				footerView.setEnabled(false);
				loadPointList(pageNo);
			}
		});
	}

	private void setListener() {
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful login, it starts over from the total if that was never loaded, and
		// otherwise fetches the current page. Any other result removes the footer, which stops
		// further paging.
		if (requestCode == Global.LOGIN_ACTIVITY_CODE && resultCode == RESULT_OK) {
			if(lvPoint.getHeaderViewsCount() == 0){
				loadTotalPoint();
			}else{
				loadPointList(pageNo);
			}
		} else {
			lvPoint.removeFooterView(footerView);
		}
	}

}
