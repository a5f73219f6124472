/*
 * Drives one page of the product list: a ListView with a load-more footer, whose rows come from
 * paged network requests. The owning ProdtListActivity calls setParams to choose the sort and
 * promotion filter and reset to page 1, then loadView to fetch a page. Each response appends its
 * products, then either offers another page or removes the footer. A click on the footer calls
 * loadView again with the advanced page number.
 */
package com.dordatia.qdpjzjs.classification;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.adapter.TypeProdtListAdapter;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.CreateData;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表控制器
 * 
 */
public class ProductsViewHandler {

	private LayoutInflater inflate;
	private boolean isShow = false;
	private AsyncNetRequest asyncRequest;
	private TypeProdtListAdapter adapter;
	ListView listView;
	List<Product> products;
	ProdtListActivity activity;
	private View footerView;// 加载更多View
	private TextView txtMore;// 更多
	private LinearLayout loadProgressBar;// 加载进度条

	int attrId = -1;// 属性主分类ID
	/**
	 * Next page to request; setParams resets it to 1 and each response advances it.
	 */
	int pageNo = 1;
	String sort = "";
	String isPromotion = "";

	/**
	 * 创建商品列表控制器
	 */
	@SuppressWarnings("deprecation")
	public ProductsViewHandler(Activity activity, int cartX, int cartY) {
		// This cast means only a ProdtListActivity can host this handler.
		this.activity = (ProdtListActivity) activity;
		inflate = LayoutInflater.from(activity);
		asyncRequest = new AsyncNetRequest(activity);

		// setListView must run first, because it creates listView and footerView, which setAdapter
		// and setParams use.
		this.setListView();
		this.setAdapter(cartX, cartY);
	}

	/**
	 * 设置标示看当前视图是否已显示
	 * 
	 * @param isShow
	 */
	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * 返回是否已显示
	 * 
	 * @return
	 */
	public boolean isShow() {
		return isShow;
	}

	/**
	 * 初始化适配器
	 */
	private void setAdapter(int cartX, int cartY) {
		adapter = new TypeProdtListAdapter(activity);
		adapter.setListView(listView);
		adapter.setXY(cartX, cartY);
	}

	/**
	 * 设置ListView
	 */
	private void setListView() {
		listView = (ListView) inflate.inflate(R.layout.type_prodts_page_item,
				null);
		footerView = this.getFooterView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(ProductsViewHandler.this.activity,
						ProductDetailActivity.class);
				// The product's id is passed as productId, which ProductDetailActivity reads.
				intent.putExtra("productId", products.get(position).getId());
				ProductsViewHandler.this.activity.startActivity(intent);
			}
		});
	}

	/**
	 * 获取视图对象
	 * 
	 * @return
	 */
	public View getView() {
		return listView;
	}

	/**
	 * 设置属性ID
	 * 
	 * @param attrId
	 */
	public void setAttrId(int attrId) {
		this.attrId = attrId;
	}

	/**
	 * 设置请求参数
	 * 
	 * @param sort
	 *            排序方法
	 * @param isPromotion
	 *            是否热销
	 */
	public void setParams(int sort, int isPromotion) {
		// A value of -1 means no filter and becomes an empty string, so the parameter is sent with
		// no value.
		this.sort = sort == -1 ? "" : String.valueOf(sort);
		this.isPromotion = isPromotion == -1 ? "" : String.valueOf(isPromotion);
		pageNo = 1;// 页号从1开始
		footerView.setEnabled(false);
		txtMore.setVisibility(View.GONE);
		loadProgressBar.setVisibility(View.VISIBLE);
		// The footer is removed and re-added so it appears exactly once, showing the progress bar,
		// before the adapter is set again.
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(footerView);
		}
		listView.addFooterView(footerView);// 设置footerView
		listView.setAdapter(adapter);// 重新设置适配器
		// A fresh list replaces earlier results, so a reset page starts empty.
		products = new ArrayList<Product>();
		adapter.setProdtList(products);// 重新初始化Product集合
	}

	/**
	 * 获取请求URL
	 * 
	 * @param pageNo
	 * @return
	 */
	private String getUrl(int pageNo) {
		String url = "http://m.shop.example/product/listByCondition?pageSize=8&pageNo="
				+ pageNo + "&sort=" + sort + "&isPromotion=" + isPromotion;
		// attrId is appended only when given. For example, page 2 with sort 4, no promotion and
		// attrId 7 ends in pageNo=2&sort=4&isPromotion=&attrId=7.
		if (attrId != -1) {
			url += "&attrId=" + attrId;
		}
		return url;
	}

	/**
	 * 加载数据并显示视图
	 */
	public void loadView() {
		String url = this.getUrl(pageNo);
		asyncRequest.setUrl(url);
		asyncRequest.sendRequest(null, new AsyncNetRequest.ResponseCallback() {
			List<Product> productList;

			@Override
			public void requestFail() {
			}

			@Override
			public void handleResult(String result) {
				productList = CreateData.getProudctByCondition(result);
			}

			@Override
			public void refreshView() {
				for (Product p : productList) {
					products.add(p);
				}
				adapter.notifyDataSetChanged();

				// A page shorter than the requested size of 8 is taken as the last one, so the
				// footer is removed; a full page shows More again.
				if (productList.size() < 8) {// 没有更多数据
					listView.removeFooterView(footerView);
				} else {
					footerView.setEnabled(true);
					txtMore.setVisibility(View.VISIBLE);
					loadProgressBar.setVisibility(View.GONE);
				}
				// Incremented in refreshView, after the rows are added, so the footer's next click
				// asks for the following page.
				pageNo++;// 页号累加
			}
		});
	}

	/**
	 * 加载更多数据
	 * 
	 * @return
	 */
	private View getFooterView() {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.person_order_lv_foot, null);
		txtMore = (TextView) view.findViewById(R.id.txt_more);
		loadProgressBar = (LinearLayout) view.findViewById(R.id.lin_load);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtMore.setVisibility(View.GONE);
				loadProgressBar.setVisibility(View.VISIBLE);
				// Disabling the footer while a page loads, with the progress bar shown, keeps it
				// from firing a second request for the same page.
				footerView.setEnabled(false);
				ProductsViewHandler.this.loadView();
			}
		});
		return view;
	}
}
